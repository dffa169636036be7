/*
 * Keys under which intent extras are stored; the same string must be used to put and to get each
 * value.
 */
package com.garlano.omninas2;

public class Constants {

	// intent key name
	public static final String EXTRA_VIDEOS = "videos";
	public static final String EXTRA_VIDEO_INDEX = "videoIndex";
	public static final String EXTRA_FILENAME = "filename";
	public static final String EXTRA_SElECTED_PLAY_LIST = "selectedPlayList";
	public static final String EXTRA_SELECT_PLAY_LIST = "selectPlayList";
	
}
