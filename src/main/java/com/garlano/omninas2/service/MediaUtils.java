/*
 * The returned token carries the wrapper context and the connection, so unbinding goes through the
 * same context that bound. A null token from a failed bind makes unbindFromService do nothing.
 */
package com.garlano.omninas2.service;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Starts MediaPlaybackService and binds a screen to it, so the music plays on after the screen
 * unbinds.
 */
public class MediaUtils {
	public static class ServiceToken {
		ContextWrapper mWrappedContext;
		ServiceConnection mConnection;

		ServiceToken(ContextWrapper context, ServiceConnection connection) {
			mWrappedContext = context;
			mConnection = connection;
		}
	}

	/**
	 * Returns null when the service could not be bound.
	 */
	public static ServiceToken bindToService(Activity activity, ServiceConnection connection) {
		ContextWrapper cw = new ContextWrapper(activity);
		Intent intent = new Intent(cw, MediaPlaybackService.class);
		// Starting the service before binding keeps it running after the last unbind, until it is
		// stopped.
		cw.startService(intent);
		if (cw.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			return new ServiceToken(cw, connection);
		}
		return null;
	}

	public static void unbindFromService(ServiceToken token) {
		if (token != null) {
			token.mWrappedContext.unbindService(token.mConnection);
		}
	}
}
