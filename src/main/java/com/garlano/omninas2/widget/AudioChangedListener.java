/*
 * Supplies an audio-focus listener whose callback ignores every focus change, reachable only
 * through its getter.
 */
package com.garlano.omninas2.widget;

import android.media.AudioManager;

public class AudioChangedListener {
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};
	
	public AudioManager.OnAudioFocusChangeListener getAudioFocusListener(){
		return mAudioFocusListener;
	}

}
