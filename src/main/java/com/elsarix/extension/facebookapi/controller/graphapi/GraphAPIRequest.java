/*
 * A Graph API request as fill builds it from the host's JSON; toString formats it for logs.
 */
package com.elsarix.extension.facebookapi.controller.graphapi;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.elsarix.core.utils.DebugUtil;

import java.util.Arrays;

/**
 * A Graph API request as the host gives it to GraphAPIController.makeRequest.
 */
public class GraphAPIRequest
{
	/** The node or edge, e.g. "me" or "me/feed". */
	public String	path;

	/** "GET", "POST" or "DELETE". */
	public String	method;

	/**
	 * Filled from a JSON object through convert's Bundle branch, so every parameter arrives as a
	 * string value.
	 */
	public Bundle	params;

	/** Joined into the "fields" parameter. */
	public String[]	fields;

	/** Sent as "sourceImage". */
	public Bitmap	image;


	@Override
	public String toString()
	{
		// Shows only whether an image is set, and "null" for a missing params bundle.
		return "GraphAPIRequest{path=" + path + ", method=" + method + ", params=" + DebugUtil.bundleToString( params )
				+ ", fields=" + Arrays.toString( fields ) + ", image=" + (image != null) + "}";
	}
}
