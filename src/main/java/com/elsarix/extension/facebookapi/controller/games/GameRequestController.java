/*
 * Wraps a single dialog flow. canShow gates each attempt, and show builds a dialog on the
 * context's activity and attaches callbacks through the shared CallbackManager before displaying
 * the content. The user's outcome comes back asynchronously, so show returns only whether the
 * dialog was opened. Completion, cancellation and error each become a separate
 * "facebookapi:gamerequest:dialog:*" event. dispose clears both references; callbacks still
 * pending from an earlier show would then find no context.
 */
package com.elsarix.extension.facebookapi.controller.games;

import com.elsarix.core.utils.FREUtils;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.facebookapi.events.GameRequestEvent;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

/**
 * Shows the Game Request dialog and dispatches its results.
 *
 */
public class GameRequestController 
{
    
    public final static String      TAG = GameRequestController.class.getSimpleName();

    
    
    public GameRequestController( IExtensionContext extensionContext, CallbackManager callbackManager )
    {
        this._extContext = extensionContext;
        this._callbackManager = callbackManager;
    }
    

    public void dispose() 
    {
        this._extContext = null;
        this._callbackManager = null;
    }
    
    
    


    public boolean canShow()
    {
        FREUtils.log( TAG, "canShow()" );
        // This is the SDK's static availability check. show depends on it, so a false result here
        // means show returns false without creating a dialog.
        return GameRequestDialog.canShow();
    }
    
    
    /**
     * Show the dialog
     * 
     * @param   content     The game request content to show
     *                      
     * @return True if the dialog was shown
     */
    public boolean show( GameRequestContent content )
    {
        FREUtils.log( TAG, "show()" );
        boolean success = false;
        
        if (canShow())
        {
            GameRequestDialog          gameRequestDialog = new GameRequestDialog( this._extContext.getActivity() );
            
            // Callbacks are registered before show so that the result can reach them. They fire
            // only when the activity's results are passed to this CallbackManager.
            gameRequestDialog.registerCallback
                    (
                            this._callbackManager,
                            new FacebookCallback<GameRequestDialog.Result>() 
                            {
                                @Override
                                public void onSuccess(GameRequestDialog.Result result) 
                                {
                                    FREUtils.log( TAG, "onSuccess(): %s", result.getRequestId() );
                                    // The payload combines the request identifier with the list of
                                    // recipients returned by the dialog.
                                    _extContext.dispatchEvent
                                    (
                                            "facebookapi:gamerequest:dialog:completed",
                                            GameRequestEvent.formatForEvent( result.getRequestId(), result.getRequestRecipients() )
                                    );
                                }

                                @Override
                                public void onCancel() 
                                {
                                    FREUtils.log( TAG, "onCancel()" );
                                    // A cancel sends an empty string rather than a formatted
                                    // payload.
                                    _extContext.dispatchEvent
                                    (
                                            "facebookapi:gamerequest:dialog:cancelled",
                                            ""
                                    );
                                }

                                @Override
                                public void onError( FacebookException error ) 
                                {
                                    FREUtils.log( TAG, "onError( %s )", error.getMessage() );
                                    // The error code is always -1; the localized message is the
                                    // only detail passed on.
                                    _extContext.dispatchEvent
                                    (
                                            "facebookapi:gamerequest:dialog:error",
                                            GameRequestEvent.formatErrorForEvent
                                            (
                                                    -1,
                                                    error.getLocalizedMessage()
                                            )
                                    );
                                }
                            }
                    );

            
            gameRequestDialog.show( content );
            // This signals only that the dialog was opened; completion is reported later by one of
            // the events above.
            success = true;
        }
        
        return success;
    }
    

    
    
    private IExtensionContext       _extContext;
    private CallbackManager         _callbackManager;

}
