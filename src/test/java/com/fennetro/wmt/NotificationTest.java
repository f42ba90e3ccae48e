/*
 * Watches the status-bar notification that LocationTrackingService posts from its own thread. Its
 * text should go from "recording" to the time recorded today, switch to a warning with a red icon
 * when the GPS provider is disabled, and be removed when the service is destroyed.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/** The service's status-bar notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	/** The text of the app's notification, or null when there is none. */
	private static String text(NotificationManager nm) {
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// Only the first notification is read; nextText also checks that there is exactly one.
		return all.isEmpty() ? null : shadowOf(all.get(0)).getContentText().toString();
	}

	/**
	 * Lets the host's clock pass the notifying thread's 5 s pause and waits, up to 12 s of real
	 * time, for the notification to read the expected text; returns what it reads.
	 */
	private static String nextText(NotificationManager nm, String expected) throws Exception {
		// The host clock has to move past the thread's 5 s pause before that thread updates the
		// text.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		// Polls 120 times at 100 ms, which is the 12 s limit.
		for (int i = 0; i < 120 && !expected.equals(text(nm)); i++) {
			Thread.sleep(100);
		}
		// Updates replace the notification, so exactly one is ever posted.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		return text(nm);
	}

	@Test
	public void noticeShowsTheTimeRecordedTodayAndGoesWithTheService() throws Exception {
		AppHost host = new AppHost();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.createService();
		assertEquals("Recording your time...", nextText(nm, "Recording your time..."));
		host.recordTwoPlacesToday();
		// 00:40 is the sum of the two places recorded today, 30 and 10 minutes.
		assertEquals("Recorded 00:40 of your time today", nextText(nm, "Recorded 00:40 of your time today"));

		host.serviceController.destroy();
		// Destroying the service removes its notification.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void aDisabledProviderIsNoticedInRed() throws Exception {
		AppHost host = new AppHost();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.createService();
		LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Lets pending work run so the service can react to the disabled provider before the text
		// is checked.
		host.settle();
		String expected = host.app.getString(R.string.notification_enable_gps_localization);
		assertEquals(expected, nextText(nm, expected));
		assertEquals(R.drawable.ic_statusbar_red, shadowOf(nm).getAllNotifications().get(0).icon);
	}
}
