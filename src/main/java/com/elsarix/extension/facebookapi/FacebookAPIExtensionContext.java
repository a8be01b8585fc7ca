/*
 * Bridges ActionScript calls to the Facebook controllers. getFunctions maps each function name to
 * a lambda wrapped by function; the lambda converts arguments with string, object, strings, bundle
 * and fill, and function turns the result back into an FREObject. facebookAPI creates the
 * controllers and the callback manager on the first call that needs them and registers this
 * context for AIR's activity results. onActivityResult forwards those results to the callback
 * manager and the Account Kit controller. dispose unregisters and releases everything, and the
 * controllers report back through dispatchEvent.
 */
package com.elsarix.extension.facebookapi;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.adobe.air.AIRActivity;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.FREUtils;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.facebookapi.controller.FacebookAPIController;
import com.elsarix.extension.facebookapi.controller.accountkit.AccountKitController;
import com.elsarix.extension.facebookapi.controller.graphapi.GraphAPIRequest;
import com.elsarix.extension.facebookapi.controller.share.ShareContent;
import com.elsarix.extension.facebookapi.events.FacebookAPISessionEvent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The extension context: it sends the controllers' events to ActionScript as status events (the
 * event's data as the level), hands the activity results of AIR's activity to the callback manager
 * and the Account Kit controller, and offers each controller call as a function.
 * <p>
 * Strings, booleans and numbers arrive as themselves; an array or an object as one JSON string,
 * whose keys are the class's field or builder names; an image as a file path.
 */
public class FacebookAPIExtensionContext extends FREContext implements IExtensionContext, AIRActivity.ActivityResultCallback
{
	public static final String		TAG	= FacebookAPIExtensionContext.class.getSimpleName();

	/**
	 * Passed to FacebookAPIController and given every activity result, so the SDK callbacks
	 * registered with it receive their results.
	 */
	private CallbackManager			_callbackManager;
	/**
	 * Null until the first function call and again after dispose; _accountKit and _callbackManager
	 * are set and cleared together with it.
	 */
	private FacebookAPIController	_facebookAPI;
	private AccountKitController	_accountKit;


