// Stand-in for Google Maps v1 (com.google.android.maps), whose map service and tiles this host
// cannot have. A view with a centre and a zoom level over a plain background (one colour for the
// map, another for satellite), which draws its overlays each time it draws.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM_LEVEL = 1;
	static final int MAX_ZOOM_LEVEL = 21;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoomLevel = MIN_ZOOM_LEVEL;
	private boolean mSatellite = false;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return mSatellite;
	}

	/**
	 * Ignored here; the library shows built-in zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	int setZoomLevel(int zoomLevel) {
		mZoomLevel = Math.max(MIN_ZOOM_LEVEL, Math.min(MAX_ZOOM_LEVEL, zoomLevel));
		invalidate();
		return mZoomLevel;
	}

	void setMapCenter(GeoPoint center) {
		mCenter = center;
		invalidate();
	}

	/**
	 * Never positions children, unlike the library's layout by MapView.LayoutParams.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? Color.rgb(46, 74, 52) : Color.rgb(236, 232, 220));
		long when = getDrawingTime();
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			// Only the shadow-false pass runs; the library also draws each overlay with shadow
			// true first.
			if (overlay.draw(canvas, this, false, when)) {
				invalidate();
			}
		}
	}
}
