/*
 * Checks the app events functions: after an explicit flush, the logged event and the purchase both
 * reach the app's activities edge on the Graph, and unknown settings are refused with false.
 */
package com.elsarix.extension.facebookapi;

import org.junit.Test;

import static org.junit.Assert.*;

public class AppEventsTest extends ExtensionHost
{
	@Test
	public void eventsAndPurchasesAreFlushedToTheGraph() throws Exception
	{
		call( "initialise", appId );
		assertEquals( true, call( "appEvents_isSupported" ) );
		assertEquals( true, call( "appEvents_setAppVersion", "1.2" ) );
		// With explicit flushing the events are held until flush is called, so the await below
		// relies on that call.
		assertEquals( true, call( "appEvents_setFlushBehaviour", "explicit" ) );
		// 3 arrives as a number for the value, and the parameter JSON becomes a bundle with level
		// "7".
		assertEquals( true, call( "appEvents_logEvent", "level_up", 3, "{\"level\":\"7\"}" ) );
		assertEquals( true, call( "appEvents_logPurchase", 4.99, "EUR", null ) );
		assertEquals( true, call( "appEvents_flush" ) );

		// Polled, because the flush completes in the background.
		await( "flush", () -> graph.edge( appId, "activities" ).toString().contains( "level_up" ) );
		assertTrue( graph.edge( appId, "activities" ).toString().contains( "fb_mobile_purchase" ) );
	}


	@Test
	public void unknownFlushBehaviourAndCurrencyAreRefused()
	{
		call( "initialise", appId );
		assertEquals( false, call( "appEvents_setFlushBehaviour", "sometimes" ) );
		assertEquals( false, call( "appEvents_logPurchase", 4.99, "XYZ", null ) );
	}
}
