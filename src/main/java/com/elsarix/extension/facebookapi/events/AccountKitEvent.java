/*
 * Builds the data of the Account Kit events: an empty object, the account with its optional phone
 * number, the access token, or the authorisation code.
 */
package com.elsarix.extension.facebookapi.events;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.Account;

public class AccountKitEvent extends FacebookAPIEvent
{
	public static String formatForEvent()
	{
		// No pairs, so the data is "{}".
		return format();
	}


	public static String formatAccountForEvent( Account account )
	{
		// phoneNumber is JSON null when the account has none, and otherwise a nested object with
		// the country code and number; a null id or email stays in as JSON null.
		return format(
				"id", account.getId(),
				"email", account.getEmail(),
				"phoneNumber", account.getPhoneNumber() == null ? null : json(
						"countryCode", account.getPhoneNumber().getCountryCode(),
						"number", account.getPhoneNumber().getPhoneNumber() ) );
	}


	public static String formatAccessTokenForEvent( AccessToken accessToken )
	{
		return format(
				"token", accessToken.getToken(),
				"accountId", accessToken.getAccountId(),
				"applicationId", accessToken.getApplicationId(),
				"tokenRefreshIntervalSeconds", accessToken.getTokenRefreshIntervalSeconds() );
	}


	public static String formatCodeForEvent( String authorisationCode )
	{
		return format( "code", authorisationCode );
	}
}
