// Stand-in for the AIR runtime (not shipped with the extension): the extension context as AIR
// runs it. attach and call are the runtime's and ActionScript's side: AIR attaches the context to
// its activity, ActionScript's ExtensionContext.call calls a function by name, and status events
// go to ActionScript's listener (here, at once on the calling thread).
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.function.BiConsumer;

public abstract class FREContext
{
	private Activity					activity;
	private BiConsumer<String, String>	statusEventListener;
	private Map<String, FREFunction>	functions;


	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();


	public Activity getActivity()
	{
		return activity;
	}


	public void dispatchStatusEventAsync( String code, String level )
	{
		statusEventListener.accept( code, level );
	}


	public void attach( Activity activity, BiConsumer<String, String> statusEventListener )
	{
		this.activity = activity;
		this.statusEventListener = statusEventListener;
		this.functions = getFunctions();
	}


	/**
	 * ActionScript's call: Strings, Booleans and Numbers become FREObjects, and the result comes
	 * back as a String, Boolean or Double (null for none).
	 */
	public Object call( String functionName, Object... args )
	{
		FREFunction function = functions.get( functionName );
		if (function == null)
			throw new IllegalArgumentException( "no function " + functionName );
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++)
			objects[i] = args[i] == null ? null : new FREObject( args[i] instanceof Number ? (Object) ((Number) args[i]).doubleValue() : args[i] );
		FREObject result = function.call( this, objects );
		return result == null ? null : result.value;
	}
}
