/*
 * Tests BarInterpolator against a 320 by 480 ZoomMapView centred at latitude 45, longitude 9, at
 * zooms 12, 13 and 14; GeoPoint takes microdegrees, so 45000000 is 45 degrees. getPosition must
 * invert getMeters to within half a step along the bar. The metres must rise from 25 at position 0
 * to about the map width at 100.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The size bar's mapping between positions and clustering metres, at three widths of map. */
@RunWith(RobolectricTestRunner.class)
public class BarInterpolatorTest {

	/**
	 * A new map is built for each zoom, while the same bar is reused with its maximum reset to
	 * 100.
	 */
	private static BarInterpolator interpolatorAtZoom(int zoom, SeekBar bar) {
		ZoomMapView map = new ZoomMapView(RuntimeEnvironment.getApplication(), null);
		map.layout(0, 0, 320, 480);
		map.getController().animateTo(new GeoPoint(45000000, 9000000));
		map.getController().setZoom(zoom);
		bar.setMax(100);
		return new BarInterpolator(bar, map);
	}

	@Test
	public void positionOfTheMetresOfAPositionIsThatPosition() {
		SeekBar bar = new SeekBar(RuntimeEnvironment.getApplication());
		// About 2.2 km, 4.3 km and 8.7 km of map width: each of getMeters' three curves.
		for (int zoom : new int[] {14, 13, 12}) {
			BarInterpolator bi = interpolatorAtZoom(zoom, bar);
			// Positions start at 15, so the lowest part of the bar is left out of the round-trip
			// check.
			for (int progress = 15; progress <= 100; progress += 5) {
				bar.setProgress(progress);
				float meters = bi.getMeters();
				assertEquals("zoom " + zoom + " at " + progress, progress, bi.getPosition(meters), 0.5f);
			}
		}
	}

	@Test
	public void metresGrowWithTheBarFromTheMinimumToTheMapWidth() {
		SeekBar bar = new SeekBar(RuntimeEnvironment.getApplication());
		BarInterpolator bi = interpolatorAtZoom(12, bar);
		bar.setProgress(0);
		assertEquals(25f, bi.getMeters(), 0f);
		assertTrue(bi.isSimulating());
		float last = 0;
		for (int progress = 10; progress <= 100; progress += 10) {
			bar.setProgress(progress);
			assertTrue(bi.getMeters() >= last);
			last = bi.getMeters();
		}
		// At zoom 12 the full bar must give 8660 m within 100, about the 8.7 km map width noted
		// above.
		assertEquals(8660, last, 100);
	}
}
