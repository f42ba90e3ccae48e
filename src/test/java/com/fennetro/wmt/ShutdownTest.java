/*
 * Clicks Shutdown in the menu, then expects the activity to be finishing. Once it is paused,
 * stopped and destroyed, the service must have stopped itself and no alarm may remain scheduled.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shutting down from the menu stops the activity, the service and its alarm. */
@RunWith(RobolectricTestRunner.class)
public class ShutdownTest {

	@Test
	public void shutdownFinishesTheAppAndStopsTheServiceAndItsAlarm() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		host.openMenu().findViewById(R.id.menu_shutdown).performClick();
		host.settle();
		assertTrue(activity.isFinishing());
		// The service and the alarm are checked only after the activity has been driven through
		// destroy().
		host.activityController.pause().stop().destroy();
		assertTrue(shadowOf(host.service).isStoppedBySelf());
		AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		assertNull(shadowOf(am).peekNextScheduledAlarm());
	}
}
