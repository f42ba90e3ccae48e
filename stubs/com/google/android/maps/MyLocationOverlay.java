// Stand-in for Google Maps v1 (com.google.android.maps): an overlay that can follow the device's
// position. This app switches that off and draws the position itself, so the switches do nothing
// here and nothing is drawn.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

public class MyLocationOverlay extends Overlay implements LocationListener {

	/**
	 * Both arguments are ignored here.
	 */
	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public void disableMyLocation() {
	}

	public void disableCompass() {
	}

	@Override
	public void onLocationChanged(Location location) {
	}
}
