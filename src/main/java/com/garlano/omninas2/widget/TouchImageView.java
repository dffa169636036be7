/*
 * Three matrices place the picture. The base fits the drawable into the view, the support holds
 * zoom and pan in view coordinates, and the display is base followed by support. Every change to
 * size, drawable or support is rebuilt through applyMatrix. Touch events feed the pinch and tap
 * detectors before one-finger drags pan the picture.
 */
package com.garlano.omninas2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.garlano.omninas2.ASImageView;

/**
 * One page of the image viewer. The picture is fitted to the view, then the support matrix zooms
 * it (pinch, through ScaleGestureProxy) and pans it while zoomed. Below scale 1 it springs back to
 * 1 when the fingers lift. A single tap asks the activity to toggle its panel. An animated GIF is
 * drawn from its Movie in place of the bitmap.
 */
public class TouchImageView extends ImageView {
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSupportMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mValues = new float[9];

	private ScaleGestureProxy mScaleGestureProxy;
	private GestureDetector mGestureDetector;
	private Handler mActivityHandler = null;
	private Movie mMovie = null;
	private long mMovieStart = 0;
	private float mScaleBackFrom = 1.0f;
	private float mLastX;
	private float mLastY;

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleGestureProxy = new ScaleGestureProxy(context, this);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mActivityHandler != null) {
					mActivityHandler.sendEmptyMessage(ASImageView.MSG_TOGGLE_PANEL);
				}
				return true;
			}
		});
	}

	public void setmActivityHandler(Handler handler) {
		mActivityHandler = handler;
	}

	public Matrix getSupportMatrix() {
		return mSupportMatrix;
	}

	public float getScale() {
		// Reads only the support matrix, so 1 means the fitted size whatever the bitmap's own
		// scale.
		mSupportMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	public void setScaleBackFrom(float scale) {
		mScaleBackFrom = scale;
	}

	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}

	public void zoomTo(float scale, float centerX, float centerY) {
		// The factor is relative to the current scale: going from 1.5 to 3 gives 2, applied about
		// the centre point.
		float delta = scale / getScale();
		mSupportMatrix.postScale(delta, delta, centerX, centerY);
		// Below 1 the pan clamp's lower bound turns positive and would shove the picture aside, so
		// a shrunk picture is left centred on the zoom point.
		if (scale >= 1.0f) {
			panBy(0, 0);
		}
		applyMatrix();
	}

	/**
	 * Moves the zoomed picture, kept so that no edge comes inside the view.
	 */
	private void panBy(float dx, float dy) {
		mSupportMatrix.getValues(mValues);
		float scale = mValues[Matrix.MSCALE_X];
		// Translation is kept between -(scale-1)·width and 0. At width 400 and scale 2, a current
		// -100 dragged by -500 becomes -400.
		float x = Math.max(-(scale - 1) * getWidth(), Math.min(0, mValues[Matrix.MTRANS_X] + dx));
		float y = Math.max(-(scale - 1) * getHeight(), Math.min(0, mValues[Matrix.MTRANS_Y] + dy));
		mSupportMatrix.postTranslate(x - mValues[Matrix.MTRANS_X], y - mValues[Matrix.MTRANS_Y]);
	}

	private void applyMatrix() {
		Drawable drawable = getDrawable();
		// The base is reset on every call and stays identity until both the drawable and the view
		// have a size, which is why size and drawable changes call this.
		mBaseMatrix.reset();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && getWidth() > 0) {
			mBaseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSupportMatrix);
		setImageMatrix(mDisplayMatrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		applyMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleGestureProxy.getDetector().onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning needs a single finger, no pinch in progress and a picture larger than
			// fitted.
			if (event.getPointerCount() == 1 && !mScaleGestureProxy.getDetector().isInProgress() && getScale() > 1.0f) {
				panBy(event.getX() - mLastX, event.getY() - mLastY);
				applyMatrix();
			}
			// The last point moves on every move event, so a move that did not pan cannot make a
			// later pan jump.
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// A value below 1 set through setScaleBackFrom springs the picture back to fitted size
			// once, when the finger lifts.
			if (mScaleBackFrom < 1.0f) {
				mScaleBackFrom = 1.0f;
				zoomTo(1.0f);
				setEnabled(true);
			}
			break;
		}
		return true;
	}

	public void setMovie(Movie movie) {
		mMovie = movie;
		mMovieStart = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie == null) {
			super.onDraw(canvas);
			return;
		}
		long now = SystemClock.uptimeMillis();
		// A start time of 0 marks an unstarted movie, so timing begins at the first draw after
		// setMovie.
		if (mMovieStart == 0) {
			mMovieStart = now;
		}
		int duration = mMovie.duration();
		// Elapsed time wraps so the movie loops: with duration 1000 and 2350 ms elapsed, it shows
		// frame 350. A movie of duration 0 stays on its first frame.
		mMovie.setTime(duration > 0 ? (int) ((now - mMovieStart) % duration) : 0);
		canvas.save();
		// Zoom and pan apply to the movie as they do to the bitmap.
		canvas.concat(mSupportMatrix);
		// Fits the movie into the view: a 400×400 movie in an 800×600 view gets min(2, 1.5) = 1.5
		// and is drawn at (66.7, 0), so it is centred. Math.max keeps a zero size from dividing by
		// zero.
		float scale = Math.min((float) getWidth() / Math.max(1, mMovie.width()), (float) getHeight() / Math.max(1, mMovie.height()));
		canvas.scale(scale, scale);
		mMovie.draw(canvas, (getWidth() / scale - mMovie.width()) / 2, (getHeight() / scale - mMovie.height()) / 2);
		canvas.restore();
		// Asks for the next frame at once, so the view keeps redrawing while a movie is set.
		invalidate();
	}

	/**
	 * Frees the scale listener, the handler and the movie; the view takes no more gestures after.
	 */
	public void release() {
		mScaleGestureProxy.getListener().releaseImageView();
		mActivityHandler = null;
		mMovie = null;
	}
}
