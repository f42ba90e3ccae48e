/*
 * Tests the chain of dialogs that the main activity shows on start, each test driven through an
 * AppHost. It covers the licence on a fresh install, the release notes followed by a due share
 * request after an update, and a first start that only schedules the share request. It also covers
 * the no-connectivity alert and its do-not-show-again box. Each test reads the outcome from the
 * stored preferences and the latest AlertDialog.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start and its startup dialog chain. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void freshStartShowsLicenceAndAcceptingStoresIt() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startApp();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.top_view).getVisibility());
		// A fresh start has already stored the location period, so the stored preferences exist
		// before the licence is answered.
		assertTrue(Preferences.contains(activity, R.string.pref_location_period_key));
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dia_license_title), shadowOf(licence).getTitle());

		host.press(licence, AlertDialog.BUTTON_POSITIVE);
		// host.press also settles, so the dialog's handler has run before these checks.
		assertTrue(Preferences.getBooleanDV(activity, R.string.pref_license_accepted_key, false));
		assertFalse(licence.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void rejectingLicenceShutsDownAppAndService() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startApp();
		host.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		host.activityController.pause().stop().destroy();
		// The service's stopSelf is checked only after the finishing activity has been paused,
		// stopped and destroyed through its controller.
		assertTrue(shadowOf(host.service).isStoppedBySelf());
	}

	@Test
	public void newVersionShowsReleaseNotesThenTheDueShareRequest() throws Exception {
		AppHost host = new AppHost();
		host.licenceAccepted();
		// A last-read version of 0.9 differs from the app's 1.0 checked below, and a share time
		// one millisecond in the past makes the share request due.
		Preferences.edit(host.app).putStringV(R.string.pref_last_rel_notes_read_key, "0.9")
				.putLongV(R.string.pref_next_share_request_key, System.currentTimeMillis() - 1).commit();
		Fennetro activity = host.startApp();
		AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dia_relNote_title), shadowOf(notes).getTitle());

		host.press(notes, AlertDialog.BUTTON_POSITIVE);
		// Reading the notes stores the current version, 1.0, and only then is the share request
		// shown.
		assertEquals("1.0", Preferences.getStringDV(activity, R.string.pref_last_rel_notes_read_key, null));
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dia_share_title), shadowOf(share).getTitle());

		host.press(share, AlertDialog.BUTTON_NEUTRAL); // later: asked again in 3 days
		long next = Preferences.getLongDV(activity, R.string.pref_next_share_request_key, 0);
		// For example, pressing Later at time t must store t + 259,200,000 ms (3 days), with one
		// minute of slack for the time the test takes.
		assertTrue(Math.abs(next - System.currentTimeMillis() - 3 * 24 * 3600 * 1000L) < 60000);
	}

	@Test
	public void firstStartSchedulesTheShareRequestWithoutAsking() throws Exception {
		AppHost host = new AppHost();
		host.licenceAccepted();
		host.startApp();
		// The -1 default would fail this check, so a first start must have stored a time in the
		// future.
		assertTrue(Preferences.getLongDV(host.app, R.string.pref_next_share_request_key, -1) > System.currentTimeMillis());
		// A null latest alert means no alert at all was shown, neither release notes nor the share
		// request.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noConnectivityAlertCanBeSilenced() throws Exception {
		AppHost host = new AppHost();
		host.licenceAccepted();
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow connectivity manager reports no connection at
		// all.
		shadowOf(cm).setActiveNetworkInfo(null);
		Fennetro activity = host.startApp();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dia_3g_alert_title), shadowOf(alert).getTitle());

		((CheckBox) alert.findViewById(R.id.do_not_show_again_cb)).setChecked(true);
		host.press(alert, AlertDialog.BUTTON_POSITIVE);
		assertFalse(Preferences.getBooleanDI(activity, R.string.pref_notifs_3g_alert_key, R.string.pref_notifs_3g_alert_def));
		assertFalse(activity.isFinishing());
	}
}
