/*
 * Formats app link data for the applink events, keeping every key even when there is no link.
 */
package com.elsarix.extension.facebookapi.events;

import com.facebook.applinks.AppLinkData;

public class AppLinkEvent extends FacebookAPIEvent
{
	/**
	 * The link's target, ref, promotion code and arguments (al_applink_data, with
	 * referer_app_link); null gives an object of nulls.
	 */
	public static String formatForEvent( AppLinkData appLinkData )
	{
		// One null test guards every getter below. The argument bundle passes through json's
		// Bundle branch, so its nested referer bundle becomes an object, and AppLinkTest reads
		// that back under "arguments".
		boolean none = (appLinkData == null);
		return format(
				"targetUri", none || appLinkData.getTargetUri() == null ? null : appLinkData.getTargetUri().toString(),
				"ref", none ? null : appLinkData.getRef(),
				"promotionCode", none ? null : appLinkData.getPromotionCode(),
				"arguments", none ? null : appLinkData.getArgumentBundle() );
	}
}
