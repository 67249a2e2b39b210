/*
 * Holds one Matrix as the image transform and mirrors its scale in zoom. Pinches and double taps
 * scale the matrix about a focus point, and scroll gestures translate it. Every change ends in
 * keepInside, which clamps or centres the image and installs the matrix. A setZoom call made
 * before the view has a size or a drawable is stored and replayed by onLayout. Taps are mapped
 * back through the inverted matrix to hit-test the clickable areas.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;

import java.util.ArrayList;

/**
 * An image that can be pinched, dragged and double-tapped between its minimum and maximum zoom.
 * A tap inside one of clickableBlocks (in image coordinates) clicks its view in clickableViews;
 * any other tap clicks this view. With touch disabled it is a plain image.
 */
public class TouchImageView extends ImageView {

	/**
	 * State is NONE between gestures, DRAG once a scroll starts without a pinch, and ZOOM from the
	 * start of a pinch; it returns to NONE on up or cancel.
	 */
	public enum State { NONE, DRAG, ZOOM, ANIMATE_ZOOM }

	public boolean touchDisabled = false;
	public ArrayList<ClickableAreaBlock> clickableBlocks = null;
	/**
	 * The lists run in parallel: a tap inside the block at index i clicks the view at index i, so
	 * clickableViews needs an entry for each index of clickableBlocks.
	 */
	public ArrayList<View> clickableViews = null;

	private final Matrix matrix = new Matrix();
	private State state = State.NONE;
	private float minZoom = 1f;
	private float maxZoom = 3f;
	private float zoom = 1f;
	/**
	 * A pendingZoom of 0 means no setZoom is waiting; a positive value is replayed by onLayout.
	 */
	private float pendingZoom = 0f, pendingFocusX, pendingFocusY;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public TouchImageView(Context context) {
		super(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				state = State.ZOOM;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Only confirmed single taps click, so the first tap of a double tap does not.
				return tap(e.getX(), e.getY());
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Goes to maxZoom, or back to minZoom when already at max. Passing target/zoom as
				// the factor leaves the clamping to zoomBy: at zoom 1.5 with max 3 the factor is 2
				// and the zoom lands on 3.
				zoomBy((zoom < maxZoom ? maxZoom : minZoom) / zoom, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// A pinch keeps ZOOM even while it also scrolls.
				if (state == State.NONE) {
					state = State.DRAG;
				}
				// The scroll distances are the previous position minus the current one, so
				// negating them makes the image follow the finger.
				matrix.postTranslate(-dx, -dy);
				keepInside();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				performLongClick();
			}
		});
		setScaleType(ScaleType.MATRIX);
	}

	public State getState() {
		return state;
	}

	public void setDisableTouch(boolean disabled) {
		touchDisabled = disabled;
	}

	public void setMaxZoom(float max) {
		maxZoom = max;
	}

	public void setMinZoom(float min) {
		minZoom = min;
	}

	/**
	 * Zooms to scale around the point given as fractions (0..1) of the image's width and height.
	 */
	public void setZoom(float scale, float focusX, float focusY) {
		// Without a size or a drawable, the view centre and the image size are unknown, so the
		// request waits for layout.
		if (getWidth() == 0 || getDrawable() == null) {
			pendingZoom = scale;
			pendingFocusX = focusX;
			pendingFocusY = focusY;
			return;
		}
		Drawable d = getDrawable();
		zoom = Math.max(minZoom, Math.min(maxZoom, scale));
		matrix.setScale(zoom, zoom);
		// Puts the focus point of the scaled image at the view centre. With a view 400 wide, an
		// image 400 wide, zoom 2 and focusX 0.25, the shift is 200 - 0.25*400*2 = 0, so image x
		// 100 (scaled to 200) sits at the centre.
		matrix.postTranslate(getWidth() / 2f - focusX * d.getIntrinsicWidth() * zoom,
				getHeight() / 2f - focusY * d.getIntrinsicHeight() * zoom);
		keepInside();
	}

	public void setZoom(float scale, float focusX, float focusY, ScaleType scaleType) {
		setScaleType(scaleType);
		setZoom(scale, focusX, focusY);
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		// the matrix does the scaling
		super.setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (pendingZoom > 0 && getDrawable() != null) {
			float scale = pendingZoom;
			// The field is cleared first because setZoom stores the request again if the view is
			// still not ready.
			pendingZoom = 0f;
			setZoom(scale, pendingFocusX, pendingFocusY);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchDisabled) {
			// With touch disabled, plain ImageView handling applies and no gesture moves the
			// matrix.
			return super.onTouchEvent(event);
		}
		// Both detectors see every event, and the scale detector goes first, so a pinch sets ZOOM
		// before any scroll callback reads the state.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			state = State.NONE;
		}
		return true;
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		// The factor is recomputed from the clamped target so zoom keeps matching the matrix
		// scale. At zoom 2.5 with max 3, a pinch factor of 1.5 gives a target of 3, and 1.2 is
		// applied.
		float target = Math.max(minZoom, Math.min(maxZoom, zoom * factor));
		factor = target / zoom;
		zoom = target;
		matrix.postScale(factor, factor, focusX, focusY);
		keepInside();
	}

	/** Keeps the image over the view, or centred where it is smaller than the view. */
	private void keepInside() {
		Drawable d = getDrawable();
		if (d != null) {
			float[] v = new float[9];
			matrix.getValues(v);
			float w = d.getIntrinsicWidth() * v[Matrix.MSCALE_X];
			float h = d.getIntrinsicHeight() * v[Matrix.MSCALE_Y];
			// If the image is wider than the view, its translation is clamped to [viewWidth - w,
			// 0] so no gap shows at an edge; if it is narrower, it is centred. For view 400 and w
			// 600, a translation of 50 becomes 0 and -300 becomes -200.
			float x = w <= getWidth() ? (getWidth() - w) / 2 : Math.min(0, Math.max(getWidth() - w, v[Matrix.MTRANS_X]));
			float y = h <= getHeight() ? (getHeight() - h) / 2 : Math.min(0, Math.max(getHeight() - h, v[Matrix.MTRANS_Y]));
			// Only the difference is added, so the scale entries stay as they are.
			matrix.postTranslate(x - v[Matrix.MTRANS_X], y - v[Matrix.MTRANS_Y]);
		}
		setImageMatrix(matrix);
	}

	private boolean tap(float x, float y) {
		if (clickableBlocks != null && clickableViews != null) {
			Matrix inverse = new Matrix();
			// The inverse maps the tap from view coordinates into drawable coordinates, where the
			// blocks are defined.
			matrix.invert(inverse);
			float[] point = {x, y};
			inverse.mapPoints(point);
			// The first block hit in list order wins. A block covers x up to but not including x +
			// width, and likewise for y.
			for (int i = 0; i < clickableBlocks.size(); i++) {
				ClickableAreaBlock block = clickableBlocks.get(i);
				if (point[0] >= block.x && point[0] < block.x + block.width
						&& point[1] >= block.y && point[1] < block.y + block.height) {
					return clickableViews.get(i).performClick();
				}
			}
		}
		// With no block hit, or no lists set, the tap is an ordinary click on this view.
		return performClick();
	}
}
