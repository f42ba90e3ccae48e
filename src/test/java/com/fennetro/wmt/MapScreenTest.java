/*
 * Draws the map into a RecordingCanvas and checks the circles for the day's places and their
 * labels, the scale label driven by the size bar, and the metric and map-view toggles. Screen
 * positions come from the map's projection, so they match the circles' centres exactly.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The places of the day drawn as circles on the map, the size bar and the map toggles. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	/**
	 * Each recorded circle is read as x, y, radius; several circles can share a centre, so the
	 * largest one drawn exactly at that pixel is returned, or null if there is none.
	 */
	private static float[] circleAt(RecordingCanvas canvas, Point p) {
		float[] largest = null;
		for (float[] c : canvas.circles) {
			if (c[0] == p.x && c[1] == p.y && (largest == null || c[2] > largest[2])) {
				largest = c;
			}
		}
		return largest;
	}

	@Test
	public void ballsAreDrawnAtTheirPlacesSizedByShareWithLabels() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		ZoomMapView map = (ZoomMapView) activity.findViewById(R.id.main_map);
		RecordingCanvas canvas = RecordingCanvas.drawn(map);

		float[] home = circleAt(canvas, map.getProjection().toPixels(new GeoPoint(45000000, 9000000), null));
		float[] work = circleAt(canvas, map.getProjection().toPixels(new GeoPoint(45010000, 9010000), null));
		assertTrue(home != null && work != null);
		// Areas follow the shares of time, 3 to 1, on top of the minimum radius.
		float min = activity.mMapLocationOverlay.mSizeOfMinRadius_pix;
		// Shares of 75 % and 25 % give a ratio of 3, so the radii above the minimum should be in a
		// ratio of about √3.
		assertEquals(3.0, Math.pow((home[2] - min) / (work[2] - min), 2), 0.2);
		assertTrue(canvas.texts.contains("75%"));
		// 30 minutes at home and 10 at work, 75 % and 25 % of the 40 recorded minutes.
		assertTrue(canvas.texts.contains("00h30\u2032"));
		assertTrue(canvas.texts.contains("25%"));
		assertTrue(canvas.texts.contains("00h10\u2032"));
	}

	@Test
	public void sizeBarSetsTheScaleLabelAndMetricsToggleChangesUnits() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		TextView scale = (TextView) activity.findViewById(R.id.map_scale_desc);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.size_bar_slider);

		// At the bar's maximum the scale is in kilometres; at a setting of 30 it drops to metres.
		bar.setProgress(bar.getMax());
		host.drawScreen();
		String full = scale.getText().toString();
		bar.setProgress(30);
		host.drawScreen();
		String smaller = scale.getText().toString();
		assertTrue(full.startsWith("time in ") && full.endsWith(" km"));
		assertTrue(smaller.endsWith(" m"));
		assertFalse(full.equals(smaller));

		// Switching the units turns the scale into feet.
		activity.rotateMetric_onClick(null);
		host.drawScreen();
		assertTrue(scale.getText().toString().endsWith(" ft"));
	}

	@Test
	public void mapViewToggleSwitchesToSatellite() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		ZoomMapView map = (ZoomMapView) activity.findViewById(R.id.main_map);
		// The map starts in map view; the toggle switches to satellite and stores "s".
		assertFalse(map.isSatellite());
		activity.rotateMapView_onClick(null);
		host.drawScreen();
		assertTrue(map.isSatellite());
		assertEquals("s", Preferences.getStringDI(activity, R.string.pref_map_view_key, R.string.pref_map_view_def));
	}
}
