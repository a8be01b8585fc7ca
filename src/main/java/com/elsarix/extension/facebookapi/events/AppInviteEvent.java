/*
 * Formats an app invite dialog's result bundle as the event's JSON object.
 */
package com.elsarix.extension.facebookapi.events;

import android.os.Bundle;

public class AppInviteEvent extends FacebookAPIEvent
{
	/**
	 * The dialog's result data; null gives an empty object.
	 */
	public static String formatForEvent( Bundle data )
	{
		// bundle turns nested bundles into nested JSON objects.
		return data == null ? format() : bundle( data ).toString();
	}
}
