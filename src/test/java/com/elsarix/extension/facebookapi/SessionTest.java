/*
 * Tests of login, further permissions and logout. createSession or requestPermissions starts
 * Facebook's login for result; user.answer then accepts, cancels or fails it, and the test waits
 * for the matching status event.
 */
package com.elsarix.extension.facebookapi;

import com.facebook.login.FacebookUser.Answer;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

public class SessionTest extends ExtensionHost
{
	@Test
	public void logInOpensASessionAndAnnouncesTheProfile() throws Exception
	{
		call( "initialise", appId );
		assertEquals( true, call( "createSession", "[\"email\",\"user_friends\"]", true, null ) );
		// answer returns true only when an activity was started for result, so this also proves
		// createSession started the login.
		assertTrue( user.answer( activity, Answer.ACCEPT ) );

		JSONObject opened = awaitEvent( "facebookapi:session:opened" ).getJSONObject( "accessToken" );
		assertEquals( USER_ID, opened.getString( "userId" ) );
		// Two permissions were asked and accepting grants them all, so the token carries exactly
		// two.
		assertEquals( 2, opened.getJSONArray( "permissions" ).length() );
		assertEquals( "Ada Lovelace", awaitEvent( "facebookapi:session:info" ).getJSONObject( "profile" ).getString( "name" ) );
		assertEquals( true, call( "isSessionOpen" ) );
		assertEquals( USER_ID, call( "getCurrentUserID" ) );
	}


	@Test
	public void morePermissionsAndLogOut() throws Exception
	{
		call( "initialise", appId );
		call( "createSession", "[\"email\"]", true, null );
		user.answer( activity, Answer.ACCEPT );
		awaitEvent( "facebookapi:session:opened" );

		// This second login's token keeps email, because accepting adds the current token's
		// permissions to those asked.
		assertEquals( true, call( "requestPermissions", "[\"publish_actions\"]", false, null ) );
		user.answer( activity, Answer.ACCEPT );
		assertTrue( awaitEvent( "facebookapi:permissions:request:completed" ).getJSONObject( "accessToken" ).getJSONArray( "permissions" ).toString().contains( "publish_actions" ) );

		assertEquals( true, call( "closeSession", true ) );
		awaitEvent( "facebookapi:session:closed" );
		assertEquals( false, call( "isSessionOpen" ) );
	}


	@Test
	public void logInCancelledOrFailed() throws Exception
	{
		call( "initialise", appId );
		// With no permission list, createSession returns false and starts nothing, so the next
		// answer goes to the following login.
		assertEquals( false, call( "createSession", null, true, null ) );
		call( "createSession", "[\"email\"]", true, null );
		user.answer( activity, Answer.CANCEL );
		awaitEvent( "facebookapi:session:open:cancelled" );
		call( "createSession", "[\"email\"]", true, null );
		user.answer( activity, Answer.FAIL );
		assertEquals( "Login failed", awaitEvent( "facebookapi:session:open:error" ).getString( "message" ) );
		// After the failed logins there is no session, and a failed permission request still gives
		// its own error event.
		call( "requestPermissions", "[\"email\"]", true, null );
		user.answer( activity, Answer.FAIL );
		awaitEvent( "facebookapi:permissions:request:error" );
		assertEquals( false, call( "isSessionOpen" ) );
	}


	@Test
	public void aNewContextLogsInAfterTheOldOneIsDisposed() throws Exception
	{
		call( "initialise", appId );
		// The old context is disposed, and its replacement is wired to events as startHost does,
		// so a second initialise and login must work in the new one.
		context.dispose();
		context = activity.createExtensionContext( new FacebookAPIExtension(), null, ( code, level ) -> events.add( new String[] { code, level } ) );
		call( "initialise", appId );
		call( "createSession", "[\"email\"]", true, null );
		user.answer( activity, Answer.ACCEPT );
		awaitEvent( "facebookapi:session:opened" );
	}
}
