/*
 * Runs Account Kit phone or email login in a separate activity and reports the outcome as events
 * through the extension context. setup records the response type and initialises Account Kit,
 * dispatching setupComplete when the SDK calls back. Both login methods build a configuration from
 * the recorded response type and start AccountKitActivity with LOGIN_REQUEST_CODE.
 * onActivityResult matches that code and maps the returned result to an error, cancel,
 * access-token or authorisation-code event. getAccountInfo and logout call Account Kit directly,
 * and the account lookup reports its result asynchronously.
 */
package com.elsarix.extension.facebookapi.controller.accountkit;

import android.content.Intent;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.FREUtils;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.facebookapi.events.AccountKitEvent;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;

public class AccountKitController extends ActivityStateListener
{
	
	public static final String				TAG					= AccountKitController.class.getSimpleName();
	
	private IExtensionContext				_extContext;
	
	/**
	 * Converted by ResponseType.responseTypeStringToType each time a login starts. This default
	 * applies when setup has not been called.
	 */
	private String							_responseType		= "authorisationCode";
	
	/**
	 * Identifies this controller's login result in onActivityResult. Any other request code is
	 * ignored there.
	 */
	private static final int 				LOGIN_REQUEST_CODE 	= 321123453;  
	
	
	public AccountKitController( IExtensionContext extensionContext )
	{
		_extContext = extensionContext;		
	}
	
	
	public void		dispose()
	{
		_extContext = null;		
	}
	

	public boolean	isSupported()
	{
		return true;
	}
	
	
	/**
	 * result starts true and becomes false only if initialisation throws. Completion is signalled
	 * separately by the setupComplete event.
	 */
	public boolean setup( String responseType )
	{
		boolean result = true; 
		FREUtils.log( TAG, "setup( %s )", responseType );
		try
		{
			// Stored before initialising so later logins use it even if the initialise callback
			// has not fired yet.
			_responseType = responseType;
			AccountKit.initialize( _extContext.getActivity(), new AccountKit.InitializeCallback()
			{
				@Override
			    public void onInitialized() 
				{
					FREUtils.log( TAG, "AccountKit.initialize::onInitialized()" );
					_extContext.dispatchEvent( "accountKit:setupComplete", AccountKitEvent.formatForEvent() );
			    }
			});
		}
		catch (Exception e)
		{
			FREUtils.handleException(e);
			result = false;
		}
		return result;
	}
	
	
	public boolean	loginWithPhone( String countryCode, String phoneNumber )
	{
		boolean result = true;
		FREUtils.log( TAG, "loginWithPhone( %s, %s )", countryCode==null?"null":countryCode, phoneNumber==null?"null":phoneNumber );
		try
		{
			final AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(
			        LoginType.PHONE,
			        ResponseType.responseTypeStringToType(_responseType) );
			
			// A prefilled number needs both parts. If either is null, the user types the number in
			// the Account Kit screen.
			if (countryCode != null && phoneNumber != null)
				configurationBuilder.setInitialPhoneNumber( new PhoneNumber( countryCode, phoneNumber, null ) );
			
			final Intent intent = new Intent(_extContext.getActivity(), AccountKitActivity.class);
			intent.putExtra(
					AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, 
					configurationBuilder.build());
			// Returning true only means the activity was launched. The login outcome arrives
			// through onActivityResult.
			_extContext.getActivity().startActivityForResult(intent, LOGIN_REQUEST_CODE );
		}
		catch (Exception e)
		{
			FREUtils.handleException(e);
			result = false;
		}
		return result;
	}
	
	
	public boolean	loginWithEmail( String email )
	{
		boolean result = true;
		FREUtils.log( TAG, "loginWithEmail( %s )", email==null?"null":email );
		try
		{
			final AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(
			        LoginType.EMAIL,
			        ResponseType.responseTypeStringToType(_responseType) );
			
			// A null email leaves the field empty for the user to fill in.
			if (email != null)
				configurationBuilder.setInitialEmail( email );
			
			final Intent intent = new Intent(_extContext.getActivity(), AccountKitActivity.class);
			intent.putExtra(
					AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, 
					configurationBuilder.build());
			_extContext.getActivity().startActivityForResult(intent, LOGIN_REQUEST_CODE );
		}
		catch (Exception e)
		{
			FREUtils.handleException(e);
			result = false;
		}
		return result;
	}
	
	
	public boolean	logout()
	{
		boolean result = false;
		FREUtils.log( TAG, "logout" );
		try
		{
			// Signs out of Account Kit only. The Facebook login session in FacebookAPIController
			// is untouched.
			AccountKit.logOut();
			result = true;
		}
		catch (Exception e)
		{
			FREUtils.handleException(e);
		}
		return result;
	}
	
	
	public boolean getAccountInfo()
	{
		boolean result = false;
		FREUtils.log( TAG, "getAccountInfo()" );
		try
		{
			// Returns true once the request is issued. The account or error arrives later through
			// these callbacks.
			AccountKit.getCurrentAccount( new AccountKitCallback<Account>()
			{
                @Override
                public void onSuccess( Account account )
                {
                	// The response can arrive after dispose has cleared the context, so dispatch
                	// is skipped in that case.
                	if (_extContext == null) return;
                	_extContext.dispatchEvent( "accountKit:accountInfo", AccountKitEvent.formatAccountForEvent( account ) );
                }

                @Override
                public void onError( AccountKitError error )
                {
    				FREUtils.log( TAG, "getAccountInfo(): onError: user message: %s", (error.getUserFacingMessage()==null?"null":error.getUserFacingMessage()) );
    				FREUtils.log( TAG, "getAccountInfo(): onError: error message: %s", error.getErrorType() == null ? "null type" : ( error.getErrorType().getMessage() == null ? "null" : error.getErrorType().getMessage() ) );
                	if (_extContext == null) return;
                	// The error event carries the error type's message. The user-facing message
                	// above is only logged.
                	_extContext.dispatchEvent( "accountKit:accountInfo:error", AccountKitEvent.formatErrorForEvent( error.getDetailErrorCode(), error.getErrorType().getMessage() ) );
                }
            });
			result = true;
		}
		catch (Exception e)
		{
			FREUtils.handleException(e);
		}
		return result;	
	}
	
	
	
	
	
