/*
 * Turns pinch gestures into zoom on a TouchImageView around the gesture's focus point.
 */
package com.garlano.omninas2.widget;

import android.view.ScaleGestureDetector;

public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
	private TouchImageView mImageView;
	private boolean mScaling = false;
	
	public ScaleListener(TouchImageView tiv){
		this.mImageView = tiv;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// While the scaling flag is set, events are consumed without zooming.
		if(isScaling()) return true;
		
		float scaleFactor = mImageView.getScale() *
				detector.getScaleFactor();
		// For example, scale 4 times factor 1.5 gives 6, which is clamped to 5.
		scaleFactor = Math.max(0.1f,Math.min(scaleFactor, 5.0f));
		mImageView.zoomTo(scaleFactor, detector.getFocusX(), detector.getFocusY());
		// Below 1 the view records this scale as the level to restore from.
		if(scaleFactor<1.0f){
			mImageView.setScaleBackFrom(scaleFactor);
		}
		// The view is enabled only at exactly scale 1.
		if (mImageView.getScale()==1.0f) {
			mImageView.setEnabled(true);
		}
		else {
			mImageView.setEnabled(false);
		}
		return true;
	}

	public boolean isScaling() {
		return mScaling;
	}

	public void setScaling(boolean mScaling) {
		this.mScaling = mScaling;
	}
	
	public void releaseImageView(){
		this.mImageView = null;
	}
}
