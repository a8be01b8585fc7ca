/*
 * Issues asynchronous Graph API requests and returns a fresh identifier at once so the caller can
 * match the later result event. makeRequest fills the request's parameter bundle in place, adding
 * joined field names and a JPEG-encoded image when present. It maps the method string to an
 * HttpMethod and executes with the current access token. When the response arrives, the callback
 * dispatches an error or complete event carrying the same identifier. An empty returned identifier
 * means the request could not be set up or started, and no event should be expected for it.
 */
package com.elsarix.extension.facebookapi.controller.graphapi;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.FREUtils;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.facebookapi.events.GraphAPIRequestEvent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class GraphAPIController extends ActivityStateListener
{
    
	public static final String      TAG = GraphAPIController.class.getSimpleName();

	
	
	///////////////////////////////////////////////////////////
	//	CONSTRUCTOR
	//
	public GraphAPIController( IExtensionContext extensionContext, CallbackManager callbackManager )
	{
        this._extContext = extensionContext;
        this._callbackManager = callbackManager;
    }
	

    
	
	public void dispose() 
	{
        this._extContext = null;
        this._callbackManager = null;
 	}
	
	
	
	
	
	public boolean isSupported()
	{
        return true;
	}
	
	
	
	
	public String makeRequest( GraphAPIRequest request )
	{
	    // The request must not be null: this line runs before the try, so a null request throws
	    // straight to the caller.
	    FREUtils.log( TAG, "makeRequest( %s )", request.toString() );
	    String identifier = "";
	    
	    try
	    {
	        // The caller's request object is modified here and in the steps below, rather than
	        // copied.
	        if (request.params == null)
                request.params = new Bundle();	        

            // The field names are comma-joined, so {"id", "name"} becomes "id,name", replacing any
            // fields entry already in params.
            if (request.fields != null && request.fields.length > 0)
            {
                request.params.putString( GraphRequest.FIELDS_PARAM, TextUtils.join( ",", request.fields ) );
            }
            
            if (request.image != null)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The image is encoded as JPEG at quality 100 and sent as raw bytes under the
                // "sourceImage" key.
                request.image.compress( Bitmap.CompressFormat.JPEG, 100, baos );
                byte[] data = baos.toByteArray();
                request.params.putByteArray( "sourceImage", data );
            }
            
	        
	        identifier = UUID.randomUUID().toString();
            // The anonymous callback can only capture an effectively final variable, and
            // identifier is reassigned in the catch, so a final copy is taken.
            final String id = identifier;
	        
	        GraphRequest.Callback callback = new GraphRequest.Callback() 
	        {
	            @Override
	            public void onCompleted( GraphResponse response ) 
	            {
                    // The response can arrive after dispose, and with no context there is nowhere
                    // to dispatch to.
                    if (_extContext == null) return;
                    // An error takes precedence over any body, and a JSON object is preferred over
                    // an array. A response with neither produces no event at all.
                    if (response.getError() != null)
                    {
                        _extContext.dispatchEvent( "facebookapi:graphapirequest:error", GraphAPIRequestEvent.formatErrorForEvent( id, response.getError() ) );
                    }
                    else if (response.getJSONObject() != null)
                    {
                        _extContext.dispatchEvent( "facebookapi:graphapirequest:complete", GraphAPIRequestEvent.formatForEvent( id, response.getJSONObject() ) );
                    }
                    else if (response.getJSONArray() != null)
                    {
                        _extContext.dispatchEvent( "facebookapi:graphapirequest:complete", GraphAPIRequestEvent.formatForEvent( id, response.getJSONArray() ) );
                    }
	            }
	        };
	        
	        
            GraphRequest req = new GraphRequest
                    (
                            AccessToken.getCurrentAccessToken(), // the current access token
                            request.path,                       // the path for the required object
                            request.params,                     // the GET/POST parameters
                            getHttpMethod(request.method),      // the method type for the request: post, get, delete
                            callback,                           // the callback
                            FacebookSdk.getGraphApiVersion()    // the version of the graph api
                    );
                    
            // This returns immediately, and onCompleted runs when the response arrives.
            req.executeAsync();
            
        }
        catch (Exception e)
        {
            FREUtils.handleException(e);
            // The identifier is cleared even if the exception came after the UUID was generated,
            // since no result event will follow for it.
            identifier = "";
        }
	    
	    return identifier;
	}
	
	    private HttpMethod getHttpMethod( String method )
	    {
    	    // Matching is case-sensitive, and anything unrecognised falls back to GET; "post",
    	    // "PUT" and null all become GET.
    	    return  "GET".equals(method)    ? HttpMethod.GET : 
	                "POST".equals(method)   ? HttpMethod.POST : 
	                "DELETE".equals(method) ? HttpMethod.DELETE : 
	                HttpMethod.GET;
	    }
	
	

    private IExtensionContext           _extContext;
    private CallbackManager             _callbackManager;
	
}
