/*
 * Presents the app invite dialog and handles inbound and deferred app links, reporting outcomes by
 * dispatching string-named events with formatted payloads through the extension context. show
 * creates a dialog on the context's activity and registers callbacks with the shared
 * CallbackManager. Only then does it display the dialog, so the result can reach those callbacks
 * later. activateApp reads app link data from the intent that launched the activity. openReferer
 * starts a view intent for a referrer URL found in a JSON object. fetchDeferredAppLink asks the
 * SDK for a deferred link asynchronously, and its handler drops the result if dispose has already
 * cleared the context.
 */
package com.elsarix.extension.facebookapi.controller.appinvites;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import bolts.AppLinks;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.DebugUtil;
import com.elsarix.core.utils.FREUtils;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.facebookapi.events.AppInviteEvent;
import com.elsarix.extension.facebookapi.events.AppLinkEvent;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.applinks.AppLinkData;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import org.json.JSONObject;

public class AppInviteController extends ActivityStateListener
{

    public final static String      TAG = AppInviteController.class.getSimpleName();

    
    
    public AppInviteController( IExtensionContext extensionContext, CallbackManager callbackManager )
    {
        this._extContext = extensionContext;
        this._callbackManager = callbackManager;
    }
    

    public void dispose() 
    {
        this._extContext = null;
        this._callbackManager = null;
    }
    
    
    

    ///////////////////////////////////////////////////////////
    //  Send
    //
	
    public boolean canShow()
    {
        FREUtils.log( TAG, "canShow()" );
        // show calls this first, and when it returns false no dialog is created and no event will
        // follow.
        return AppInviteDialog.canShow();
    }
    
	public boolean show( AppInviteContent options )
	{
		FREUtils.log( TAG, "show()" );
		boolean success = false;
        
        if (canShow())
        {
            AppInviteDialog inviteDialog = new AppInviteDialog( this._extContext.getActivity() );
            
            // The outcome arrives later through this CallbackManager. The activity's results have
            // to be routed to it for any of these callbacks to run.
            inviteDialog.registerCallback
                    (
                            this._callbackManager,
                            new FacebookCallback<AppInviteDialog.Result>() 
                            {
                                @Override
                                public void onSuccess(AppInviteDialog.Result result) 
                                {
                                    FREUtils.log( TAG, "onSuccess(): %s", DebugUtil.bundleToString( result.getData() ) );
                                    // The result data is only written to the log. The payload is
                                    // formatted from null, so listeners learn that the dialog
                                    // completed but get none of its data.
                                    _extContext.dispatchEvent
                                    (
                                            "facebookapi:message:dialog:completed",
                                            AppInviteEvent.formatForEvent( null )
                                    );
                                }

                                @Override
                                public void onCancel() 
                                {
                                    FREUtils.log( TAG, "onCancel()" );
                                    // A cancel carries an empty string as its payload.
                                    _extContext.dispatchEvent
                                    (
                                            "facebookapi:message:dialog:cancelled",
                                            ""
                                    );
                                }

                                @Override
                                public void onError( FacebookException error ) 
                                {
                                    FREUtils.log( TAG, "onError( %s )", error.getMessage() );
                                    // The error code is always -1, and only the localized message
                                    // distinguishes one failure from another.
                                    _extContext.dispatchEvent
                                    (
                                            "facebookapi:message:dialog:error",
                                            AppInviteEvent.formatErrorForEvent
                                            (
                                                    -1,
                                                    error.getLocalizedMessage()
                                            )
                                    );
                                }
                            }
                    );
            
            inviteDialog.show( options );
            // True means the dialog was requested, not that the user finished it; the real outcome
            // comes later as one of the three events above.
            success = true;
        }
        
        
        return success;
	}

	
    
    
	
    ///////////////////////////////////////////////////////////
    //  App Links 
    //
    