	///////////////////////////////////////////////////////////////////////////
	///
	///		AIR ACTIVITY EVENTS
	///
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		FREUtils.log( TAG, "onActivityResult( %d, %d, ... )", requestCode, resultCode );
	    switch( requestCode )
	    {
			case LOGIN_REQUEST_CODE:
			{
				// The login activity's result is read from its parcelable extra.
				final AccountKitLoginResult loginResult = data.getParcelableExtra(AccountKitLoginResult.RESULT_KEY);
				// Checks run in a fixed order: error, then cancel, then access token. A result
				// with none of these is treated as an authorisation-code login.
				if (loginResult.getError() != null)
				{
					_extContext.dispatchEvent( "accountKit:error", AccountKitEvent.formatErrorForEvent( loginResult.getError().getDetailErrorCode(), loginResult.getError().getUserFacingMessage() ));
				}
				else if (loginResult.wasCancelled())
				{
					_extContext.dispatchEvent( "accountKit:cancelled", AccountKitEvent.formatForEvent() );
				}
				else if (loginResult.getAccessToken() != null)
				{
					_extContext.dispatchEvent( "accountKit:login:accessToken", AccountKitEvent.formatAccessTokenForEvent( loginResult.getAccessToken() ) );
				}
				else
				{
					_extContext.dispatchEvent( "accountKit:login:authorisationCode", AccountKitEvent.formatCodeForEvent( loginResult.getAuthorizationCode() ));
				}
			}
			break;
	    }
	}	
	
}
