/*
 * Tests of the app-level functions: initialise, the session queries, the check for the Facebook
 * app, and app activation, each against the host's fresh SDK, device and Graph server.
 */
package com.elsarix.extension.facebookapi;

import android.content.Intent;

import com.facebook.AccessToken;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

import standin.Device;

import static org.junit.Assert.*;

public class FacebookAPITest extends ExtensionHost
{
	@Test
	public void initialiseAnnouncesARestoredSession() throws Exception
	{
		// The token is set before initialise, so initialise finds it as the current session and
		// announces it without a login.
		AccessToken.setCurrentAccessToken( new AccessToken( "restored", appId, USER_ID, Arrays.asList( "email" ), null, null, null, new Date() ) );

		assertEquals( true, call( "initialise", appId ) );

		assertEquals( USER_ID, awaitEvent( "facebookapi:session:opened" ).getJSONObject( "accessToken" ).getString( "userId" ) );
		assertEquals( true, call( "isSessionOpen" ) );
		assertEquals( "restored", new org.json.JSONObject( (String) call( "getAccessToken" ) ).getJSONObject( "accessToken" ).getString( "token" ) );
		assertEquals( USER_ID, call( "getCurrentUserID" ) );
	}


	@Test
	public void withoutAnAppIdNothingIsInitialised()
	{
		// The cast passes one null argument; a bare null would be taken as a null varargs array.
		assertEquals( false, call( "initialise", (Object) null ) );
		assertEquals( false, call( "activateApp", (Object) null ) );
		assertEquals( false, call( "deactivateApp", (Object) null ) );
		assertEquals( false, call( "isSessionOpen" ) );
		assertNull( call( "getAccessToken" ) );
		assertEquals( "", call( "getCurrentUserID" ) );
	}


	@Test
	public void facebookAppInstalled() throws Exception
	{
		// The host's default start installs no Facebook apps, so a restart with Device.FACEBOOK is
		// needed to see true.
		assertEquals( false, call( "isFacebookAppInstalled" ) );
		startHost( new Intent( Intent.ACTION_MAIN ), Device.FACEBOOK );
		assertEquals( true, call( "isFacebookAppInstalled" ) );
	}


	@Test
	public void activateAndDeactivateApp() throws Exception
	{
		assertEquals( true, call( "activateApp", appId ) );
		// Flushes repeatedly until the app node's activities edge on the server holds the
		// activation event, since the events are sent in the background.
		await( "activation", () -> call( "appEvents_flush" ) == Boolean.TRUE
				&& graph.edge( appId, "activities" ).toString().contains( "fb_mobile_activate_app" ) );
		assertEquals( true, call( "deactivateApp", appId ) );
	}
}
