/*
 * Formats a Bundle for log messages by walking its keys.
 */
package com.elsarix.core.utils;

import android.os.Bundle;

public class DebugUtil
{
	/**
	 * Lists the bundle's keys and values as "{key=value, ...}", or "null" for a null bundle.
	 */
	public static String bundleToString( Bundle bundle )
	{
		if (bundle == null)
			return "null";
		StringBuilder result = new StringBuilder( "{" );
		for (String key : bundle.keySet())
		{
			// Until the first entry the builder holds only "{", so every later entry gets a
			// separator before it.
			if (result.length() > 1)
				result.append( ", " );
			result.append( key ).append( "=" ).append( bundle.get( key ) );
		}
		return result.append( "}" ).toString();
	}
}
