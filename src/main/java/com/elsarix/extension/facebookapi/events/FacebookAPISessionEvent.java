/*
 * Formats the session events' data from the SDK's access token and profile;
 * FacebookAPIExtensionContext also uses it to return getAccessToken's result.
 */
package com.elsarix.extension.facebookapi.events;

import com.facebook.AccessToken;
import com.facebook.Profile;

public class FacebookAPISessionEvent extends FacebookAPIEvent
{
	/**
	 * The token and the profile; either may be null.
	 */
	public static String formatForSessionEvent( AccessToken accessToken, Profile profile )
	{
		// expires is milliseconds since the epoch from Date.getTime. The permission sets go
		// through JSONObject.wrap, which makes collections into arrays, and linkUri becomes its
		// string or null.
		return format(
				"accessToken", accessToken == null ? null : json(
						"token", accessToken.getToken(),
						"userId", accessToken.getUserId(),
						"applicationId", accessToken.getApplicationId(),
						"expires", accessToken.getExpires().getTime(),
						"permissions", accessToken.getPermissions(),
						"declinedPermissions", accessToken.getDeclinedPermissions() ),
				"profile", profile == null ? null : json(
						"id", profile.getId(),
						"firstName", profile.getFirstName(),
						"middleName", profile.getMiddleName(),
						"lastName", profile.getLastName(),
						"name", profile.getName(),
						"linkUri", profile.getLinkUri() == null ? null : profile.getLinkUri().toString() ) );
	}


	public static String formatForSessionErrorEvent( int errorCode, String message )
	{
		// The same data as every other error event, under a name of its own for the session calls.
		return formatErrorForEvent( errorCode, message );
	}
}
