/*
 * Presses the map buttons on the day recorded by AppHost.startAfterADay and checks the zoom level
 * and the map centre. The places are at 45.0, 9.0 and 45.01, 9.01, which fixes the expected
 * centres.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Zoom buttons, centring on the position and on all the points. */
@RunWith(RobolectricTestRunner.class)
public class MapControlsTest {

	@Test
	public void zoomAndCentringButtonsMoveTheMap() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		ZoomMapView map = (ZoomMapView) activity.findViewById(R.id.main_map);
		int zoom = map.getZoomLevel();
		activity.zoomIn_onClick(null);
		assertEquals(zoom + 1, map.getZoomLevel());
		activity.zoomOut_onClick(null);
		// One zoom in followed by two zoom outs is a net step of one level out.
		activity.zoomOut_onClick(null);
		assertEquals(zoom - 1, map.getZoomLevel());

		activity.centerToPosition_onClick(null);
		// Centring on the position uses the last fix, 45.01, 9.01, at zoom 15.
		assertEquals(45010000, map.getMapCenter().getLatitudeE6(), 10);
		assertEquals(9010000, map.getMapCenter().getLongitudeE6(), 10);
		assertEquals(15, map.getZoomLevel());

		activity.centerAllPoints_onClick(null);
		host.settle();
		GeoPoint center = map.getMapCenter();
		// Centring on all points uses the middle of their bounding box: (45.0 + 45.01) / 2 =
		// 45.005 and (9.0 + 9.01) / 2 = 9.005.
		assertEquals(45005000, center.getLatitudeE6(), 10);
		assertEquals(9005000, center.getLongitudeE6(), 10);
		// Showing both points needs a zoom level at or below 14.
		assertTrue(map.getZoomLevel() <= 14);
	}
}
