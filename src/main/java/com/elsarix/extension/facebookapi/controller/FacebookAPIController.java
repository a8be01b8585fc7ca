/*
 * Connects the Facebook Android SDK login flow to the extension context and turns SDK login
 * results and token or profile changes into named events dispatched through that context.
 * initialise starts the SDK once, registers the login callback with LoginManager through the
 * shared CallbackManager, and reports any token and profile that are already present.
 * createSession and requestPermissions both start a login. They differ in the _reauthorise flag,
 * which the login callback reads to choose between session event names and permission event names.
 * Feature controllers are built lazily on first access, each with the same context and
 * CallbackManager, and dispose tears down the trackers, the callback registration and every
 * controller that was built.
 */
package com.elsarix.extension.facebookapi.controller;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.FREUtils;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.facebookapi.controller.appevents.AppEventsController;
import com.elsarix.extension.facebookapi.controller.appinvites.AppInviteController;
import com.elsarix.extension.facebookapi.controller.games.GameRequestController;
import com.elsarix.extension.facebookapi.controller.graphapi.GraphAPIController;
import com.elsarix.extension.facebookapi.controller.share.MessageDialogController;
import com.elsarix.extension.facebookapi.controller.share.ShareDialogController;
import com.elsarix.extension.facebookapi.events.FacebookAPISessionEvent;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookAPIController extends ActivityStateListener
{
	
	public static final String						TAG									= FacebookAPIController.class.getSimpleName();
	
	private IExtensionContext						_extContext;
	
	private String									_appId;
	
	/**
	 * Passed to every sub-controller and registered with LoginManager in initialise. When it is
	 * null, login is never started and createSession and requestPermissions return false.
	 */
	private CallbackManager							_callbackManager;
	
	// Session
	private boolean									_reauthorise						= false;
	private String 									_currentGraphCallback				= null;
	
	// Controllers
	private AppEventsController						_appEvents							= null;
	private ShareDialogController					_shareDialog						= null;
	private MessageDialogController					_messageDialog						= null;
	private AppInviteController						_appInvite							= null;
	private GameRequestController					_gameRequest						= null;
	private GraphAPIController						_graphAPI							= null;
	
	
	///////////////////////////////////////////////////
	///
	///
	///
	///
	///////////////////////////////////////////////////	
	
	public FacebookAPIController( IExtensionContext extensionContext, CallbackManager callbackManager )
	{
		// Only stores its collaborators. SDK initialisation and callback registration are deferred
		// until initialise.
		_extContext = extensionContext;
		_callbackManager = callbackManager;
	}		
	
	
	/**
	 * Stops both trackers and unregisters the login callback so SDK notifications stop reaching
	 * this instance. It then disposes each sub-controller that was created and clears its field,
	 * so a later accessor call would build a new one.
	 */
	public void		dispose()
	{
		_extContext = null;
		_tokenTracker.stopTracking();
		_profileTracker.stopTracking();
		if (_callbackManager != null)
			LoginManager.getInstance().unregisterCallback( _callbackManager );
		
		if (_shareDialog != null)
		{
			_shareDialog.dispose();
			_shareDialog = null;
		}
		
		if (_messageDialog != null)
		{
			_messageDialog.dispose();
			_messageDialog = null;
		}
		
		if (_appInvite != null)
		{
			_appInvite.dispose();
			_appInvite = null;
		}
		
		if (_gameRequest != null)
		{
			_gameRequest.dispose();
			_gameRequest = null;
		}
		
		if (_appEvents != null)
		{
			_appEvents.dispose();
			_appEvents = null;
		}
		
		if (_graphAPI != null)
		{
			_graphAPI.dispose();
			_graphAPI = null;
		}
	}
	
	
	public boolean isFacebookAppInstalled()
	{
		boolean result = false;
		FREUtils.log( TAG, "isFacebookAppInstalled()" );
		try 
		{
			// Looks up the Facebook app by package name. NameNotFoundException means it is absent
			// and leaves result false.
			_extContext.getActivity().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			result = true;
		}
	    catch (PackageManager.NameNotFoundException e)
		{
	    }
		return result;
	}
	
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
	}
	
	
	/**
	 * Returns false for a null appId without touching the SDK. Otherwise it returns true after
	 * setup and dispatch.
	 */
	public boolean initialise( String appId )
	{
		boolean result = false;
		FREUtils.log( TAG, "initialise()" );
		if (appId != null)
		{
			_appId = appId;
			if (!FacebookSdk.isInitialized())
				FacebookSdk.sdkInitialize( _extContext.getActivity().getApplicationContext() );
			
			//	Register the callback manager with the login manager.
			if (_callbackManager != null)
				LoginManager.getInstance().registerCallback(_callbackManager, _loginResultCallback );
			
			// Dispatch if logged in
			if (AccessToken.getCurrentAccessToken() != null)
	    		_extContext.dispatchEvent( "facebookapi:session:opened", FacebookAPISessionEvent.formatForSessionEvent(AccessToken.getCurrentAccessToken(), Profile.getCurrentProfile() ) );
	    	// Checked independently of the token check above, so when both a token and a profile
	    	// exist, both opened and info events are sent.
	    	if (Profile.getCurrentProfile() != null)
	    		_extContext.dispatchEvent( "facebookapi:session:info", FacebookAPISessionEvent.formatForSessionEvent(AccessToken.getCurrentAccessToken(), Profile.getCurrentProfile() ) );
	    	
	    	
			// appInvite() builds the invite controller here if no earlier call has done so.
			appInvite().activateApp();
			
			result = true;
		}
		return result;		
	}
	
	
	public boolean activateApp( String appId )
	{
		boolean result = false;
		FREUtils.log( TAG, "activateApp( %s )", (appId==null?"null":appId) );
		
		// Invite activation runs even for a null appId. Only the AppEventsLogger activation below
		// needs the id and decides the result.
		appInvite().activateApp();

		if (appId != null)
		{
			AppEventsLogger.activateApp( _extContext.getActivity(), appId );
			result = true;
		}
		
		return result;
	}

	
	/**
	 * Mirrors activateApp without the invite step. It returns true only when an appId was given.
	 */
	public boolean deactivateApp( String appId )
	{
		boolean result = false;
		
		if (appId != null)
		{
			AppEventsLogger.deactivateApp( _extContext.getActivity(), appId );
			result = true;
		}
		
		return result;
	}
	
	
	///////////////////////////////////////////////////
	///
	///		SESSION
	///
	///////////////////////////////////////////////////
	
	public boolean createSession( String[] permissions, boolean readOnly, String loginBehaviour )
	{
		boolean result = false;
		FREUtils.log( TAG, "createSession( %s, %b )", Arrays.toString(permissions), readOnly );
		try
		{
			// Refuses to start while a token exists or when no CallbackManager was supplied,
			// returning false. A true result only means the login UI was launched, and the outcome
			// arrives later through _loginResultCallback.
			if ( !this.isSessionOpen() && _callbackManager != null)
			{
				// A null permissions array makes Arrays.asList throw NullPointerException. The
				// catch below logs it and the method returns false.
				List<String> list = new ArrayList<String>(Arrays.asList(permissions));
				// Clearing the flag makes the login callback report cancel and error as
				// session:open events rather than permission events.
				_reauthorise = false;
				
				// Picks the enum constant whose name matches case-insensitively; for example,
				// "native_with_fallback" gives NATIVE_WITH_FALLBACK. A null or unknown string
				// matches nothing and keeps the NATIVE_WITH_FALLBACK default.
				LoginBehavior behaviour = LoginBehavior.NATIVE_WITH_FALLBACK;
				for (LoginBehavior value : LoginBehavior.values())
					if (value.name().equalsIgnoreCase( loginBehaviour )) behaviour = value;
				LoginManager.getInstance().setLoginBehavior(behaviour);
				// readOnly selects the read-permission login; otherwise publish permissions are
				// requested.
				if (readOnly)
				{
					LoginManager.getInstance().logInWithReadPermissions( _extContext.getActivity(), list );
				}
				else
				{
					LoginManager.getInstance().logInWithPublishPermissions( _extContext.getActivity(), list );
				}

				result = true;
			}
		}
		catch (Exception e)
		{
			FREUtils.handleException(e);
		}
		
		return result;
	}
	
	
	public boolean requestPermissions( String[] permissions, boolean readOnly, String loginBehaviour )
	{
		boolean result = false;
		FREUtils.log( TAG, "requestPermissions( %s, %b )", Arrays.toString(permissions), readOnly );
		try
		{
			// Unlike createSession, it does not require the session to be closed, because it is
			// meant to run on an open session to add permissions.
			if ( _callbackManager != null )
			{
				List<String> list = new ArrayList<String>( Arrays.asList(permissions) );
				// Set before login starts so every callback outcome is reported under the
				// permissions:request event names.
				_reauthorise = true;
				
				LoginBehavior behaviour = LoginBehavior.NATIVE_WITH_FALLBACK;
				for (LoginBehavior value : LoginBehavior.values())
					if (value.name().equalsIgnoreCase( loginBehaviour )) behaviour = value;
				LoginManager.getInstance().setLoginBehavior(behaviour);
				if (readOnly)
				{
					LoginManager.getInstance().logInWithReadPermissions( _extContext.getActivity(), list );
				}
				else
				{
					LoginManager.getInstance().logInWithPublishPermissions( _extContext.getActivity(), list );
				}
				result = true;
			}
		}
		catch (Exception e)
		{
			FREUtils.handleException(e);
		}
		
		return result;
	}
	
	
	public boolean closeSession( boolean clearToken )
	{
		FREUtils.log( TAG, "closeSession( %b )", clearToken );
		
		LoginManager.getInstance().logOut();
	
		// Reads the token after logOut to decide the event. A remaining token is reported as
		// close:error with code -1. The method returns true either way.
		if (AccessToken.getCurrentAccessToken() == null)
	   		_extContext.dispatchEvent( "facebookapi:session:closed", FacebookAPISessionEvent.formatForSessionEvent(null,null) );
		else
			_extContext.dispatchEvent( "facebookapi:session:close:error", FacebookAPISessionEvent.formatForSessionErrorEvent(-1,"Could not close Facebook session") );

		return true;
	}
	
	
	public AccessToken getAccessToken()
	{
		FREUtils.log( TAG, "getAccessToken()" );
		return AccessToken.getCurrentAccessToken();
	}
	
	
	public String getCurrentUserID()
	{
		FREUtils.log( TAG, "getCurrentUserID()" );
		// Returns an empty string instead of null when there is no token.
		return AccessToken.getCurrentAccessToken() != null ? AccessToken.getCurrentAccessToken().getUserId() : "";
	}
	
	
	public boolean isSessionOpen()
	{
		boolean result = false;
		FREUtils.log( TAG, "isSessionOpen()" );
		try
		{
			// Only tests that a token object exists, not whether it has expired.
			if (AccessToken.getCurrentAccessToken() != null)
				result = true;
		}
		catch (Exception e) { }
		
		return result;
	}
	
	
	
	
	///////////////////////////////////////////////////
	///
	///		ACCESSORS
	///
	///////////////////////////////////////////////////
	
	public AppEventsController	appEvents()
	{
		// Each accessor builds its controller on first call and returns the same instance
		// afterwards, until dispose clears it.
		if (_appEvents == null)
			_appEvents = new AppEventsController( _extContext, _callbackManager );
		return _appEvents;
	}
	
	
	public ShareDialogController	shareDialog()
	{
		if (_shareDialog == null)
			_shareDialog = new ShareDialogController( _extContext, _callbackManager );
		return _shareDialog;
	}
	
	
	public MessageDialogController	messageDialog()
	{
		if (_messageDialog == null)
			_messageDialog = new MessageDialogController( _extContext, _callbackManager );
		return _messageDialog;
	}
	
	
	public AppInviteController	appInvite()
	{
		if (_appInvite == null)
			_appInvite = new AppInviteController( _extContext, _callbackManager );
		return _appInvite;
	}
	
	
	public GameRequestController	gameRequest()
	{
		if (_gameRequest == null)
			_gameRequest = new GameRequestController( _extContext, _callbackManager );
		return _gameRequest;
	}
	
	
	public GraphAPIController	graphAPI()
	{
		if (_graphAPI == null)
			_graphAPI = new GraphAPIController( _extContext, _callbackManager );
		return _graphAPI;
	}
	
	
	///////////////////////////////////////////////////
	///
	///		CALLBACKS
	///
	///////////////////////////////////////////////////
	
	private FacebookCallback<LoginResult> _loginResultCallback = new FacebookCallback<LoginResult>() {
				// Handles results for both createSession and requestPermissions, since both go
				// through the same LoginManager registration.
				@Override
				public void onSuccess( LoginResult loginResult )
				{
					FREUtils.log( TAG, "createSession: onSuccess(): " );
					
					// A plain login dispatches nothing here. Its session:opened event comes from
					// _tokenTracker when the SDK sets the new token.
					if (_reauthorise == true)
						_extContext.dispatchEvent( "facebookapi:permissions:request:completed", FacebookAPISessionEvent.formatForSessionEvent(AccessToken.getCurrentAccessToken(),Profile.getCurrentProfile()) );
				}

				@Override
				public void onCancel()
				{
					FREUtils.log( TAG, "createSession: onCancel()" );
					
					// A cancel is reported as either a permission event or a session event,
					// depending on which method started the login.
					if (_reauthorise == true)
						_extContext.dispatchEvent( "facebookapi:permissions:request:cancelled", FacebookAPISessionEvent.formatForSessionEvent(AccessToken.getCurrentAccessToken(),Profile.getCurrentProfile()) );
		    		else
		    			_extContext.dispatchEvent( "facebookapi:session:open:cancelled", FacebookAPISessionEvent.formatForSessionEvent(AccessToken.getCurrentAccessToken(),Profile.getCurrentProfile()) );
				}

				@Override
				public void onError( FacebookException exception )
				{
					FREUtils.log( TAG, "createSession: onError(): %s", exception.getMessage() );
					exception.printStackTrace();
					
					// Both error events carry code -1 and the exception's localised message.
					if (_reauthorise == true)
						_extContext.dispatchEvent( "facebookapi:permissions:request:error", FacebookAPISessionEvent.formatForSessionErrorEvent(-1,exception.getLocalizedMessage()) );
					else
						_extContext.dispatchEvent( "facebookapi:session:open:error", FacebookAPISessionEvent.formatForSessionErrorEvent(-1,exception.getLocalizedMessage()) );
				}
			};
			
			
	/**
	 * Reads the current token rather than newToken. A change to no token, such as a logout,
	 * dispatches nothing here, and closeSession reports the close instead.
	 */
	private AccessTokenTracker _tokenTracker = new AccessTokenTracker()
			{
			    @Override
			    protected void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken newToken)
			    {
			        //newToken could be null if user logged out
				    FREUtils.log( TAG, "onCurrentAccessTokenChanged" );
				    if (AccessToken.getCurrentAccessToken() != null)
				    	_extContext.dispatchEvent( "facebookapi:session:opened", FacebookAPISessionEvent.formatForSessionEvent(AccessToken.getCurrentAccessToken(), Profile.getCurrentProfile() ) );
			    }
			};
			
			
	/**
	 * Like the token tracker, this sends session:info only while a current profile exists, so a
	 * cleared profile produces no event.
	 */
	private ProfileTracker _profileTracker = new ProfileTracker()
			{
			    @Override
			    protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile)
			    {
			        //newProfile could be null if user logged out
				    FREUtils.log( TAG, "onCurrentProfileChanged" );
				    if ( Profile.getCurrentProfile() != null )
				    	_extContext.dispatchEvent( "facebookapi:session:info", FacebookAPISessionEvent.formatForSessionEvent(AccessToken.getCurrentAccessToken(), Profile.getCurrentProfile() ) );
			    }
			};
				
}
