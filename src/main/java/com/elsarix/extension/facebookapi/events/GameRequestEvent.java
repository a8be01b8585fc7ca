/*
 * Formats a completed game request as its id and its recipients, which JSONObject.wrap turns into
 * a JSON array.
 */
package com.elsarix.extension.facebookapi.events;

import java.util.List;

public class GameRequestEvent extends FacebookAPIEvent
{
	public static String formatForEvent( String requestId, List<String> recipients )
	{
		return format( "requestId", requestId, "recipients", recipients );
	}
}
