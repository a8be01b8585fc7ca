/*
 * Tests of graphAPI_makeRequest: each request's outcome arrives as a complete or error event
 * carrying the request id that the call returned.
 */
package com.elsarix.extension.facebookapi;

import com.facebook.AccessToken;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.*;

public class GraphAPITest extends ExtensionHost
{
	@Test
	public void getWithFields() throws Exception
	{
		call( "initialise", appId );
		// Path 42 is USER_ID's node; fields limits the answer to first_name plus id.
		String id = (String) call( "graphAPI_makeRequest", "{\"path\":\"42\",\"method\":\"GET\",\"fields\":[\"first_name\"]}" );

		JSONObject complete = awaitEvent( "facebookapi:graphapirequest:complete" );
		assertEquals( id, complete.getString( "requestId" ) );
		assertEquals( "Ada", complete.getJSONObject( "data" ).getString( "first_name" ) );
		// The stored node has a name, so its absence proves the fields filter reached the server.
		assertFalse( complete.getJSONObject( "data" ).has( "name" ) );
	}


	@Test
	public void postToTheFeed() throws Exception
	{
		// A token issued by the server lets "me" resolve to user 42, so the post lands on that
		// node's feed edge.
		AccessToken.setCurrentAccessToken( new AccessToken( graph.issueToken( USER_ID ), appId, USER_ID, Arrays.asList( "publish_actions" ), null, null, null, new Date() ) );
		call( "initialise", appId );
		call( "graphAPI_makeRequest", "{\"path\":\"me/feed\",\"method\":\"POST\",\"params\":{\"message\":\"Hello\"}}" );

		String postId = awaitEvent( "facebookapi:graphapirequest:complete" ).getJSONObject( "data" ).getString( "id" );
		assertEquals( "Hello", graph.edge( USER_ID, "feed" ).get( 0 ).getString( "message" ) );
		assertEquals( postId, graph.edge( USER_ID, "feed" ).get( 0 ).getString( "id" ) );
	}


	@Test
	public void missingNodeGivesAnError() throws Exception
	{
		call( "initialise", appId );
		// No node has id "nothing", so the server answers a GraphMethodException with code 100.
		String id = (String) call( "graphAPI_makeRequest", "{\"path\":\"nothing\"}" );

		JSONObject error = awaitEvent( "facebookapi:graphapirequest:error" );
		assertEquals( id, error.getString( "requestId" ) );
		assertEquals( 100, error.getInt( "errorCode" ) );
	}
}
