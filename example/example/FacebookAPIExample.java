/*
 * Runs the extension end to end on an AIR activity built by Robolectric. It prepares the device,
 * starts a Graph server holding one user node, creates the extension context with a listener that
 * prints each status event, then calls functions by name and prints each result. The order of
 * calls matters: initialise comes first, and the login answer can only follow createSession. After
 * each step whose result arrives later, idle must run so the main looper delivers the callbacks
 * before the next call reads their state.
 */
package example;

import android.os.Looper;

import com.adobe.air.AIRActivity;
import com.adobe.fre.FREContext;
import com.elsarix.extension.facebookapi.FacebookAPIExtension;
import com.elsarix.extension.facebookapi.R;
import com.facebook.login.FacebookUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Device;
import standin.GraphServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: AIR's part on the Robolectric device, with the stand-ins for the device, the user
 * and the Graph API. It starts AIR's activity, loads the extension, calls some of its functions by
 * name and prints every status event. Run it with: mvn -q test -Dtest=FacebookAPIExample
 */
@RunWith( RobolectricTestRunner.class )
public class FacebookAPIExample
{
	@Test
	public void run() throws Exception
	{
		Device.setUp();
		GraphServer graph = GraphServer.start();
		// Keyed "42", the id the FacebookUser below is built with, so the "me" request has a node
		// to read.
		graph.put( "42", new JSONObject().put( "name", "Ada Lovelace" ).put( "first_name", "Ada" ).put( "last_name", "Lovelace" ) );

		AIRActivity activity = Robolectric.buildActivity( AIRActivity.class ).setup().get();
		// The second argument is passed null; the lambda receives every status event's code and
		// level.
		FREContext context = activity.createExtensionContext( new FacebookAPIExtension(), null,
				( code, level ) -> System.out.println( "status event " + code + " " + level ) );

		print( context, "initialise", activity.getString( R.string.facebook_app_id ) );
		print( context, "isFacebookAppInstalled" );
		// In the order createSession reads them: a JSON array of permissions, a boolean, and a
		// third string argument, here null.
		print( context, "createSession", "[\"public_profile\",\"email\"]", true, null );
		new FacebookUser( graph, "42" ).answer( activity, FacebookUser.Answer.ACCEPT );
		idle();
		print( context, "getCurrentUserID" );
		print( context, "graphAPI_makeRequest", "{\"path\":\"me\",\"fields\":[\"name\"]}" );
		idle();
		print( context, "closeSession", true );
	}


	/**
	 * A function that threw returns null, so its line prints "null".
	 */
	private static void print( FREContext context, String function, Object... args )
	{
		System.out.println( function + " -> " + context.call( function, args ) );
	}


	/** Lets the main looper run what the SDK's background work posts to it. */
	private static void idle() throws InterruptedException
	{
		// The sleep is the loop's update, so it runs after each idle: 100 rounds of 20 ms give
		// background threads about two seconds to post their results.
		for (int i = 0; i < 100; i++, Thread.sleep( 20 ))
			shadowOf( Looper.getMainLooper() ).idle();
	}
}
