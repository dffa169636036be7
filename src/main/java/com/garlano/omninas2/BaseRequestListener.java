/*
 * Implements only the Facebook-error callback, logging its message under the tag Facebook; the
 * other callbacks are left to subclasses.
 */
package com.garlano.omninas2;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

/**
 * A request listener that logs errors; subclasses handle the answer in onComplete.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
	public void onFacebookError(FacebookError e, Object state) {
		Log.e("Facebook", e.getMessage());
	}
}
