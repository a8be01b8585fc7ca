/*
 * Checks app links: a link in the launch intent is announced after initialise and its referer can
 * be opened, and a deferred link is fetched from the app's Graph node.
 */
package com.elsarix.extension.facebookapi;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AppLinkTest extends ExtensionHost
{
	@Test
	public void launchAppLinkIsAnnouncedAndItsRefererOpened() throws Exception
	{
		Bundle referer = new Bundle();
		referer.putString( "url", "https://example.com/back" );
		Bundle appLink = new Bundle();
		appLink.putString( "target_url", "https://example.com/item/1" );
		appLink.putBundle( "referer_app_link", referer );
		// The link data sits under the al_applink_data extra, with the referer as a nested bundle,
		// so it comes back inside the event's arguments.
		startHost( new Intent( Intent.ACTION_VIEW ).putExtra( "al_applink_data", appLink ) );

		call( "initialise", appId );
		JSONObject event = awaitEvent( "facebookapi:applink" );
		assertEquals( "https://example.com/item/1", event.getString( "targetUri" ) );

		// The arguments object is passed back whole; openReferer takes the url under
		// referer_app_link and starts a VIEW activity with it.
		assertEquals( true, call( "appInvite_openReferer", event.getJSONObject( "arguments" ).toString() ) );
		Intent opened = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, opened.getAction() );
		assertEquals( "https://example.com/back", opened.getDataString() );
		// An empty referer gives false.
		assertEquals( false, call( "appInvite_openReferer", "{\"referer_app_link\":{}}" ) );
		// The cast passes one null argument rather than a null array, so string(args, 0) sees null
		// and the call gives false.
		assertEquals( false, call( "appInvite_openReferer", (Object) null ) );
	}


	@Test
	public void deferredAppLinkIsFetched() throws Exception
	{
		// The deferred link is stored on the app's node as a JSON string under applink_args; the
		// target_url in its method_args is what the event's targetUri shows.
		graph.put( appId, graph.get( appId ).put( "deferred_app_link", new JSONObject().put( "applink_args",
				"{\"version\":\"2\",\"bridge_args\":{\"method\":\"applink\"},\"method_args\":{\"target_url\":\"https://example.com/deferred\"}}" ) ) );

		assertEquals( true, call( "appInvite_fetchDeferredAppLink" ) );
		assertEquals( "https://example.com/deferred", awaitEvent( "facebookapi:applink:fetch:complete" ).getString( "targetUri" ) );
	}
}