	@Override
	public void dispatchEvent( String code, String data )
	{
		// The event is queued for ActionScript and this returns at once; the data becomes the
		// status event's level.
		dispatchStatusEventAsync( code, data );
	}


	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Only reached once facebookAPI has made both fields: this context is registered as a
		// listener only there, and dispose removes it before clearing them.
		_callbackManager.onActivityResult( requestCode, resultCode, data );
		_accountKit.onActivityResult( requestCode, resultCode, data );
	}


	/**
	 * The controllers are made on the first call, when AIR's activity is there. The SDK is
	 * initialised first (in an app its FacebookInitProvider has done so), as the controller's
	 * token and profile trackers need it.
	 */
	private FacebookAPIController facebookAPI()
	{
		if (_facebookAPI == null)
		{
			if (!FacebookSdk.isInitialized())
				FacebookSdk.sdkInitialize( getActivity().getApplicationContext() );
			_callbackManager = CallbackManager.Factory.create();
			_facebookAPI = new FacebookAPIController( this, _callbackManager );
			_accountKit = new AccountKitController( this );
			((AIRActivity) getActivity()).addActivityResultListener( this );
		}
		return _facebookAPI;
	}


	private AccountKitController accountKit()
	{
		// Runs the lazy setup first, since _accountKit is only made inside facebookAPI.
		facebookAPI();
		return _accountKit;
	}


	@Override
	public void dispose()
	{
		// Nothing to release if no function was called. The listener is removed first, so no late
		// activity result reaches controllers that are being disposed.
		if (_facebookAPI != null)
		{
			((AIRActivity) getActivity()).removeActivityResultListener( this );
			_facebookAPI.dispose();
			_accountKit.dispose();
			// Cleared so that a later call rebuilds everything through facebookAPI.
			_facebookAPI = null;
			_accountKit = null;
			_callbackManager = null;
		}
	}


	@Override
	public Map<String, FREFunction> getFunctions()
	{
		// Each lambda looks up its controller only when called, so building the map creates
		// nothing.
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();

		functions.put( "initialise", function( args -> facebookAPI().initialise( string( args, 0 ) ) ) );
		functions.put( "isFacebookAppInstalled", function( args -> facebookAPI().isFacebookAppInstalled() ) );
		functions.put( "activateApp", function( args -> facebookAPI().activateApp( string( args, 0 ) ) ) );
		functions.put( "deactivateApp", function( args -> facebookAPI().deactivateApp( string( args, 0 ) ) ) );
		// string(args, i) gives null for a missing or null argument, but args[1].getAsBool()
		// throws when too few arguments come, and function then logs it and returns null. For
		// example, ["public_profile","email"] becomes a String[] of two.
		functions.put( "createSession", function( args -> facebookAPI().createSession( strings( args, 0 ), args[1].getAsBool(), string( args, 2 ) ) ) );
		functions.put( "requestPermissions", function( args -> facebookAPI().requestPermissions( strings( args, 0 ), args[1].getAsBool(), string( args, 2 ) ) ) );
		functions.put( "closeSession", function( args -> facebookAPI().closeSession( args[0].getAsBool() ) ) );
		functions.put( "getAccessToken", function( args -> facebookAPI().getAccessToken() ) );
		functions.put( "getCurrentUserID", function( args -> facebookAPI().getCurrentUserID() ) );
		functions.put( "isSessionOpen", function( args -> facebookAPI().isSessionOpen() ) );

		functions.put( "appEvents_isSupported", function( args -> facebookAPI().appEvents().isSupported() ) );
		functions.put( "appEvents_setAppVersion", function( args -> facebookAPI().appEvents().setAppVersion( string( args, 0 ) ) ) );
		functions.put( "appEvents_setFlushBehaviour", function( args -> facebookAPI().appEvents().setFlushBehaviour( string( args, 0 ) ) ) );
		// Parameters come as a JSON object and bundle stores each value as a string: {"level":"7"}
		// gives level = "7", and a number 7 would also arrive as "7".
		functions.put( "appEvents_logEvent", function( args -> facebookAPI().appEvents().logEvent( string( args, 0 ), args[1].getAsDouble(), bundle( object( args, 2 ) ) ) ) );
		functions.put( "appEvents_logPurchase", function( args -> facebookAPI().appEvents().logPurchase( args[0].getAsDouble(), string( args, 1 ), bundle( object( args, 2 ) ) ) ) );
		functions.put( "appEvents_flush", function( args -> facebookAPI().appEvents().flush() ) );

		functions.put( "shareDialog_canShow", function( args -> facebookAPI().shareDialog().canShow( string( args, 0 ) ) ) );
		// The JSON keys name ShareContent's public fields or setters, for example contentType,
		// contentUrl and quote.
		functions.put( "shareDialog_show", function( args -> facebookAPI().shareDialog().show( fill( new ShareContent(), object( args, 0 ) ) ) ) );
		functions.put( "messageDialog_canShow", function( args -> facebookAPI().messageDialog().canShow( string( args, 0 ) ) ) );
		functions.put( "messageDialog_show", function( args -> facebookAPI().messageDialog().show( fill( new ShareContent(), object( args, 0 ) ) ) ) );

		functions.put( "appInvite_canShow", function( args -> facebookAPI().appInvite().canShow() ) );
		// Builders take setters rather than fields, so fill calls "set" + key (applinkUrl gives
		// setApplinkUrl), and the builder is built afterwards.
		functions.put( "appInvite_show", function( args -> facebookAPI().appInvite().show( fill( new AppInviteContent.Builder(), object( args, 0 ) ).build() ) ) );
		// activateApp returns nothing, so the lambda returns null and ActionScript gets no value.
		functions.put( "appInvite_activateApp", function( args -> { facebookAPI().appInvite().activateApp(); return null; } ) );
		functions.put( "appInvite_openReferer", function( args -> facebookAPI().appInvite().openReferer( object( args, 0 ) ) ) );
		functions.put( "appInvite_fetchDeferredAppLink", function( args -> facebookAPI().appInvite().fetchDeferredAppLink() ) );

		functions.put( "gameRequest_canShow", function( args -> facebookAPI().gameRequest().canShow() ) );
		functions.put( "gameRequest_show", function( args -> facebookAPI().gameRequest().show( fill( new GameRequestContent.Builder(), object( args, 0 ) ).build() ) ) );

		// For {"path":"me","fields":["name"]}, fill sets path to "me" and turns the array into the
		// String[] {"name"}.
		functions.put( "graphAPI_makeRequest", function( args -> facebookAPI().graphAPI().makeRequest( fill( new GraphAPIRequest(), object( args, 0 ) ) ) ) );

		// accountKit() runs facebookAPI() first, so the Account Kit functions work even when no
		// other function was called before them.
		functions.put( "accountKit_setup", function( args -> accountKit().setup( string( args, 0 ) ) ) );
		functions.put( "accountKit_loginWithPhone", function( args -> accountKit().loginWithPhone( string( args, 0 ), string( args, 1 ) ) ) );
		functions.put( "accountKit_loginWithEmail", function( args -> accountKit().loginWithEmail( string( args, 0 ) ) ) );
		functions.put( "accountKit_getAccountInfo", function( args -> accountKit().getAccountInfo() ) );
		functions.put( "accountKit_logout", function( args -> accountKit().logout() ) );

		return functions;
	}


	///////////////////////////////////////////////////
	///
	///		ARGUMENTS AND RESULTS
	///
	///////////////////////////////////////////////////

	private interface Call
	{
		Object run( FREObject[] args ) throws Exception;
	}


	/**
	 * A boolean or string result goes back as itself, an access token as the session events'
	 * JSON. A call that throws returns nothing.
	 */
	private static FREFunction function( final Call call )
	{
		return new FREFunction()
		{
			@Override
			public FREObject call( FREContext context, FREObject[] args )
			{
				try
				{
					Object result = call.run( args );
					// A result must be a Boolean, an AccessToken, a String or null; any other type
					// fails the String cast below, and the catch then returns null.
					if (result instanceof Boolean)
						return FREObject.newObject( (Boolean) result );
					if (result instanceof AccessToken)
						result = FacebookAPISessionEvent.formatForSessionEvent( (AccessToken) result, null );
					return result == null ? null : FREObject.newObject( (String) result );
				}
				catch (Exception e)
				{
					// Logged, not rethrown, so ActionScript sees a null result instead of an
					// error.
					FREUtils.handleException( e );
					return null;
				}
			}
		};
	}


	private static String string( FREObject[] args, int index ) throws Exception
	{
		// The length check lets callers leave out optional trailing arguments.
		return args.length > index && args[index] != null ? args[index].getAsString() : null;
	}


	private static JSONObject object( FREObject[] args, int index ) throws Exception
	{
		String json = string( args, index );
		// A JSON syntax error throws JSONException here, and function's catch handles it.
		return json == null ? null : new JSONObject( json );
	}


	private static String[] strings( FREObject[] args, int index ) throws Exception
	{
		String json = string( args, index );
		// convert with String[].class takes each element's toString, so ["a",1] gives {"a","1"},
		// and a JSON null element gives null.
		return json == null ? null : (String[]) convert( new JSONArray( json ), String[].class, null );
	}


	/**
	 * Each value as a string; an object or array as its JSON.
	 */
	private static Bundle bundle( JSONObject json )
	{
		if (json == null)
			return null;
		Bundle bundle = new Bundle();
		for (Iterator<String> keys = json.keys(); keys.hasNext(); )
		{
			String key = keys.next();
			// String.valueOf gives JSON text for nested objects and arrays, and "null" for a JSON
			// null.
			bundle.putString( key, String.valueOf( json.opt( key ) ) );
		}
		return bundle;
	}


	/**
	 * Sets each key of the JSON object on the target: the public field of that name, or else its
	 * one-argument setter (a builder's "set" + key).
	 */
	private static <T> T fill( T target, JSONObject json ) throws Exception
	{
		// A null JSON leaves the target as constructed, for example a builder with nothing set.
		if (json == null)
			return target;
		for (Iterator<String> keys = json.keys(); keys.hasNext(); )
		{
			String key = keys.next();
			Object value = json.get( key );
			// Only public fields are found, inherited ones included, and a field wins over a
			// setter for the same key.
			Field field = field( target.getClass(), key );
			if (field != null)
			{
				field.set( target, convert( value, field.getType(), field.getGenericType() ) );
				continue;
			}
			// The key "quote" gives "setQuote"; an empty key throws at charAt(0), which ends the
			// call in function's catch.
			String setter = "set" + Character.toUpperCase( key.charAt( 0 ) ) + key.substring( 1 );
			// Every public one-argument method with that name is invoked, each with the value
			// converted to its own parameter type. A key that matches nothing is ignored.
			for (Method method : target.getClass().getMethods())
			{
				if (method.getName().equals( setter ) && method.getParameterTypes().length == 1)
					method.invoke( target, convert( value, method.getParameterTypes()[0], method.getGenericParameterTypes()[0] ) );
			}
		}
		return target;
	}


	private static Field field( Class<?> type, String name )
	{
		try
		{
			// getField throws for a missing field rather than returning null, hence the catch.
			return type.getField( name );
		}
		catch (NoSuchFieldException e)
		{
			return null;
		}
	}


	@SuppressWarnings( { "unchecked", "rawtypes" } )
	private static Object convert( Object value, Class<?> type, Type genericType ) throws Exception
	{
		// Tested first, so a JSON null clears a field instead of reaching the casts below.
		if (value == JSONObject.NULL)
			return null;
		// Numbers and booleans given to a String target become their text, so 7 gives "7".
		if (type == String.class)
			return value.toString();
		if (type == Bundle.class)
			return bundle( (JSONObject) value );
		// Images come as file paths and are decoded here; decodeFile gives null when the file
		// can't be decoded.
		if (type == android.graphics.Bitmap.class)
			return BitmapFactory.decodeFile( (String) value );
		// The text must match a constant's name exactly, for example "FACEBOOK"; any other text
		// throws IllegalArgumentException.
		if (type.isEnum())
			return Enum.valueOf( (Class<Enum>) type, value.toString() );
		if (type == String[].class || type == List.class)
		{
			JSONArray array = (JSONArray) value;
			// For a List target the element type comes from the field's or parameter's generic
			// type, so List<String> gives String; String[] always uses String.
			Class<?> elementType = type == String[].class ? String.class
					: (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++)
				list.add( convert( array.get( i ), elementType, null ) );
			// For example, "recipients":["7","8"] on a List<String> setter yields a list holding
			// "7" and "8".
			return type == List.class ? list : list.toArray( new String[0] );
		}
		// Any other target gets the parsed JSON value unchanged (Integer, Double, Boolean,
		// JSONObject or JSONArray), and reflection rejects it if the type doesn't fit.
		return value;
	}
}
