/*
 * Pairs a ScaleGestureDetector with a ScaleListener bound to one TouchImageView. The listener is
 * built first because the detector's constructor takes it.
 */
package com.garlano.omninas2.widget;

import android.content.Context;
import android.view.ScaleGestureDetector;

public class ScaleGestureProxy {
	private ScaleGestureDetector mDetector;
	private ScaleListener mListener;
	
	public ScaleGestureProxy(Context context, TouchImageView view){
		this.setListener(new ScaleListener(view));
		mDetector = new ScaleGestureDetector(context, getListener());
	}

	public ScaleGestureDetector getDetector() {
		return mDetector;
	}

	public ScaleListener getListener() {
		return mListener;
	}

	private void setListener(ScaleListener mListener) {
		this.mListener = mListener;
	}
	
	

}
