/*
 * Shows the Facebook SDK message dialog for a ShareContent and reports how it ends as events on
 * the extension context. show first converts the content with toShareContent and checks canShow
 * for its type. Only if both pass does it build a MessageDialog on the context's activity,
 * register a callback on the held CallbackManager and open it. Success, cancel and error each
 * dispatch their own event name. show dereferences both fields, so it belongs between construction
 * and dispose.
 */
package com.elsarix.extension.facebookapi.controller.share;

import android.content.Intent;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.FREUtils;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.facebookapi.events.MessageDialogEvent;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.MessageDialog;

public class MessageDialogController extends ActivityStateListener
{
    public static final String TAG = MessageDialogController.class.getSimpleName();


    /**
     * Both references are held, not created; show registers each dialog's callback on the callback
     * manager passed here.
     */
    public MessageDialogController( IExtensionContext extensionContext,
                                    CallbackManager callbackManager )
    {
        _extContext = extensionContext;
        _callbackManager = callbackManager;
    }


    public void dispose()
    {
        // After this, show would dereference a null context, so no call to show may follow
        // dispose.
        _extContext = null;
        _callbackManager = null;
    }


    // ACTIVITY STATE LISTENER
    //
    ///////////////////////////////////////////////////////////

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // no-op
    }


    ///////////////////////////////////////////////////////////


    public boolean canShow( String contentType )
    {
        // Maps the type string to its SDK content class and asks MessageDialog whether that class
        // can be shown. Any other value, including null or the empty default contentType, falls
        // through to false.
        if (ShareContent.TYPE_LINK_CONTENT.equals( contentType ))
            return MessageDialog.canShow( ShareLinkContent.class );
        if (ShareContent.TYPE_PHOTO_CONTENT.equals( contentType ))
            return MessageDialog.canShow( SharePhotoContent.class );
        if (ShareContent.TYPE_VIDEO_CONTENT.equals( contentType ))
            return MessageDialog.canShow( ShareVideoContent.class );
        if (ShareContent.TYPE_MEDIA_CONTENT.equals( contentType ))
            return MessageDialog.canShow( ShareMediaContent.class );

        return false;
    }


    public boolean show( ShareContent content )
    {
        FREUtils.log( TAG, "show( %s )", content.contentType );
        // Stays true only when a dialog is actually opened. True does not mean the user sent
        // anything; that outcome arrives later through the callback events.
        boolean result = true;

        // Conversion runs before the type check and yields null for an unknown type or a failed
        // build, so both conditions below are needed.
        com.facebook.share.model.ShareContent shareContent = content.toShareContent();
        if (canShow( content.contentType ) && shareContent != null)
        {
            MessageDialog messageDialog = new MessageDialog( _extContext.getActivity() );
            // A fresh dialog and callback are made on every call, each registered on the same
            // callback manager.
            messageDialog.registerCallback(
                    _callbackManager,
                    new FacebookCallback<Sharer.Result>()
                    {
                        @Override
                        public void onSuccess( Sharer.Result result )
                        {
                            FREUtils.log( TAG, "onSuccess( %s )", result.getPostId() );

                            // The post id goes through MessageDialogEvent.formatForEvent. The
                            // "message:dialog" event names differ from ShareDialogController's, so
                            // listeners can tell which dialog finished.
                            _extContext.dispatchEvent(
                                    "facebookapi:message:dialog:completed",
                                    MessageDialogEvent.formatForEvent( result.getPostId() ) );
                        }


                        @Override
                        public void onCancel()
                        {
                            FREUtils.log( TAG, "onCancel()" );

                            // Cancellation carries an empty payload.
                            _extContext.dispatchEvent(
                                    "facebookapi:message:dialog:cancelled",
                                    "" );
                        }


                        @Override
                        public void onError( FacebookException error )
                        {
                            FREUtils.log( TAG, "onError( %s )", error.getMessage() );

                            // The SDK exception has no code passed on, so the code is fixed at -1
                            // and only the localized message is sent.
                            _extContext.dispatchEvent(
                                    "facebookapi:message:dialog:error",
                                    MessageDialogEvent.formatErrorForEvent( -1, error.getLocalizedMessage() ) );
                        }
                    } );
            // Returns at once; the result reaches the extension only through the callback above.
            messageDialog.show( shareContent );
        }
        else
        {
            result = false;
        }

        return result;
    }

///////////////////////////////////////////////////////////


    private IExtensionContext _extContext;
    private CallbackManager   _callbackManager;

}
