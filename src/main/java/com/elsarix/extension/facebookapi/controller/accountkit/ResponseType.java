/*
 * Maps the response-type strings that AccountKitController.setup takes onto the SDK's Account Kit
 * response type.
 */
package com.elsarix.extension.facebookapi.controller.accountkit;

import com.facebook.accountkit.ui.AccountKitActivity;

/**
 * The response types that AccountKitController.setup takes.
 */
public class ResponseType
{
	public static final String	ACCESS_TOKEN		= "accessToken";
	public static final String	AUTHORISATION_CODE	= "authorisationCode";


	/**
	 * "accessToken" asks for an access token; anything else for an authorisation code.
	 */
	public static AccountKitActivity.ResponseType responseTypeStringToType( String responseType )
	{
		// The constant is compared with the argument, so a null gives CODE instead of throwing;
		// "authorisationCode" and any misspelling also give CODE.
		return ACCESS_TOKEN.equals( responseType ) ? AccountKitActivity.ResponseType.TOKEN : AccountKitActivity.ResponseType.CODE;
	}
}
