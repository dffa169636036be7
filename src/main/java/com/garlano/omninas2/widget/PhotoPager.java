/*
 * A ViewPager that yields to a zoomed TouchImageView page. While a child's scale exceeds 1 and its
 * horizontal translation lies inside the panning range, the pager stops intercepting touches so
 * the child can pan. Once an edge is reached, paging resumes. dispatchEvent routes the pager's own
 * touch events to the zoomed child until ACTION_UP.
 */
package com.garlano.omninas2.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class PhotoPager extends ViewPager{
	public static final String LOG_TAG = "ViewPager";
	public static final int BOUNDRY_NONE = 0;
	public static final int BOUNDRY_LEFT = 1;
	public static final int BOUNDRY_RIGHT = 2;
	private static final int SCALE_THRESHOLD = 1;
	
	private boolean mDispatchFlag = false;

	public PhotoPager(Context context) {
		super(context);
	}

	public PhotoPager(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	/**
	 * Casts every child to TouchImageView and returns the first one with scale above 1.
	 */
	public TouchImageView getScaleChild(){
		for(int i=0;i<getChildCount(); i++){
			TouchImageView view = (TouchImageView) getChildAt(i);
			if(view.getScale() > SCALE_THRESHOLD){
				return view;
			}
		}

		return null;
	}

	public int reachBoundry(){
		int where = BOUNDRY_NONE;
		TouchImageView view  = this.getScaleChild();
		if(null == view) return where;
		float[] values = new float[9];
		view.getSupportMatrix().getValues(values);

		Log.d(LOG_TAG, "Value: " + values[Matrix.MTRANS_X]);
		// With scale 2 and width 500 the bound is -499. A translation of -200 gives NONE, 0 or
		// more gives LEFT, and -600 gives RIGHT. Exactly -499 matches no branch and stays NONE.
		float rightBound = ((view.getScale() - 1.0f) * view.getWidth() * -1) + 1f;
		if(values[Matrix.MTRANS_X] > rightBound && values[Matrix.MTRANS_X] < 0f){
			where = BOUNDRY_NONE;
		}else if(values[Matrix.MTRANS_X] >= 0f){
			where = BOUNDRY_LEFT;
		}else if(values[Matrix.MTRANS_X] < rightBound){
			where = BOUNDRY_RIGHT;
		}

		return where;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean ret = super.onInterceptTouchEvent(event);

		TouchImageView view = getScaleChild();
		if(null != view){
			if( reachBoundry() == BOUNDRY_NONE){
				ret = false;
			}
		}

		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch ((event.getActionMasked() & event.getAction()) ){
			case MotionEvent.ACTION_UP:
				// Clearing the flag on ACTION_UP ends forwarding with the gesture.
				mDispatchFlag = false;
				break;
		}

		if(mDispatchFlag){
			Log.d(LOG_TAG, "dispatch: " + mDispatchFlag);
			TouchImageView view = getScaleChild();
			if(null != view){
				return view.onTouchEvent(event);
			}
		}

		return super.onTouchEvent(event);
	}

	public void dispatchEvent(boolean b) {
		this.mDispatchFlag = b;
	}
}
