// Stand-in for Google Maps v1 (com.google.android.maps): moves and zooms its MapView at once.
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		return mMapView.setZoomLevel(zoomLevel);
	}

	/**
	 * Moves the centre at once, where the library pans there with an animation.
	 */
	public void animateTo(GeoPoint point) {
		mMapView.setMapCenter(point);
	}

	public boolean zoomIn() {
		int before = mMapView.getZoomLevel();
		return setZoom(before + 1) != before;
	}

	public boolean zoomOut() {
		int before = mMapView.getZoomLevel();
		return setZoom(before - 1) != before;
	}

	/**
	 * Takes the closest zoom level at which the spans, in microdegrees around the current centre,
	 * fit in the view.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int width = mMapView.getWidth();
		int height = mMapView.getHeight();
		if (width <= 0 || height <= 0) {
			return;
		}
		double centerLat = mMapView.getMapCenter().getLatitudeE6() / 1E6;
		double lonSpan = Math.abs(lonSpanE6) / 1E6;
		double latSpan = Math.abs(latSpanE6) / 1E6;
		int zoom = MapView.MAX_ZOOM_LEVEL;
		while (zoom > MapView.MIN_ZOOM_LEVEL) {
			double w = 256 * Math.pow(2, zoom);
			double spanX = lonSpan / 360.0 * w;
			double spanY = Math.abs(Projection.worldY(Math.max(-85, centerLat - latSpan / 2), w)
					- Projection.worldY(Math.min(85, centerLat + latSpan / 2), w));
			if (spanX <= width && spanY <= height) {
				break;
			}
			zoom--;
		}
		setZoom(zoom);
	}
}
