/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner. Requests are answered on a worker
 * thread with a JSON object made from what was sent: the method and the number of picture bytes.
 * Without a valid session the answer is an error object.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
	private final Facebook mFacebook;

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		// graphPath and httpMethod are ignored; unlike the SDK, nothing is sent, and the answer
		// echoes the parameters.
		new Thread() {
			@Override
			public void run() {
				JSONObject answer = new JSONObject();
				try {
					if (!mFacebook.isSessionValid()) {
						answer.put("error", new JSONObject().put("message", "no valid session"));
					} else {
						answer.put("method", parameters.getString("method"));
						byte[] picture = parameters.getByteArray("picture");
						answer.put("bytes", picture == null ? 0 : picture.length);
					}
				} catch (JSONException e) {
					listener.onFacebookError(new FacebookError(e.getMessage()), state);
					return;
				}
				listener.onComplete(answer.toString(), state);
			}
		}.start();
	}

	/**
	 * context is unused; only the local session is cleared, where the SDK also calls the server.
	 */
	public void logout(Context context, final RequestListener listener) {
		mFacebook.setAccessToken(null);
		mFacebook.setAccessExpires(0);
		new Thread() {
			@Override
			public void run() {
				listener.onComplete("true", null);
			}
		}.start();
	}
}
