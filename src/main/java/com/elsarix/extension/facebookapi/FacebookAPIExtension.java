/*
 * The runtime creates this class and asks it for contexts. Every context type gets a fresh
 * FacebookAPIExtensionContext, which holds all the state, so initialize and dispose have nothing
 * to do.
 */
package com.elsarix.extension.facebookapi;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The class that the AIR runtime loads (named in the extension's extension.xml).
 */
public class FacebookAPIExtension implements FREExtension
{
	@Override
	public void initialize()
	{
	}


	@Override
	public FREContext createContext( String contextType )
	{
		return new FacebookAPIExtensionContext();
	}


	@Override
	public void dispose()
	{
	}
}
