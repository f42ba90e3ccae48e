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

/** Job 3: the service's status-bar notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	/** Waits for the notifying thread's next round, 5 s later on the clock of the host. */
	private static String nextText(AppHost host, NotificationManager nm) throws Exception {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		Thread.sleep(5300);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		assertEquals(1, all.size());
		return shadowOf(all.get(0)).getContentText().toString();
	}

	@Test
	public void noticeShowsTheTimeRecordedTodayAndGoesWithTheService() throws Exception {
		AppHost host = new AppHost();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.createService();
		Thread.sleep(300);
		assertEquals("Recording your time...", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
		host.recordTwoPlacesToday();
		assertEquals("Recorded 00:40 of your time today", nextText(host, nm));

		host.serviceController.destroy();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void aDisabledProviderIsNoticedInRed() throws Exception {
		AppHost host = new AppHost();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.createService();
		LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		host.settle();
		assertEquals(host.app.getString(R.string.notification_enable_gps_localization), nextText(host, nm));
		assertEquals(R.drawable.ic_statusbar_red, shadowOf(nm).getAllNotifications().get(0).icon);
	}
}
