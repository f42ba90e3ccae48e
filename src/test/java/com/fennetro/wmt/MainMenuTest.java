/*
 * Opens the main menu with the Menu key or through AppHost.openMenu and checks that each choice
 * takes effect: the period width, the map view preference, starting the preferences screen, and
 * shutting down. No pro purchase is owned here, so the from-to item must be disabled.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;

import com.fennetro.wmt.locationData.CurrentPeriod;
import com.fennetro.wmt.locationData.Period;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main menu, from the big button or the Menu key. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Test
	public void menuKeyOpensTheMenuWhoseChoicesApply() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		// A key press needs both the down and up events, sent to the decor view as a real key
		// would be.
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		host.settle();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		// Disabled because this test owns no pro purchase.
		assertFalse(menu.findViewById(R.id.menu_period_width_from_to).isEnabled());

		menu.findViewById(R.id.menu_period_width_week).performClick();
		host.settle();
		assertEquals(Period.Width.WEEK, CurrentPeriod.getPeriodWidth());
		// Choosing an item closes the menu, so each later choice opens it again.
		assertFalse(menu.isShowing());

		menu = host.openMenu();
		menu.findViewById(R.id.menu_map_view_satellite).performClick();
		host.settle();
		// The satellite choice is stored as "s" in the map view preference.
		assertEquals("s", Preferences.getStringDI(activity, R.string.pref_map_view_key, R.string.pref_map_view_def));

		host.openMenu().findViewById(R.id.menu_preferences).performClick();
		host.settle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), started.getComponent().getClassName());

		host.openMenu().findViewById(R.id.menu_shutdown).performClick();
		host.settle();
		assertTrue(activity.isFinishing());
	}
}
