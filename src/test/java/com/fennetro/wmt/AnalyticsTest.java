/*
 * Checks that pressing zoom-in and opening the in/out list send a ui_action event and a resources
 * timing for the list. The checks run against the messages that Robolectric's ShadowLog captured
 * under the tag EasyTracker.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** UI events and timings go to the analytics tracker. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	/**
	 * A hit is any captured message that starts with "send " and contains the fragment anywhere,
	 * so a fragment must match the logged text exactly, including the ", " between parameters.
	 */
	private static boolean sent(String part) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
			if (item.msg.startsWith("send ") && item.msg.contains(part)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void uiEventsAndListTimingsAreSent() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		activity.zoomIn_onClick(null);
		assertTrue(sent("&t=event, &ec=ui_action, &ea=main, &el=main_zoom_in"));
		// The list button is pressed twice with a settle in between, and the timing is asserted
		// only after the second press.
		activity.listInOuts_onClick(null);
		host.settle();
		activity.listInOuts_onClick(null);
		assertTrue(sent("&el=main_inouts"));
		assertTrue(sent("&t=timing, &utc=resources"));
		assertTrue(sent("&utv=INOUT_LIST"));
	}
}
