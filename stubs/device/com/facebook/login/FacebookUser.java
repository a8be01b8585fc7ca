// Stand-in for Facebook's side on the Robolectric device: the user who answers the activities that
// the SDKs start for result (the activities themselves are not run here). It answers the last one
// that an activity started: Facebook's login (a token for the permissions asked, issued by the
// Graph stand-in), a share, message, app invite or game request dialog, on the web or in the
// Facebook or Messenger app (the shared content becomes a post on the user's feed; a game request
// a request node for its recipients), or Account Kit's login (an access token or an authorisation
// code, as the configuration asks, for the account of the phone number or email). The answer goes
// back as the activity result of that activity. It is in this package for LoginClient's results.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.internal.AccountKitController;
import com.facebook.accountkit.internal.InternalAccountKitError;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.internal.NativeProtocol;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import standin.GraphServer;

import static org.robolectric.Shadows.shadowOf;

public class FacebookUser
{
	public enum Answer { ACCEPT, CANCEL, FAIL }

	private final GraphServer	graph;
	private final String		userId;


	/** The user of this Graph node. */
	public FacebookUser( GraphServer graph, String userId )
	{
		this.graph = graph;
		this.userId = userId;
	}


	/** Answers the first activity that the activity started for result and that is not answered yet; false if there is none. */
	public boolean answer( Activity activity, Answer answer ) throws Exception
	{
		ShadowActivity.IntentForResult started = shadowOf( activity ).getNextStartedActivityForResult();
		if (started == null)
			return false;
		Intent request = started.intent;
		Intent result;
		if (request.hasExtra( LoginFragment.REQUEST_KEY ))
			result = logInToFacebook( request.getBundleExtra( LoginFragment.REQUEST_KEY ).getParcelable( LoginFragment.EXTRA_REQUEST ), answer );
		else if (request.hasExtra( AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION ))
			result = logInToAccountKit( (AccountKitConfiguration) request.getParcelableExtra( AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION ), answer );
		else
			result = dialog( request, answer );
		shadowOf( activity ).receiveResult( request, answer == Answer.CANCEL ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result );
		return true;
	}


	private Intent logInToFacebook( LoginClient.Request request, Answer answer )
	{
		LoginClient.Result result;
		if (answer == Answer.ACCEPT)
		{
			// Accepting grants every permission asked and declines none, although a real Facebook
			// login lets the user decline some.
			Set<String> permissions = new HashSet<>( request.getPermissions() );
			if (AccessToken.getCurrentAccessToken() != null)
				permissions.addAll( AccessToken.getCurrentAccessToken().getPermissions() );
			result = LoginClient.Result.createTokenResult( request, new AccessToken( graph.issueToken( userId ), request.getApplicationId(), userId,
					permissions, null, AccessTokenSource.WEB_VIEW, new Date( System.currentTimeMillis() + 3600000L * 24 * 60 ), new Date() ) );
		}
		else if (answer == Answer.CANCEL)
			result = LoginClient.Result.createCancelResult( request, "User canceled log in." );
		else
			result = LoginClient.Result.createErrorResult( request, "Login failed", null );
		return new Intent().putExtra( LoginFragment.RESULT_KEY, result );
	}


	private Intent logInToAccountKit( AccountKitConfiguration configuration, Answer answer ) throws Exception
	{
		Parcelable result;
		if (answer == Answer.ACCEPT)
		{
			JSONObject account = configuration.getInitialPhoneNumber() != null
					? graph.find( "phone.national_number", configuration.getInitialPhoneNumber().getPhoneNumber() )
					: graph.find( "email.address", configuration.getInitialEmail() );
			if (account == null)
				throw new IllegalStateException( "no account on the Graph stand-in for this login" );
			String accountId = account.getString( "id" );
			if (configuration.getResponseType() == AccountKitActivity.ResponseType.TOKEN)
			{
				com.facebook.accountkit.AccessToken token = new com.facebook.accountkit.AccessToken( graph.issueToken( accountId ), accountId, AccountKit.getApplicationId(), 3600L * 24 * 30, new Date() );
				Object tokenManager = ReflectionHelpers.callInstanceMethod( ReflectionHelpers.getStaticField( AccountKitController.class, "initializer" ), "getAccessTokenManager" );
				ReflectionHelpers.callInstanceMethod( tokenManager, "setCurrentAccessToken", ReflectionHelpers.ClassParameter.from( com.facebook.accountkit.AccessToken.class, token ) );
				result = accountKitResult( token, null, configuration.getInitialAuthState(), token.getTokenRefreshIntervalSeconds(), null, false );
			}
			else
				result = accountKitResult( null, UUID.randomUUID().toString(), configuration.getInitialAuthState(), 0, null, false );
		}
		else if (answer == Answer.CANCEL)
			result = accountKitResult( null, null, null, 0, null, true );
		else
			result = accountKitResult( null, null, null, 0, new AccountKitError( AccountKitError.Type.LOGIN_INVALIDATED,
					new InternalAccountKitError( InternalAccountKitError.INVALID_CONFIRMATION_CODE, null, "Login failed" ) ), false );
		return new Intent().putExtra( "account_kit_log_in_result", result );
	}


	/** Account Kit's result (its class is not public). */
	private static Parcelable accountKitResult( Object... args ) throws Exception
	{
		Constructor<?> constructor = Class.forName( "com.facebook.accountkit.ui.AccountKitLoginResultImpl" ).getConstructors()[0];
		constructor.setAccessible( true );
		return (Parcelable) constructor.newInstance( args );
	}


	private Intent dialog( Intent request, Answer answer ) throws Exception
	{
		if (answer != Answer.ACCEPT)
			return NativeProtocol.createProtocolResultIntent( request, null,
					answer == Answer.CANCEL ? new FacebookOperationCanceledException() : new FacebookException( "Dialog failed" ) );

		String action = request.getStringExtra( NativeProtocol.EXTRA_PROTOCOL_ACTION );
		Bundle args = NativeProtocol.getMethodArgumentsFromIntent( request );
		if (args.getBundle( "params" ) != null)
		{
			action = args.getString( "action" );
			args = args.getBundle( "params" );
		}
		JSONObject fields = new JSONObject();
		for (String key : args.keySet())
			fields.put( key, String.valueOf( args.get( key ) ) );

		Bundle results = new Bundle();
		results.putString( NativeProtocol.RESULT_ARGS_DIALOG_COMPLETION_GESTURE_KEY, "post" );
		if ("apprequests".equals( action ))
		{
			String requestId = graph.add( userId, "apprequests", fields );
			results.putString( "request", requestId );
			List<String> recipients = new ArrayList<>();
			for (String to : args.getString( "to", "" ).split( "," ))
				if (!to.isEmpty())
					recipients.add( to );
			for (int i = 0; i < recipients.size(); i++)
				results.putString( "to[" + i + "]", recipients.get( i ) );
		}
		else if (!NativeProtocol.ACTION_APPINVITE_DIALOG.equals( action ))
			results.putString( "postId", graph.add( userId, "feed", fields ) );
		return NativeProtocol.createProtocolResultIntent( request, results, null );
	}
}
