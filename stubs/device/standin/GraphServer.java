// Stand-in for Facebook's Graph API and Account Kit's Graph endpoint (graph.accountkit.com): an
// HTTPS server on loopback that keeps nodes and their edges, with the data that a test or the
// example puts in. It answers GET of a node (only the "fields" asked, when asked) or an edge, POST
// to an edge (a new node; its id back) or to a node (its fields updated), DELETE of a node, "me"
// as the node of the access token, and an error object for what it doesn't hold. A POST of the
// DEFERRED_APP_LINK event to an app's activities answers the app's "deferred_app_link", if any.
//
// start() also sets up the Robolectric device's network as a phone has it: java.net.URL speaks
// Android-like HTTP (OkHttp's URL factory, which streams GET bodies as Android does), the
// facebook.com and accountkit.com hosts resolve to loopback, where port 443 goes to this server,
// whose certificate, made at run time, the device trusts.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.SocketFactory;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class GraphServer
{
	private static GraphServer						running;

	private final Map<String, JSONObject>			nodes	= new HashMap<>();
	private final Map<String, List<String>>			edges	= new HashMap<>();
	private final Map<String, String>				tokens	= new HashMap<>();
	private final AtomicLong						ids		= new AtomicLong( 1000 );
	private final List<String>						requests	= Collections.synchronizedList( new ArrayList<>() );


	/** The server, started with the device's network set up on the first call; emptied on each. */
	@SuppressWarnings( "deprecation" )
	public static synchronized GraphServer start() throws Exception
	{
		if (running == null)
		{
			HeldCertificate certificate = new HeldCertificate.Builder()
					.addSubjectAlternativeName( "*.facebook.com" )
					.addSubjectAlternativeName( "*.accountkit.com" )
					.build();
			HttpsServer server = HttpsServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
			server.setHttpsConfigurator( new HttpsConfigurator( new HandshakeCertificates.Builder().heldCertificate( certificate ).build().sslContext() ) );
			GraphServer graph = new GraphServer();
			server.createContext( "/", graph::handle );
			server.start();

			int port = server.getAddress().getPort();
			HandshakeCertificates trusted = new HandshakeCertificates.Builder().addTrustedCertificate( certificate.certificate() ).build();
			OkHttpClient client = new OkHttpClient.Builder()
					.sslSocketFactory( trusted.sslSocketFactory(), trusted.trustManager() )
					.dns( host -> graph.serves( host ) ? Arrays.asList( InetAddress.getLoopbackAddress() ) : Dns.SYSTEM.lookup( host ) )
					.socketFactory( new LoopbackSocketFactory( port ) )
					.build();
			URL.setURLStreamHandlerFactory( new OkUrlFactory( client ) );
			running = graph;
		}
		synchronized (running)
		{
			running.nodes.clear();
			running.edges.clear();
			running.tokens.clear();
			running.requests.clear();
		}
		return running;
	}


	/** Sockets whose connections to port 443 on loopback go to the server's port. */
	private static class LoopbackSocketFactory extends SocketFactory
	{
		private final int	port;


		LoopbackSocketFactory( int port )
		{
			this.port = port;
		}


		@Override
		public Socket createSocket()
		{
			return new Socket()
			{
				@Override
				public void connect( SocketAddress endpoint, int timeout ) throws IOException
				{
					InetSocketAddress address = (InetSocketAddress) endpoint;
					super.connect( address.getAddress().isLoopbackAddress() && address.getPort() == 443 ? new InetSocketAddress( address.getAddress(), port ) : endpoint, timeout );
				}
			};
		}


		@Override
		public Socket createSocket( String host, int port )
		{
			throw new UnsupportedOperationException();
		}


		@Override
		public Socket createSocket( String host, int port, InetAddress localHost, int localPort )
		{
			throw new UnsupportedOperationException();
		}


		@Override
		public Socket createSocket( InetAddress host, int port )
		{
			throw new UnsupportedOperationException();
		}


		@Override
		public Socket createSocket( InetAddress address, int port, InetAddress localAddress, int localPort )
		{
			throw new UnsupportedOperationException();
		}
	}


	private boolean serves( String host )
	{
		return host.endsWith( "facebook.com" ) || host.endsWith( "accountkit.com" );
	}


	/** Puts a node in (or replaces it); its "id" is set. */
	public synchronized JSONObject put( String id, JSONObject fields ) throws Exception
	{
		nodes.put( id, fields.put( "id", id ) );
		return fields;
	}


	public synchronized JSONObject get( String id )
	{
		return nodes.get( id );
	}


	/** The nodes on an edge of a node, e.g. ("42", "feed"). */
	public synchronized List<JSONObject> edge( String id, String edge )
	{
		List<JSONObject> result = new ArrayList<>();
		for (String member : edges.getOrDefault( id + "/" + edge, Collections.emptyList() ))
			if (nodes.containsKey( member ))
				result.add( nodes.get( member ) );
		return result;
	}


	/** Finds the first node with the value at the path of fields, e.g. "email.address". */
	public synchronized JSONObject find( String path, String value )
	{
		for (JSONObject node : nodes.values())
		{
			Object field = node;
			for (String name : path.split( "\\." ))
				field = field instanceof JSONObject ? ((JSONObject) field).opt( name ) : null;
			if (value.equals( field ))
				return node;
		}
		return null;
	}


	/** Adds a new node on an edge of a node and gives its id. */
	public synchronized String add( String id, String edge, JSONObject fields ) throws Exception
	{
		String newId = id + "_" + ids.incrementAndGet();
		put( newId, fields );
		edges.computeIfAbsent( id + "/" + edge, key -> new ArrayList<>() ).add( newId );
		return newId;
	}


	/** A new access token for the node (a user or an account), as a login gives one. */
	public synchronized String issueToken( String id )
	{
		String token = UUID.randomUUID().toString().replace( "-", "" );
		tokens.put( token, id );
		return token;
	}


	/** The requests answered so far, as "METHOD path". */
	public List<String> requests()
	{
		return new ArrayList<>( requests );
	}


	private void handle( HttpExchange exchange )
	{
		try
		{
			Map<String, String> params = new HashMap<>();
			parse( exchange.getRequestURI().getRawQuery(), params );
			parse( exchange, params );
			String method = params.containsKey( "method" ) ? params.remove( "method" ).toUpperCase() : exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath().replaceFirst( "^/v\\d+\\.\\d+", "" ).replaceAll( "^/|/$", "" );
			requests.add( method + " /" + path );
			JSONObject answer;
			synchronized (this)
			{
				answer = answer( method, path, params );
			}
			byte[] body = answer.toString().getBytes( StandardCharsets.UTF_8 );
			exchange.getResponseHeaders().set( "Content-Type", "application/json; charset=UTF-8" );
			exchange.sendResponseHeaders( answer.has( "error" ) ? 400 : 200, body.length );
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write( body );
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			exchange.close();
		}
	}


	private JSONObject answer( String method, String path, Map<String, String> params ) throws Exception
	{
		String[] parts = path.split( "/" );
		// A batch request, posted to the root path, finds no node with an empty id here and gets
		// error 100, whereas the Graph API runs the batch.
		String id = parts[0];
		if (id.equals( "me" ))
		{
			id = tokens.get( params.get( "access_token" ) );
			if (id == null)
				return error( "OAuthException", 190, "Invalid OAuth access token." );
		}
		JSONObject node = nodes.get( id );
		if (node == null || parts.length > 2)
			return error( "GraphMethodException", 100, "Unsupported " + method.toLowerCase() + " request. Object with ID '" + id + "' does not exist." );
		String edge = parts.length > 1 ? parts[1] : null;
		for (String key : new String[] { "access_token", "format", "sdk", "migration_bundle" })
			params.remove( key );

		// Apart from "me", no access token is checked: any node can be read, posted to or deleted
		// without one, which the Graph API refuses.
		switch (method)
		{
			case "GET":
			{
				if (edge != null)
					return new JSONObject().put( "data", new JSONArray( edge( id, edge ) ) );
				if (!params.containsKey( "fields" ))
					return node;
				JSONObject answer = new JSONObject().put( "id", id );
				// A nested selection such as picture{url} is cut back to picture, so the whole
				// stored value is returned, whereas the Graph API returns only the sub-fields
				// asked.
				for (String field : params.get( "fields" ).split( "," ))
					answer.putOpt( field.replaceAll( "\\{.*", "" ).trim(), node.opt( field.replaceAll( "\\{.*", "" ).trim() ) );
				return answer;
			}
			case "POST":
			{
				if ("activities".equals( edge ) && "DEFERRED_APP_LINK".equals( params.get( "event" ) ))
					return node.optJSONObject( "deferred_app_link" ) != null ? node.getJSONObject( "deferred_app_link" ) : new JSONObject();
				if (edge != null)
					return new JSONObject().put( "id", add( id, edge, new JSONObject( params ) ) );
				for (Map.Entry<String, String> param : params.entrySet())
					node.put( param.getKey(), param.getValue() );
				return new JSONObject().put( "success", true );
			}
			case "DELETE":
			{
				nodes.remove( id );
				return new JSONObject().put( "success", true );
			}
			default:
				return error( "GraphMethodException", 100, "Unsupported method " + method );
		}
	}


	private static JSONObject error( String type, int code, String message ) throws Exception
	{
		return new JSONObject().put( "error", new JSONObject().put( "message", message ).put( "type", type ).put( "code", code ) );
	}


	private static void parse( String query, Map<String, String> params ) throws Exception
	{
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split( "&" ))
		{
			String[] keyValue = pair.split( "=", 2 );
			params.put( URLDecoder.decode( keyValue[0], "UTF-8" ), keyValue.length > 1 ? URLDecoder.decode( keyValue[1], "UTF-8" ) : "" );
		}
	}


	/** The body's parameters: url-encoded, or multipart (a part that is not text as its size). */
	private static void parse( HttpExchange exchange, Map<String, String> params ) throws Exception
	{
		byte[] bytes = exchange.getRequestBody().readAllBytes();
		if (bytes.length > 0 && "gzip".equals( exchange.getRequestHeaders().getFirst( "Content-Encoding" ) ))
			bytes = new GZIPInputStream( new ByteArrayInputStream( bytes ) ).readAllBytes();
		String body = new String( bytes, StandardCharsets.ISO_8859_1 );
		String type = String.valueOf( exchange.getRequestHeaders().getFirst( "Content-Type" ) );
		Matcher boundary = Pattern.compile( "boundary=(\\S+)" ).matcher( type );
		if (!boundary.find())
		{
			parse( new String( bytes, StandardCharsets.UTF_8 ), params );
			return;
		}
		for (String part : body.split( Pattern.quote( "--" + boundary.group( 1 ) ) ))
		{
			int split = part.indexOf( "\r\n\r\n" );
			Matcher name = Pattern.compile( "name=\"([^\"]*)\"" ).matcher( split < 0 ? "" : part.substring( 0, split ) );
			if (!name.find())
				continue;
			byte[] value = part.substring( split + 4, part.length() - 2 ).getBytes( StandardCharsets.ISO_8859_1 );
			try
			{
				params.put( name.group( 1 ), StandardCharsets.UTF_8.newDecoder().decode( ByteBuffer.wrap( value ) ).toString() );
			}
			catch (CharacterCodingException e)
			{
				params.put( name.group( 1 ), value.length + " bytes" );
			}
		}
	}
}
