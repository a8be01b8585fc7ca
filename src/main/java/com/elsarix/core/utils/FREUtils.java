/*
 * Logging helpers over Android's Log: debug messages with optional formatting, and exceptions at
 * error level.
 */
package com.elsarix.core.utils;

import android.util.Log;

public class FREUtils
{
	public static final String	TAG	= "FREUtils";


	public static void log( String tag, String format, Object... args )
	{
		// With no arguments the text is logged as it is, so a lone "%" in it cannot make
		// String.format throw.
		Log.d( tag, args.length == 0 ? format : String.format( format, args ) );
	}


	public static void handleException( Exception e )
	{
		Log.e( TAG, String.valueOf( e.getMessage() ), e );
	}
}
