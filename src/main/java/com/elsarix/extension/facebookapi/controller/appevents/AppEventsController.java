/*
 * Logs analytics events and purchases through an app-events logger, sets the SDK's flush mode, and
 * forces a flush on demand. The constructor builds the logger from the extension context's
 * activity, and every later call goes through that one instance. Each logging method writes its
 * arguments to the debug log, forwards them to the logger and returns a boolean. Any thrown
 * exception goes to FREUtils.handleException, and the method returns false instead of throwing.
 * dispose clears the context and callback manager references but keeps the logger, so logging
 * calls still reach it afterwards.
 */
package com.elsarix.extension.facebookapi.controller.appevents;

import android.os.Bundle;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.DebugUtil;
import com.elsarix.core.utils.FREUtils;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.facebookapi.controller.appinvites.AppInviteController;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsController extends ActivityStateListener
{    
    public static final String      TAG = AppInviteController.class.getSimpleName();

    
    
    
    ///////////////////////////////////////////////////////////
	//	CONSTRUCTOR
	//
	public AppEventsController( IExtensionContext extensionContext, CallbackManager callbackManager )
	{
        this._extContext = extensionContext;
        this._callbackManager = callbackManager;

        // The logger is bound to the activity when the controller is created, so the context must
        // already have its activity at this point.
        this._eventLogger = AppEventsLogger.newLogger( this._extContext.getActivity() );
    }
    
    
    public void dispose()
    {
        this._extContext = null;
        this._callbackManager = null;
    }
    
    
    
    
    public boolean isSupported()
    {
        // Support is reported unconditionally; nothing is checked at runtime.
        return true;
    }
    
    
    
    public boolean setAppVersion( String appVersion )
    {
        FREUtils.log( TAG, "setAppVersion( %s )", appVersion );
        this._appVersion = appVersion;
        return true;
    }
    
    

    
    public boolean setFlushBehaviour( String flushBehaviour )
    {
        FREUtils.log( TAG, "setFlushBehaviour( %s )", flushBehaviour );
        
        // Only the exact lowercase strings "auto" and "explicit" are accepted. A literal-first
        // equals handles null without throwing. Null, "Auto" or any other value changes nothing
        // and returns false. The mode is set through a static call, so it is not scoped to this
        // controller's logger.
        if ("auto".equals(flushBehaviour))
            AppEventsLogger.setFlushBehavior( AppEventsLogger.FlushBehavior.AUTO );
        else if ("explicit".equals(flushBehaviour))
            AppEventsLogger.setFlushBehavior( AppEventsLogger.FlushBehavior.EXPLICIT_ONLY );
        else 
            return false;
        
        return true;
    }
    
    
    public boolean logEvent( String eventName, double valueToSum, Bundle params )
    {
        FREUtils.log( TAG, "logEvent( %s, %f, %s )", eventName, valueToSum, DebugUtil.bundleToString( params ) );
        
        try
        {
            // Only a strictly positive value is sent. For example, valueToSum 0 or -5 with an
            // empty bundle falls through to the plain logEvent(eventName).
            boolean useValueToSum   = (valueToSum > 0);
            // A null bundle and an empty bundle are treated the same way, so parameters are sent
            // only when there is at least one entry.
            boolean useParams       = (params != null && params.size() > 0);
            
            // The two flags choose one of four logger overloads, so absent pieces are omitted
            // rather than sent as zero or empty.
            if (useParams && useValueToSum)
                this._eventLogger.logEvent( eventName, valueToSum, params );
            else if (!useParams && useValueToSum)
                this._eventLogger.logEvent( eventName, valueToSum );
            else if (!useValueToSum && useParams)
                this._eventLogger.logEvent( eventName, params );
            else 
                this._eventLogger.logEvent( eventName );
            
            return true;
        }
        catch (Exception e)
        {
            FREUtils.handleException(e);
        }
        
        return false;
    }
    
 

    
    public boolean logPurchase( double purchaseAmount, String currency, Bundle params )
    {
        FREUtils.log( TAG, "logPurchase( %f, %s, %s )", purchaseAmount, currency, DebugUtil.bundleToString( params ) );
        
        boolean success = false;
        
        try
        {
            BigDecimal pAmt = new BigDecimal(purchaseAmount);
            // Currency.getInstance throws for a null or unknown ISO 4217 code; it is
            // case-sensitive, so "usd" fails where "USD" works. The catch below then returns
            // false, and nothing is logged.
            Currency   cur = Currency.getInstance(currency);
            
            boolean useParams = (params != null && params.size() > 0);
            if (useParams)
                this._eventLogger.logPurchase( pAmt, cur, params );
            else 
                this._eventLogger.logPurchase( pAmt, cur );
            
            // This is reached only once the logger call has returned without throwing.
            success = true;
        }
        catch (Exception e)
        {
            FREUtils.handleException(e);
        }
        
        return success;
    }
    
    
    
    

    public boolean flush()
    {
        FREUtils.log( TAG, "flush()" );
        try
        {
            // Sends the queued events now instead of waiting for the SDK's own schedule, which
            // matters when the flush mode is "explicit".
            this._eventLogger.flush();
            return true;
        }
        catch (Exception e)
        {
            FREUtils.handleException(e);
        }
        
        return false;
    }
    
    
    
    
    
    
    
    /**
     * The app version set through setAppVersion
     */
    private String                          _appVersion = "";
    
    private IExtensionContext               _extContext;
    private CallbackManager                 _callbackManager;
    private AppEventsLogger                 _eventLogger;
    
}
