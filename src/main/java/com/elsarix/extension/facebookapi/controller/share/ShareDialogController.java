/*
 * Shows the Facebook SDK share dialog for a ShareContent and turns the result into extension
 * events. show converts the content, then checks that ShareDialog supports its type. If so, it
 * creates a dialog bound to the context's activity, registers a callback on the held
 * CallbackManager and opens it. Completion, cancellation and error each dispatch a
 * "facebookapi:dialog:" event. dispose nulls both references that show depends on.
 */
package com.elsarix.extension.facebookapi.controller.share;

import android.content.Intent;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.FREUtils;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.facebookapi.events.ShareDialogEvent;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

public class ShareDialogController extends ActivityStateListener
{
    public static final String TAG = ShareDialogController.class.getSimpleName();


    public ShareDialogController( IExtensionContext extensionContext,
                                  CallbackManager callbackManager )
    {
        // The context supplies the activity and receives events. The callback manager is shared,
        // and each dialog's callback is registered on it.
        _extContext = extensionContext;
        _callbackManager = callbackManager;
    }


    public void dispose()
    {
        // show reads both fields, so it must not run after this.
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
        // Each type constant is checked against ShareDialog support for its SDK class. An unknown,
        // null or empty type returns false.
        if (ShareContent.TYPE_LINK_CONTENT.equals( contentType ))
            return ShareDialog.canShow( ShareLinkContent.class );
        if (ShareContent.TYPE_PHOTO_CONTENT.equals( contentType ))
            return ShareDialog.canShow( SharePhotoContent.class );
        if (ShareContent.TYPE_VIDEO_CONTENT.equals( contentType ))
            return ShareDialog.canShow( ShareVideoContent.class );
        if (ShareContent.TYPE_MEDIA_CONTENT.equals( contentType ))
            return ShareDialog.canShow( ShareMediaContent.class );

        return false;
    }


    public boolean show( ShareContent content )
    {
        FREUtils.log( TAG, "show( %s )", content.contentType );
        // Reports only whether the dialog was opened; the user's outcome comes later as an event.
        boolean result = true;

        // toShareContent returns null for unknown types or failed builds, so that is checked
        // alongside canShow.
        com.facebook.share.model.ShareContent shareContent = content.toShareContent();
        if (canShow( content.contentType ) && shareContent != null)
        {
            ShareDialog shareDialog = new ShareDialog( _extContext.getActivity() );
            // A new callback is registered on the shared manager for every dialog shown.
            shareDialog.registerCallback(
                    _callbackManager,
                    new FacebookCallback<Sharer.Result>()
                    {
                        @Override
                        public void onSuccess( Sharer.Result result )
                        {
                            FREUtils.log( TAG, "onSuccess( %s )", result.getPostId() );

                            // The post id is formatted by ShareDialogEvent. These event names lack
                            // "message", which keeps them apart from MessageDialogController's.
                            _extContext.dispatchEvent(
                                    "facebookapi:dialog:completed",
                                    ShareDialogEvent.formatForEvent( result.getPostId() ) );
                        }


                        @Override
                        public void onCancel()
                        {
                            FREUtils.log( TAG, "onCancel()" );

                            // There is nothing to report on cancel, so the payload is an empty
                            // string.
                            _extContext.dispatchEvent(
                                    "facebookapi:dialog:cancelled",
                                    "" );
                        }


                        @Override
                        public void onError( FacebookException error )
                        {
                            FREUtils.log( TAG, "onError( %s )", error.getMessage() );

                            // The code is always -1 and the detail is the exception's localized
                            // message.
                            _extContext.dispatchEvent(
                                    "facebookapi:dialog:error",
                                    ShareDialogEvent.formatErrorForEvent( -1, error.getLocalizedMessage() ) );
                        }
                    } );
            // Returns without waiting; one of the three callbacks above delivers the result.
            shareDialog.show( shareContent );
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
    private ShareDialog _shareDialog;

}
