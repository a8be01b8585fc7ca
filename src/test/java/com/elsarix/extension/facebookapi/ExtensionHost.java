/*
 * Base for the extension's tests. Before each test it resets the Facebook SDK's static state,
 * prepares the device, and starts and empties the Graph server with an app node and user 42. It
 * then launches AIRActivity and loads a new FacebookAPIExtension, whose status events are appended
 * to events. Tests call the extension's functions by name through call, then run the main looper
 * with await or awaitEvent until an event or condition appears; after ten seconds the test fails
 * with the event codes and the server's requests.
 */
package com.elsarix.extension.facebookapi;

import android.content.Intent;
import android.os.Looper;

import com.adobe.air.AIRActivity;
import com.adobe.fre.FREContext;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.FacebookUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.Device;
import standin.GraphServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * AIR's part in the tests: it starts AIR's activity, loads the extension, calls its functions
 * by name and keeps the status events.
 */
@RunWith( RobolectricTestRunner.class )
public abstract class ExtensionHost
{
	/**
	 * The Graph node that startHost creates for the user and that FacebookUser logs in as; tests
	 * compare a session's userId against it.
	 */
	protected static final String	USER_ID	= "42";

	protected String			appId;
	protected GraphServer		graph;
	protected FacebookUser		user;
	protected AIRActivity		activity;
	protected FREContext		context;
	/**
	 * Appended from whichever thread the extension dispatches on while codes() iterates on the
	 * test thread; copy-on-write lets both go on without ConcurrentModificationException, and
	 * keeps arrival order so the first event of a code is found.
	 */
	protected final List<String[]>	events	= new CopyOnWriteArrayList<>();


	/**
	 * Runs the plain launch with no Facebook apps installed; a test that needs apps or another
	 * intent calls startHost again, which repeats the whole reset.
	 */
	@Before
	public void startHost() throws Exception
	{
		startHost( new Intent( Intent.ACTION_MAIN ) );
	}


	/**
	 * A new start of the app, on a device with these Facebook apps. The SDKs' static state outlives
	 * an app here, so the last app's session is closed and the SDK starts afresh, as in a new
	 * process. Robolectric neither grants manifest permissions nor starts providers.
	 */
	protected void startHost( Intent launchIntent, String... facebookApps ) throws Exception
	{
		// The previous start's token and profile are cleared while the SDK still counts as
		// initialised, before the flag is reset below, so neither carries over into this start.
		if (FacebookSdk.isInitialized())
		{
			AccessToken.setCurrentAccessToken( null );
			Profile.setCurrentProfile( null );
		}
		ReflectionHelpers.setStaticField( FacebookSdk.class, "sdkInitialized", false );
		ReflectionHelpers.<AtomicBoolean> getStaticField( ActivityLifecycleTracker.class, "tracking" ).set( false );
		// NativeProtocol keeps the versions each Facebook app reported; nulling availableVersions
		// on every app info, from the list and from the per-action map, makes it ask again, so the
		// apps this start installs or leaves out are the ones seen.
		List<Object> appInfos = new ArrayList<>( ReflectionHelpers.getStaticField( NativeProtocol.class, "facebookAppInfoList" ) );
		for (List<Object> forAction : ReflectionHelpers.<Map<String, List<Object>>> getStaticField( NativeProtocol.class, "actionToAppInfoMap" ).values())
			appInfos.addAll( forAction );
		for (Object appInfo : appInfos)
			ReflectionHelpers.setField( appInfo, "availableVersions", null );

		// The device is prepared before FacebookInitProvider initialises the SDK, so the SDK
		// starts with this start's flags, permission and apps.
		Device.setUp( facebookApps );
		Robolectric.setupContentProvider( FacebookInitProvider.class );
		appId = RuntimeEnvironment.getApplication().getString( R.string.facebook_app_id );
		graph = GraphServer.start();
		graph.put( appId, new JSONObject().put( "name", "Facebook API" ) );
		graph.put( USER_ID, new JSONObject().put( "name", "Ada Lovelace" ).put( "first_name", "Ada" ).put( "last_name", "Lovelace" ) );
		user = new FacebookUser( graph, USER_ID );

		activity = Robolectric.buildActivity( AIRActivity.class, launchIntent ).setup().get();
		// Cleared here so a second startHost in one test drops the events of the first start.
		events.clear();
		// The listener stores the level string as the event's data, which awaitEvent reads as
		// JSON.
		context = activity.createExtensionContext( new FacebookAPIExtension(), null, ( code, level ) -> events.add( new String[] { code, level } ) );
	}


	protected Object call( String function, Object... args )
	{
		return context.call( function, args );
	}


	/** The data of the first event with this code, as JSON; waits for it on the main looper. */
	protected JSONObject awaitEvent( String code ) throws Exception
	{
		// Example: an event ("facebookapi:session:closed", "") gives new JSONObject("{}"), since
		// an empty string is not valid JSON.
		await( "event " + code, () -> codes().contains( code ) );
		String data = events.get( codes().indexOf( code ) )[1];
		return new JSONObject( data.isEmpty() ? "{}" : data );
	}


	/** Runs the main looper until the condition holds. */
	protected void await( String what, Callable<Boolean> condition ) throws Exception
	{
		// Checks every 10 ms for up to 10000 ms, idling the main looper before each check so work
		// posted there runs; the sleep gives the HTTP threads time to answer.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep( 10 ))
		{
			shadowOf( Looper.getMainLooper() ).idle();
			if (condition.call())
				return;
		}
		fail( "no " + what + " in " + codes() + " " + graph.requests() );
	}


	protected List<String> codes()
	{
		List<String> codes = new ArrayList<>();
		for (String[] event : events)
			codes.add( event[0] );
		return codes;
	}
}
