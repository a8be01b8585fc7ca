/*
 * Formats the Graph API request events: a response's data or an error, each carrying the request's
 * id.
 */
package com.elsarix.extension.facebookapi.events;

import com.facebook.FacebookRequestError;

public class GraphAPIRequestEvent extends FacebookAPIEvent
{
	/**
	 * The response's JSON object or array under "data", with the request's id.
	 */
	public static String formatForEvent( String requestId, Object data )
	{
		return format( "requestId", requestId, "data", data );
	}


	public static String formatErrorForEvent( String requestId, FacebookRequestError error )
	{
		// The error fields come straight from FacebookRequestError; a null type or message stays
		// in as JSON null.
		return format(
				"requestId", requestId,
				"errorCode", error.getErrorCode(),
				"errorType", error.getErrorType(),
				"message", error.getErrorMessage() );
	}
}
