// Stand-in for AIR's Android activity (not shipped with the extension): the activity that AIR runs
// an app in, with the hook through which extensions receive its activity results, and the
// runtime's loading of an extension (ActionScript's ExtensionContext.createExtensionContext).
package com.adobe.air;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class AIRActivity extends Activity
{
	public interface ActivityResultCallback
	{
		void onActivityResult( int requestCode, int resultCode, Intent data );
	}


	private final List<ActivityResultCallback>	activityResultCallbacks	= new CopyOnWriteArrayList<ActivityResultCallback>();


	public void addActivityResultListener( ActivityResultCallback callback )
	{
		activityResultCallbacks.add( callback );
	}


	public void removeActivityResultListener( ActivityResultCallback callback )
	{
		activityResultCallbacks.remove( callback );
	}


	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		for (ActivityResultCallback callback : activityResultCallbacks)
			callback.onActivityResult( requestCode, resultCode, data );
	}


	public FREContext createExtensionContext( FREExtension extension, String contextType, BiConsumer<String, String> statusEventListener )
	{
		extension.initialize();
		FREContext context = extension.createContext( contextType );
		context.attach( this, statusEventListener );
		return context;
	}
}
