/*
 * Checks how LocationData groups recorded places and splits the period's time among the groups.
 * Each test adds places through getClustLocBase().addNew, or straight into a ClustLocationData,
 * and then calls setClustMeters, which regroups the places at that radius. It reads the result
 * back through getClustLocSize and getClustLoc, then checks the rounded shares with getTimePPC and
 * the isPalla flag.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennetro.wmt.locationData.ClustLocationData;
import com.fennetro.wmt.locationData.LocationData;
import com.fennetro.wmt.locationData.LocationWithDuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Places grouped by the bar's distance, their shares of time and which of them are balls. */
@RunWith(RobolectricTestRunner.class)
public class ClusteringTest {
	/**
	 * Times and durations in these tests are in milliseconds.
	 */
	private static final long MINUTE = 60 * 1000L;

	@Test
	public void theDistanceDecidesWhichPlacesMergeAndMergedPlacesSitAtTheTimeWeightedMean() {
		LocationData data = new LocationData();
		data.getClustLocBase().addNew(new LocationWithDuration(45.0, 9.0, 0, 60 * MINUTE));
		data.getClustLocBase().addNew(new LocationWithDuration(45.003, 9.0, 60 * MINUTE, 30 * MINUTE)); // 333 m north
		// A 10 m radius is asked for, but the next line expects 25, so a radius below 25 m is
		// raised to 25; at 25 m the 333 m gap keeps the two places apart.
		data.setClustMeters(10);
		assertEquals(25f, data.getClustMeters(), 0f);
		assertEquals(2, data.getClustLocSize());
		// Index 0 is the 60-minute place, as these tests expect the clusters to be listed longest
		// stay first.
		assertEquals(60 * MINUTE, data.getClustLoc(0).getDuration());

		// At 500 m the 333 m gap falls inside the radius, so the two places merge into one.
		data.setClustMeters(500);
		assertEquals(1, data.getClustLocSize());
		LocationWithDuration merged = data.getClustLoc(0);
		assertEquals(90 * MINUTE, merged.getDuration());
		// The latitude is the mean weighted by time: (45.0 × 60 + 45.003 × 30) / 90 = 45.001.
		assertEquals(45.001, merged.getLatitude(), 1e-9);
		// The merged place runs from the earliest time in (0) to the latest time out (60 + 30 = 90
		// minutes).
		assertEquals(90 * MINUTE, merged.getTimeOut());
	}

	@Test
	public void inTimeOrderOnlyTheSameHourMergesAndPlacesWithoutDurationKeepTheirPosition() {
		// All three visits are at the same spot, at 02:00, 02:20 and 14:00 today, for 10 minutes
		// each; in this mode only the two inside the same hour merge, which leaves 2 entries.
		ClustLocationData visits = new ClustLocationData(null);
		for (int minute : new int[] { 2 * 60, 2 * 60 + 20, 14 * 60 }) {
			visits.add(new LocationWithDuration(45.0, 9.0, AppHost.today(minute), 10 * MINUTE),
					ClustLocationData.AddType.ADD_USING_CLUSTERING_ONLY_IF_NEAR_IN_TIME);
		}
		assertEquals(2, visits.size());
		assertEquals(AppHost.today(14 * 60), visits.get(1).getTimeIn());

		LocationData data = new LocationData();
		// Both places have zero duration and lie about 11 m apart, so at 25 m they merge even
		// though there is no time to weight them by.
		data.getClustLocBase().addNew(new LocationWithDuration(45.0, 9.0, 0, 0));
		data.getClustLocBase().addNew(new LocationWithDuration(45.0001, 9.0, 0, 0));
		data.setClustMeters(25);
		assertEquals(1, data.getClustLocSize());
		// With no time to weight by, the merged place keeps the first place's latitude instead of
		// moving to a midpoint.
		assertEquals(45.0, data.getClustLoc(0).getLatitude(), 0);
	}

	@Test
	public void sharesRoundToPercentAndShortOrTinyPlacesAreNotBalls() {
		LocationData data = new LocationData();
		data.getClustLocBase().addNew(new LocationWithDuration(45.0, 9.0, 0, 1000 * MINUTE));
		data.getClustLocBase().addNew(new LocationWithDuration(46.0, 9.0, 0, 9 * MINUTE));
		data.getClustLocBase().addNew(new LocationWithDuration(47.0, 9.0, 0, 11 * MINUTE));
		data.setClustMeters(25);
		// The list order is 1000, 11, then 9 minutes, so index 1 is the 11-minute place at 47.0
		// and index 2 is the 9-minute place at 46.0.
		assertEquals(3, data.getClustLocSize());
		LocationWithDuration big = data.getClustLoc(0);
		LocationWithDuration shortStay = data.getClustLoc(2);
		LocationWithDuration small = data.getClustLoc(1);
		// The total is 1020 minutes: 1000/1020 is 98.04 % and rounds to 98, while 11/1020 is 1.08
		// % and rounds to 1.
		assertEquals(98, data.getTimePPC(big));
		assertEquals(1, data.getTimePPC(small));
		assertTrue(data.isPalla(big));
		assertTrue(data.isPalla(small));
		// The 11-minute place counts even at a 1 % share, but the 9-minute stay does not.
		assertFalse(data.isPalla(shortStay));
	}
}
