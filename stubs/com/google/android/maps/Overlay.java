// Stand-in for Google Maps v1 (com.google.android.maps): something that MapView draws over the map.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	/**
	 * Called by MapView each time it draws. Returns true to ask for another draw at once.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		// Library also calls three-argument draw here.
		return false;
	}
}
