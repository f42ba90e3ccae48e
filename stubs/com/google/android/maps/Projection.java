// Stand-in for Google Maps v1 (com.google.android.maps): converts between coordinates and the
// view's pixels with the Web Mercator formulas, from the map's centre, zoom level and size.
package com.google.android.maps;

import android.graphics.Point;

/**
 * A concrete class here, where the library declares Projection as an interface.
 */
public class Projection {
	/** Equatorial radius of the earth in metres, as Web Mercator uses it. */
	private static final double EARTH_RADIUS_M = 6378137.0;
	private static final int TILE_SIZE = 256;

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	/** Width of the whole world in pixels at the current zoom level. */
	private double worldSize() {
		return TILE_SIZE * Math.pow(2, mMapView.getZoomLevel());
	}

	static double worldX(double lonDeg, double worldSize) {
		return (lonDeg + 180.0) / 360.0 * worldSize;
	}

	static double worldY(double latDeg, double worldSize) {
		double sin = Math.sin(Math.toRadians(latDeg));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double w = worldSize();
		GeoPoint c = mMapView.getMapCenter();
		double x = worldX(in.getLongitudeE6() / 1E6, w) - worldX(c.getLongitudeE6() / 1E6, w);
		double y = worldY(in.getLatitudeE6() / 1E6, w) - worldY(c.getLatitudeE6() / 1E6, w);
		out.set((int) Math.round(x + mMapView.getWidth() / 2.0), (int) Math.round(y + mMapView.getHeight() / 2.0));
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double w = worldSize();
		GeoPoint c = mMapView.getMapCenter();
		double wx = worldX(c.getLongitudeE6() / 1E6, w) + x - mMapView.getWidth() / 2.0;
		double wy = worldY(c.getLatitudeE6() / 1E6, w) + y - mMapView.getHeight() / 2.0;
		double lon = wx / w * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / w))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	/** Pixels that the given metres span at the equator. */
	public float metersToEquatorPixels(float meters) {
		return (float) (meters / (2 * Math.PI * EARTH_RADIUS_M) * worldSize());
	}
}
