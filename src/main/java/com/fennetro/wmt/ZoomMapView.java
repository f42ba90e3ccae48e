/*
 * Reports two events to a single MapInterface listener: a long press, which a GestureDetector fed
 * by onTouchEvent detects, and a change of zoom level, which is found after each draw by comparing
 * getZoomLevel with the level seen last. With no listener set, both events are dropped.
 */
package com.fennetro.wmt;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

/**
 * The map of the main layout. It tells its listener when the zoom level has changed, which it
 * notices when it draws, and where the map was long-pressed, in pixels of the view.
 */
public class ZoomMapView extends MapView {

	public interface MapInterface {
		void onZoomChange();
		void onLongClick(int x, int y);
	}

	private MapInterface mListener = null;
	/**
	 * Starting at -1 makes the first draw report a change, as long as getZoomLevel never returns
	 * -1.
	 */
	private int mLastZoomLevel = -1;
	private final GestureDetector mGestureDetector;

	public ZoomMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (mListener != null) {
					mListener.onLongClick((int) e.getX(), (int) e.getY());
				}
			}
		});
	}

	public void setOnZoomListener(MapInterface listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// MapView's own handling sees only the events the detector does not consume; since onDown
		// returns true, down events never reach it.
		return mGestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getZoomLevel() != mLastZoomLevel) {
			mLastZoomLevel = getZoomLevel();
			if (mListener != null) {
				mListener.onZoomChange();
			}
		}
	}
}
