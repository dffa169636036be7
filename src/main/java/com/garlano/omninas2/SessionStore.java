/*
 * Copies the saved token and expiry from private preferences into the given session, then asks the
 * session whether it is valid.
 */
package com.garlano.omninas2;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session in the preferences "facebook-session".
 */
public class SessionStore {
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-session";

	/**
	 * Puts a saved token and its expiry back into the session; true when the session is valid.
	 */
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		session.setAccessToken(savedSession.getString(TOKEN, null));
		// A missing token reads as null and a missing expiry as 0; the session's own check then
		// decides the result.
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}
}
