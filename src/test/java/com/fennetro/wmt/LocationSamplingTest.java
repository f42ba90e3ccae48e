/*
 * Drives LocationTrackingService through its sampling alarm and location fixes, then checks the
 * points stored in the database. Time between two fixes is credited to a place and split into
 * hourly UTC buckets. Nearby fixes within one hour merge into one row, and a gap longer than three
 * sampling periods is dropped. When GPS is disabled, the sample goes to the network provider, or
 * with no provider at all to the last place. Cursor column 2 is read as the duration and column 3
 * as the time in.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;

import com.fennetro.wmt.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.TimeZone;

/** The sampling alarm, fixes and the time recorded in hourly UTC buckets. */
@RunWith(RobolectricTestRunner.class)
public class LocationSamplingTest {

	/**
	 * Builds a fixed UTC instant, so hour boundaries fall at known times whatever the host's time
	 * zone is.
	 */
	static long utc(int hour, int minute) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.set(2026, Calendar.DECEMBER, 14, hour, minute, 0);
		// Calendar.getInstance carries the current milliseconds, and the six-field set leaves them
		// in place, so they are cleared here.
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void alarmSamplesAFixAndRecordsTimeSplitAtTheHour() throws Exception {
		AppHost host = new AppHost();
		LocationTrackingService service = host.createService();
		AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		// The sampling alarm repeats every 15 minutes.
		assertEquals(15 * 60 * 1000L, alarm.interval);

		host.fireSamplingAlarm();
		host.fix(LocationManager.GPS_PROVIDER, 45.0, 9.0, utc(10, 50));
		assertEquals(utc(10, 50), service.getLastLoc().getTime());
		// A first fix only becomes the last location; with no earlier fix there is no interval to
		// record.
		assertEquals(0, service.mDbHelper.getTotalTime());

		host.fireSamplingAlarm();
		// The second fix comes 30 minutes later and about 1 m away; that time is split at 11:00
		// into 10 minutes starting 10:50 and 20 minutes starting 11:00.
		host.fix(LocationManager.GPS_PROVIDER, 45.00001, 9.0, utc(11, 20));
		Cursor c = service.mDbHelper.getEPDFPoints(0, Long.MAX_VALUE, DatabaseHelper.LoadOrder.TIME_IN, null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(utc(10, 50), c.getLong(3));
		assertEquals(10 * 60 * 1000L, c.getLong(2));
		c.moveToNext();
		assertEquals(utc(11, 0), c.getLong(3));
		assertEquals(20 * 60 * 1000L, c.getLong(2));
		c.close();
		assertEquals(utc(11, 20), service.getLastLoc().getTime());
	}

	private static int rows(LocationTrackingService service) {
		Cursor c = service.mDbHelper.getEPDFPoints(0, Long.MAX_VALUE, DatabaseHelper.LoadOrder.TIME_IN, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void nearbyFixesInOneHourClusterIntoOnePlaceAndFarOnesDoNot() throws Exception {
		AppHost host = new AppHost();
		LocationTrackingService service = host.createService();
		host.visit(45.0, 9.0, utc(10, 0));
		host.visit(45.00005, 9.0, utc(10, 10)); // 6 m away
		host.visit(45.0, 9.00005, utc(10, 20));
		// Three fixes 10 minutes apart and a few metres from each other make one row holding 20
		// minutes.
		assertEquals(1, rows(service));
		assertEquals(20 * 60 * 1000L, service.mDbHelper.getTotalTime());
		// At 45.1 the position is about 11 km away, so a second row appears; each 10-minute
		// interval adds to the total, giving 20 + 10 + 10 = 40 minutes.
		host.visit(45.1, 9.0, utc(10, 30));
		host.visit(45.1, 9.0, utc(10, 40));
		assertEquals(2, rows(service));
		assertEquals(40 * 60 * 1000L, service.mDbHelper.getTotalTime());
	}

	@Test
	public void aGapOfMoreThanThreePeriodsIsNotRecorded() throws Exception {
		AppHost host = new AppHost();
		LocationTrackingService service = host.createService();
		host.visit(45.0, 9.0, utc(10, 0));
		// 46 minutes is more than three 15-minute periods (45), so nothing is recorded, though the
		// last location still moves forward.
		host.visit(45.0, 9.0, utc(10, 46));
		assertEquals(0, rows(service));
		assertEquals(utc(10, 46), service.getLastLoc().getTime());
	}

	@Test
	public void aDisabledGpsHandsTheSampleToTheNetwork() throws Exception {
		AppHost host = new AppHost();
		LocationTrackingService service = host.createService();
		host.visit(45.0, 9.0, utc(10, 0));
		LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		host.fireSamplingAlarm();
		// With GPS disabled, the fix comes from the network provider, and its 15 minutes are
		// counted under the network statistics only.
		host.fix(LocationManager.NETWORK_PROVIDER, 45.0, 9.0, utc(10, 15));
		assertEquals(15 * 60 * 1000L, service.mDbHelper.getTotalTime());
		assertEquals(15 * 60 * 1000L, service.mLocationSamplingStats.network.time);
		assertEquals(0, service.mLocationSamplingStats.gps.time);
	}

	@Test
	public void withNoProviderTheTimeGoesToTheLastPlace() throws Exception {
		AppHost host = new AppHost();
		// Setting the provider preference to GPS alone means disabling GPS leaves no provider at
		// all.
		Preferences.edit(host.app).putStringV(R.string.pref_location_provider_key, "gps").commit();
		LocationTrackingService service = host.createService();
		// The service measures against the real clock here, so the fix is placed 10 minutes before
		// now, and the assertions allow 2 s of slack.
		long tenMinutesAgo = System.currentTimeMillis() - 10 * 60 * 1000L;
		host.visit(45.0, 9.0, tenMinutesAgo);
		LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		host.fireSamplingAlarm();
		assertEquals(10 * 60 * 1000L, service.mDbHelper.getTotalTime(), 2000);
		assertEquals(10 * 60 * 1000L, service.mLocationSamplingStats.lastLoc.time, 2000);
		assertEquals(45.0, service.getLastLoc().getLatitude(), 1e-6);
	}
}
