// Stand-in for Google Maps v1 (com.google.android.maps): the activity that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

/**
 * Lacks the library's isLocationDisplayed.
 */
public abstract class MapActivity extends Activity {
	/**
	 * Whether the activity shows a route; the map service wanted to know.
	 */
	protected abstract boolean isRouteDisplayed();
}
