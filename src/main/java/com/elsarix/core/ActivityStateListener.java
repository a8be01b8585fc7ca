/*
 * A base whose onActivityResult does nothing, so a subclass overrides it only when it wants
 * activity results.
 */
package com.elsarix.core;

import android.content.Intent;

/**
 * A part of an extension that may be handed the activity results of the host's activity.
 * The default ignores them.
 */
public abstract class ActivityStateListener
{
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
	}
}
