/*
 * Exercises the Account Kit functions through ExtensionHost. Each test calls setup with a response
 * type, waits for the setup event, starts a login, lets the user answer, and checks the event that
 * follows. The Graph node put first holds the account's id and contact data, which come back in
 * the login and account info events.
 */
package com.elsarix.extension.facebookapi;

import com.facebook.login.FacebookUser.Answer;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

public class AccountKitTest extends ExtensionHost
{
	@Test
	public void phoneLoginGivesAnAccessTokenAndTheAccount() throws Exception
	{
		graph.put( "5001", new JSONObject().put( "phone", new JSONObject().put( "country_prefix", "44" ).put( "national_number", "7700900123" ) ) );
		// "accessToken" maps to TOKEN, so the login ends with the access token event rather than
		// the code event.
		assertEquals( true, call( "accountKit_setup", "accessToken" ) );
		awaitEvent( "accountKit:setupComplete" );

		assertEquals( true, call( "accountKit_loginWithPhone", "44", "7700900123" ) );
		// Must come after the login call, since it answers the login that call started.
		assertTrue( user.answer( activity, Answer.ACCEPT ) );
		assertEquals( "5001", awaitEvent( "accountKit:login:accessToken" ).getString( "accountId" ) );

		assertEquals( true, call( "accountKit_getAccountInfo" ) );
		JSONObject account = awaitEvent( "accountKit:accountInfo" );
		assertEquals( "5001", account.getString( "id" ) );
		assertEquals( "7700900123", account.getJSONObject( "phoneNumber" ).getString( "number" ) );
		assertEquals( true, call( "accountKit_logout" ) );
	}


	@Test
	public void emailLoginGivesAnAuthorisationCode() throws Exception
	{
		graph.put( "5002", new JSONObject().put( "email", new JSONObject().put( "address", "ada@example.com" ) ) );
		// "authorisationCode" maps to CODE, so the login event carries a code instead of a token.
		call( "accountKit_setup", "authorisationCode" );
		awaitEvent( "accountKit:setupComplete" );

		assertEquals( true, call( "accountKit_loginWithEmail", "ada@example.com" ) );
		assertTrue( user.answer( activity, Answer.ACCEPT ) );
		assertFalse( awaitEvent( "accountKit:login:authorisationCode" ).getString( "code" ).isEmpty() );
	}


	@Test
	public void loginCancelledOrFailed() throws Exception
	{
		call( "accountKit_setup", "accessToken" );
		awaitEvent( "accountKit:setupComplete" );
		call( "accountKit_loginWithEmail", "ada@example.com" );
		// A cancel and a failure each end the login with their own event; the second login starts
		// only after the first has ended.
		user.answer( activity, Answer.CANCEL );
		awaitEvent( "accountKit:cancelled" );
		call( "accountKit_loginWithEmail", "ada@example.com" );
		user.answer( activity, Answer.FAIL );
		assertEquals( "Login failed", awaitEvent( "accountKit:error" ).getString( "message" ) );
	}
}
