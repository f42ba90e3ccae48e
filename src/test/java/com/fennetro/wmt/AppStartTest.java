package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the app's start and its startup dialog chain. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void freshStartShowsLicenceAndAcceptingStoresIt() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startApp();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.top_view).getVisibility());
		assertTrue(Preferences.contains(activity, R.string.pref_location_period_key));
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dia_license_title), shadowOf(licence).getTitle());

		licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(Preferences.getBooleanDV(activity, R.string.pref_license_accepted_key, false));
		assertFalse(licence.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void rejectingLicenceShutsDownAppAndService() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startApp();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.settle();
		assertTrue(activity.isFinishing());
		host.activityController.pause().stop().destroy();
		assertTrue(shadowOf(host.service).isStoppedBySelf());
	}
}
