/*
 * Drives an ImageView in MATRIX scale type through one Matrix plus mScale, the zoom relative to
 * the fitted image. Each touch event goes to a scale detector for pinches and a gesture detector
 * for double taps and scrolls. A double tap toggles between the fitted image and 2x, and a scroll
 * pans only while zoomed in. A change in the view size, or reaching scale 1 again, refits the
 * image and drops any pan. cleanup detaches the listeners and must be the last call.
 */
package it.gear.mobilereplica.widgets.photoviewer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Pinch zoom, double-tap zoom and panning for an ImageView, through its image matrix.
 * The image starts fitted to the view; zooming out stops there.
 */
public class PhotoViewerManager implements View.OnTouchListener, View.OnLayoutChangeListener {

	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	private ImageView mImageView;
	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	/**
	 * 1 means fitted; the matrix holds the fit scale times this value.
	 */
	private float mScale = 1f;

	public PhotoViewerManager(ImageView imageView) {
		mImageView = imageView;
		Context c = imageView.getContext();
		mScaleDetector = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is the change since the previous scale event, so zoom multiplies it
				// into mScale.
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// When zoomed in, the image goes back to fitted; otherwise it zooms to 2x around
				// the tap.
				if (mScale > 1f)
					fit();
				else
					zoom(DOUBLE_TAP_SCALE, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mScale > 1f) {
					// The distance is the previous position minus the current one, so negating it
					// makes the image follow the finger.
					mMatrix.postTranslate(-distanceX, -distanceY);
					mImageView.setImageMatrix(mMatrix);
				}
				return true;
			}
		});
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);
		fit();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// Consuming every event lets both detectors see whole gestures.
		return true;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Only a change of size refits; a view that merely moves keeps its zoom.
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
			fit();
	}

	/** Scales by factor around (x, y), keeping the scale between fitted and MAX_SCALE. */
	private void zoom(float factor, float x, float y) {
		// Clamps the new zoom to 1..MAX_SCALE: with mScale 3 and factor 2 the result is 4, not 6,
		// and the matrix is post-scaled by 4/3.
		float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
		// Reaching 1 refits instead of scaling, which also clears any pan.
		if (scale == 1f) {
			fit();
			return;
		}
		// Scales by the ratio, because the matrix already contains the old mScale.
		mMatrix.postScale(scale / mScale, scale / mScale, x, y);
		mScale = scale;
		mImageView.setImageMatrix(mMatrix);
	}

	/** Fits the whole image in the view, centred. */
	private void fit() {
		Drawable d = mImageView.getDrawable();
		// Before a drawable is set or the view is laid out, nothing changes; a later size change
		// calls fit again.
		if (d == null || mImageView.getWidth() == 0)
			return;
		// CENTER keeps the aspect ratio and centres the image in the view.
		mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, mImageView.getWidth(), mImageView.getHeight()), Matrix.ScaleToFit.CENTER);
		mScale = 1f;
		mImageView.setImageMatrix(mMatrix);
	}

	/** Detaches the touch handling and drops the view. */
	public void cleanup() {
		mImageView.setOnTouchListener(null);
		mImageView.removeOnLayoutChangeListener(this);
		mImageView = null;
	}
}
