/*
 * Lets a controller reach the host without the AIR context class; FacebookAPIExtensionContext
 * implements it and is passed to the controllers.
 */
package com.elsarix.core.utils;

import android.app.Activity;

/**
 * What a controller needs of the extension context: the host's activity, and a way to send an
 * event with its data to the host.
 */
public interface IExtensionContext
{
	Activity getActivity();

	void dispatchEvent( String code, String data );
}
