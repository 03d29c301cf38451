/*
 * ImageView zoomed by a two-finger pinch, kept between 1 and maxZoom; with the default maxZoom of
 * 1 it cannot zoom. Touches with more than one pointer are consumed, and all others reach normal
 * ImageView handling, so clicks still work.
 */
package com.welbefen.jtt.ui.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可以用两指缩放（最大到 setMaxZoom 倍）的图片，单击仍然交给点击监听
 */
public class MatrixImageView extends ImageView {
	private float maxZoom = 1f;
	private float zoom = 1f;
	private Matrix mMatrix = new Matrix();
	private ScaleGestureDetector mScaleDetector;

	public MatrixImageView(Context context) {
		super(context);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Copies the displayed matrix before switching type, so the first pinch starts
				// from the current fit.
				if (getScaleType() != ScaleType.MATRIX) {
					mMatrix.set(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
				}
				// zoom is the total scale so far, and the matrix gets only the step: at zoom 2,
				// maxZoom 3 and a factor of 2 the target is 3, so it scales by 1.5.
				float target = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
				float factor = target / zoom;
				zoom = target;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(mMatrix);
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (mScaleDetector.isInProgress() || event.getPointerCount() > 1) {
			return true;
		}
		return super.onTouchEvent(event);
	}
}
