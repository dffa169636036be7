/*
 * Asks the connectivity service for the active network; no network at all, or one that exists but
 * is not connected, gives false.
 */
package com.garlano.omninas2.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtilities {
	/**
	 * True when the device has a connected network.
	 */
	public static boolean checkNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
