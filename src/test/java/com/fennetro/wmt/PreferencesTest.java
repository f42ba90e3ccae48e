/*
 * Opens the preferences activity over a running app and works its preferences through their
 * listeners rather than by clicks. It then checks summaries, enabled states, stored values, the
 * service's alarm and what the main activity is asked to start. Each listener's boolean result is
 * asserted: it tells whether the change may be stored.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The preferences screen and the actions it hands back to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * findPreference() takes the key text, so the resource id is turned into its string first.
	 */
	private static Preference find(Preferences prefs, int key) {
		return prefs.findPreference(prefs.getString(key));
	}

	@Test
	public void summariesShowCurrentValuesAndAPeriodChangeRestartsSampling() throws Exception {
		AppHost host = new AppHost();
		host.startAfterADay();
		ActivityController<Preferences> controller = host.openPreferences();
		Preferences prefs = controller.get();
		assertEquals("Current: GPS, then wireless networks, every 15 minutes", find(prefs, R.string.pref_location_cat_key).getSummary());
		assertEquals("Current: Metric (m, km)", find(prefs, R.string.pref_metrics_key).getSummary());
		// On a fresh app, both SQL export and changing the PIN start disabled.
		assertFalse(find(prefs, R.string.pref_db_export_sql_key).isEnabled());
		assertFalse(find(prefs, R.string.pref_pin_change_key).isEnabled());

		ListPreference period = (ListPreference) find(prefs, R.string.pref_location_period_key);
		// Calling the listener directly stores nothing, so setValue() follows. True means the new
		// value is accepted.
		assertTrue(period.getOnPreferenceChangeListener().onPreferenceChange(period, "5"));
		period.setValue("5");
		host.settle();
		assertEquals("Current: GPS, then wireless networks, every 5 minutes", find(prefs, R.string.pref_location_cat_key).getSummary());
		AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		// The value is in minutes: 5 becomes a repeat interval of 5 * 60 * 1000 ms on the
		// scheduled alarm, and the summary shows it too.
		assertEquals(5 * 60 * 1000L, shadowOf(am).peekNextScheduledAlarm().interval);
	}

	@Test
	public void enablingThePinAsksItTwiceAndRateOpensTheMarket() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		ActivityController<Preferences> controller = host.openPreferences();
		Preferences prefs = controller.get();
		CheckBoxPreference pin = (CheckBoxPreference) find(prefs, R.string.pref_pin_enabled_key);
		// False refuses the checkbox change itself. The PIN is switched on only once the dialog
		// confirms it.
		assertFalse(pin.getOnPreferenceChangeListener().onPreferenceChange(pin, true));
		host.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.enter_pin_text)).setText("1234");
		EditText again = (EditText) dialog.findViewById(R.id.enter_pin2_text);
		again.setText("4321");
		again.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Mismatched entries leave the preference off.
		assertEquals("PINs do not match!", ShadowToast.getTextOfLatestToast());
		assertFalse(Preferences.getBooleanDV(prefs, R.string.pref_pin_enabled_key, false));
		again.setText("1234");
		again.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Matching entries switch it on and store the PIN's Sha1sum text, not the digits, and the
		// change-PIN entry becomes enabled.
		assertTrue(Preferences.getBooleanDV(prefs, R.string.pref_pin_enabled_key, false));
		assertEquals(com.fennetro.wmt.util.Sha1sum.toString("1234"), Preferences.getStringDV(prefs, R.string.pref_pin_key, null));
		assertTrue(find(prefs, R.string.pref_pin_change_key).isEnabled());

		Preference rate = find(prefs, R.string.pref_gplay_review_key);
		rate.getOnPreferenceClickListener().onPreferenceClick(rate);
		// The market intent is looked for on the main activity only after returning from the
		// preferences.
		host.returnFrom(controller);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.fennetro.wmt", market.getDataString());
	}
}
