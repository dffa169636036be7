/*
 * Shows the settings screen from preference_view and offers static helpers that read or write
 * single settings in the default shared preferences, each returning its default when the key has
 * never been set.
 */
package com.garlano.omninas2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class STPreference extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preference_view);
		
		
	}
	
	/**
	 * The slide show delay is stored as a string that defaults to "3", so callers parse it
	 * themselves.
	 */
	public static String getSlideShowSpeed(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString("SLIDE_SHOW_SPEED", "3");
	}
	
	public static void setSlideShowSpeed(Context context, String delay) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString("SLIDE_SHOW_SPEED", delay);
		editor.commit();
	}

	/**
	 * File override defaults to off when the setting was never saved.
	 */
	public static boolean getFileOverride(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean("FILE_OVERRIDE", false);
	}
	
	/**
	 * Automatic local NAS search is on by default, while opening media in an external app defaults
	 * to off.
	 */
	public static boolean getAutoSearchNas(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean("AUTO_SEARCH_LOCAL_NAS", true);
	}
	
	public static boolean getExtAppPlayMultimedia(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean("EXT_OPEN_MULTIMEDIA", false);
	}
}
