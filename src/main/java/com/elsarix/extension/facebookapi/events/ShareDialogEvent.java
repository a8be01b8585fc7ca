/*
 * Formats a share dialog's completion data: the post's id, or JSON null when there is none.
 */
package com.elsarix.extension.facebookapi.events;

public class ShareDialogEvent extends FacebookAPIEvent
{
	public static String formatForEvent( String postId )
	{
		return format( "postId", postId );
	}
}