    public void activateApp()
    {
        FREUtils.log( TAG, "activateApp()" );

        // This is the intent the activity was started with, so calling this after a relaunch with
        // a new intent only sees it if the activity's intent was updated.
        Intent launchIntent = this._extContext.getActivity().getIntent();
        
        if (launchIntent != null)
        {
            FREUtils.log( TAG, "extras: %s", DebugUtil.bundleToString( launchIntent.getExtras() ) );
            
            // The target URL is only logged and does not affect what is dispatched.
            Uri targetUrl =  AppLinks.getTargetUrlFromInboundIntent(this._extContext.getActivity(), launchIntent);
            if (targetUrl != null) 
            {
                FREUtils.log( TAG, "App Link Target URL: %s", targetUrl.toString() );
            }
            
            Bundle appLinkDataBundle = AppLinks.getAppLinkData(launchIntent);
            FREUtils.log( TAG, "appLinkData: %s", DebugUtil.bundleToString( appLinkDataBundle ) );
            
            
            // Only this parse drives the event. When it yields null, no "facebookapi:applink"
            // event is dispatched.
            AppLinkData appLinkData = AppLinkData.createFromAlApplinkData(launchIntent);
            if (appLinkData != null)
            {
                this._extContext.dispatchEvent
                (
                        "facebookapi:applink",
                        AppLinkEvent.formatForEvent( appLinkData )
                );
            }
            
        }
    }
    
    
    

    

    
    /**
     * A null argument throws inside the try and is caught, so the method then returns false rather
     * than propagating.
     */
    public boolean openReferer( JSONObject appLinkData )
    {
        FREUtils.log( TAG, "openReferer()"  );
        boolean success = false;
        try
        {
            // The expected shape is {"referer_app_link": {"url": "..."}}. A missing outer or inner
            // key returns false without logging an error.
            if (appLinkData.has( "referer_app_link" ))
            {
                JSONObject refererApplink = appLinkData.getJSONObject( "referer_app_link" );
                if (refererApplink.has( "url" ))
                {
                    //open a new activity on referer's applink.
                    Intent intent = new Intent
                            (
                                    Intent.ACTION_VIEW,
                                    Uri.parse( refererApplink.getString( "url" ) )
                            );
                    
                    // If no installed app can handle the URL, startActivity throws, the catch
                    // reports it, and success stays false.
                    this._extContext.getActivity().startActivity(intent);
                    success = true;
                }
            }
               
        }
        catch (Exception e)
        {
            FREUtils.handleException(e);
        }
        return success;
    }

    
    
    
    
    public boolean fetchDeferredAppLink()
    {
        FREUtils.log( TAG, "fetchDeferredAppLink()" );
        boolean success = false;
        
        try
        {
            // This call returns at once, and the handler runs later when the SDK finishes the
            // lookup.
            AppLinkData.fetchDeferredAppLinkData
            ( 
                    this._extContext.getActivity().getApplicationContext(),
                    new AppLinkData.CompletionHandler() 
                    {
                        @Override
                        public void onDeferredAppLinkDataFetched( AppLinkData appLinkData ) 
                        {
                            FREUtils.log( TAG, "onDeferredAppLinkDataFetched( %s )", appLinkData == null ? "null" : appLinkData.getTargetUri().toString() );
                            // The fetch can outlive dispose, so a cleared context means there is
                            // no receiver and the result is dropped.
                            if (_extContext == null) return;
                            
                            // A null appLinkData is still formatted and dispatched, so a fetch
                            // that finds no link still completes with an event.
                            _extContext.dispatchEvent
                            (
                                    "facebookapi:applink:fetch:complete",
                                    AppLinkEvent.formatForEvent( appLinkData )
                            );
                        }
                    }
            );
            // True only means the fetch was started, not that a link was found.
            success = true;
            
        }
        catch (Exception e)
        {
            FREUtils.handleException(e);
        }
                
        return success;
    }
    
    

 

    
    private IExtensionContext       _extContext;
    private CallbackManager         _callbackManager;
    
}
