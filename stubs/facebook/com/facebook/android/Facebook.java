/*
 * Stand-in for the Facebook Android SDK's Facebook class (a sign-in service, not rebuilt here).
 * Sign-in is not available: authorize reports an error. A session is valid only once a token has
 * been set through setAccessToken, as SessionStore.restore does from saved preferences.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {
	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		// Never signs in, where the SDK opens a sign-in dialog.
		listener.onError(new DialogError("Facebook sign-in is not available for app " + mAppId, -1, null));
	}

	/**
	 * An empty body here, unlike the SDK.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * A token with no expiry (0) or one that expires in the future is valid.
	 */
	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
