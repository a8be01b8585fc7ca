/*
 * Base of the event formatters. Each subclass passes alternating keys and values to format or
 * json, which put them in a JSONObject: plain values go through JSONObject.wrap and Bundles are
 * converted recursively by bundle. The resulting string is what dispatchEvent sends as the status
 * event's level.
 */
package com.elsarix.extension.facebookapi.events;

import android.os.Bundle;

import com.elsarix.core.utils.FREUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of the extension's events: a JSON object built from key and value pairs. A null value
 * stays in the object as JSON null; collections and arrays become JSON arrays.
 */
public class FacebookAPIEvent
{
	public static String formatErrorForEvent( int errorCode, String message )
	{
		// For example, (1, "Login failed") gives an object with errorCode 1 and message "Login
		// failed".
		return format( "errorCode", errorCode, "message", message );
	}


	protected static String format( Object... keysAndValues )
	{
		return json( keysAndValues ).toString();
	}


	protected static JSONObject json( Object... keysAndValues )
	{
		JSONObject json = new JSONObject();
		try
		{
			// Pairs are read two at a time, so the arguments must be even in number, with a String
			// at each even index.
			for (int i = 0; i < keysAndValues.length; i += 2)
			{
				Object value = keysAndValues[i + 1];
				// Bundles are checked before wrap, which doesn't convert them; a later pair with
				// the same key replaces the earlier one.
				json.put( (String) keysAndValues[i], value instanceof Bundle ? bundle( (Bundle) value ) : JSONObject.wrap( value ) );
			}
		}
		catch (JSONException e)
		{
			FREUtils.handleException( e );
		}
		return json;
	}


	/**
	 * A bundle as a JSON object, nested bundles included; JSON null for a null bundle.
	 */
	protected static Object bundle( Bundle bundle )
	{
		if (bundle == null)
			return JSONObject.NULL;
		// Two slots per entry, filled key first and value second, in the order json reads them.
		Object[] keysAndValues = new Object[bundle.size() * 2];
		int i = 0;
		for (String key : bundle.keySet())
		{
			keysAndValues[i++] = key;
			keysAndValues[i++] = bundle.get( key );
		}
		return json( keysAndValues );
	}
}
