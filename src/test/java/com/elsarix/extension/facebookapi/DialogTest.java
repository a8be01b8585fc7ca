/*
 * Tests the share, message, app invite and game request dialogs against the Graph server and a
 * simulated user. A dialog opened by one call is answered through user.answer, and its result
 * arrives as an event. Some dialogs need the Facebook app or Messenger, so those tests restart the
 * host with Device.FACEBOOK or Device.MESSENGER and call initialise again.
 */
package com.elsarix.extension.facebookapi;

import android.content.Intent;

import com.facebook.login.FacebookUser.Answer;

import org.json.JSONObject;
import org.junit.Test;

import standin.Device;

import static org.junit.Assert.*;

public class DialogTest extends ExtensionHost
{
	/**
	 * A link share in the form fill reads into ShareContent, through the contentType, contentUrl
	 * and quote keys.
	 */
	private static final String	LINK	= "{\"contentType\":\"link_content\",\"contentUrl\":\"https://example.com/\",\"quote\":\"Hello\"}";


	@Test
	public void shareDialogPostsALink() throws Exception
	{
		call( "initialise", appId );
		assertEquals( true, call( "shareDialog_canShow", "link_content" ) );
		assertEquals( true, call( "shareDialog_show", LINK ) );
		assertTrue( user.answer( activity, Answer.ACCEPT ) );

		String postId = awaitEvent( "facebookapi:dialog:completed" ).getString( "postId" );
		// The post the dialog made is read back by the id in the completion event.
		assertEquals( "Hello", graph.get( postId ).getString( "quote" ) );
	}


	@Test
	public void shareDialogSharesMediaThroughTheFacebookApp() throws Exception
	{
		// Before the host is restarted with the Facebook app present, media content can't be
		// shown.
		assertEquals( false, call( "shareDialog_canShow", "media_content" ) );
		// initialise is called again after startHost, as in every test that restarts the host.
		startHost( new Intent( Intent.ACTION_MAIN ), Device.FACEBOOK );
		call( "initialise", appId );
		assertEquals( true, call( "shareDialog_canShow", "media_content" ) );

		assertEquals( true, call( "shareDialog_show", "{\"contentType\":\"media_content\",\"imageUrls\":[\"https://example.com/a.png\"]}" ) );
		assertTrue( user.answer( activity, Answer.ACCEPT ) );
		assertNotNull( graph.get( awaitEvent( "facebookapi:dialog:completed" ).getString( "postId" ) ) );
	}


	@Test
	public void messageDialogNeedsMessenger() throws Exception
	{
		call( "initialise", appId );
		// Without Messenger the message dialog refuses with false.
		assertEquals( false, call( "messageDialog_show", LINK ) );
		startHost( new Intent( Intent.ACTION_MAIN ), Device.MESSENGER );
		call( "initialise", appId );
		assertEquals( true, call( "messageDialog_show", LINK ) );
		assertTrue( user.answer( activity, Answer.ACCEPT ) );
		assertTrue( awaitEvent( "facebookapi:message:dialog:completed" ).has( "postId" ) );
	}


	@Test
	public void dialogCancelledAndFailed() throws Exception
	{
		call( "initialise", appId );
		call( "shareDialog_show", LINK );
		user.answer( activity, Answer.CANCEL );
		awaitEvent( "facebookapi:dialog:cancelled" );
		call( "shareDialog_show", LINK );
		user.answer( activity, Answer.FAIL );
		assertEquals( "Dialog failed", awaitEvent( "facebookapi:dialog:error" ).getString( "message" ) );
	}


	@Test
	public void appInviteThroughTheFacebookApp() throws Exception
	{
		startHost( new Intent( Intent.ACTION_MAIN ), Device.FACEBOOK );
		call( "initialise", appId );
		assertEquals( true, call( "appInvite_canShow" ) );
		// "destination":"FACEBOOK" reaches the builder's setter through convert's enum branch.
		assertEquals( true, call( "appInvite_show", "{\"applinkUrl\":\"https://example.com/app\",\"destination\":\"FACEBOOK\"}" ) );
		assertTrue( user.answer( activity, Answer.ACCEPT ) );
		// An app invite completes with the message dialog's completed event code.
		awaitEvent( "facebookapi:message:dialog:completed" );
	}


	@Test
	public void gameRequestGivesTheRequestAndItsRecipients() throws Exception
	{
		call( "initialise", appId );
		assertEquals( true, call( "gameRequest_canShow" ) );
		// recipients becomes a List<String> for the builder's setter, and the event returns the
		// same list.
		assertEquals( true, call( "gameRequest_show", "{\"message\":\"Play with me\",\"recipients\":[\"7\",\"8\"]}" ) );
		assertTrue( user.answer( activity, Answer.ACCEPT ) );

		JSONObject completed = awaitEvent( "facebookapi:gamerequest:dialog:completed" );
		assertEquals( "Play with me", graph.get( completed.getString( "requestId" ) ).getString( "message" ) );
		// Recipients keep their order: ["7","8"] in gives ["7","8"] out.
		assertEquals( "[\"7\",\"8\"]", completed.getJSONArray( "recipients" ).toString() );
	}
}
