/*
 * Exercises the from-to period dialog, which is opened from the main menu and needs the pro
 * purchase. The period accepted in the dialog becomes the CurrentPeriod and is also stored as
 * history in the shared preferences under pref_from_to_history_0. Opened again, the dialog lists
 * that history, where "clear selection" and "clear all" each ask for confirmation in a second
 * dialog before they empty the stored entry.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.fennetro.wmt.billing.util.IabHelper;
import com.fennetro.wmt.locationData.CurrentPeriod;
import com.fennetro.wmt.locationData.Period;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The from-to period and its history, a pro feature. */
@RunWith(RobolectricTestRunner.class)
public class FromToTest {

	@After
	public void ownNothing() {
		// Called with no SKU, this leaves nothing owned, so a later test does not start with pro.
		IabHelper.ownForTest();
	}

	/**
	 * Opens the menu, clicks the from-to item, and lets pending work run so that the dialog is the
	 * latest one shown.
	 */
	private static AlertDialog openFromTo(AppHost host) {
		host.openMenu().findViewById(R.id.menu_period_width_from_to).performClick();
		host.settle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The checked entries of the history list. */
	private static int checked(AlertDialog dialog) {
		LinearLayout list = (LinearLayout) dialog.findViewById(R.id.enter_from_to_history_list);
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			CheckBox cb = (CheckBox) list.getChildAt(i).findViewById(R.id.menu_from_to_history_entry_cb);
			// History rows without a checkbox are skipped instead of being counted.
			n += cb != null && cb.isChecked() ? 1 : 0;
		}
		return n;
	}

	@Test
	public void chosenPeriodAppliesAndIsKeptInTheHistory() throws Exception {
		// Pro must be owned before the activity starts; MainMenuTest shows the from-to item
		// disabled without it.
		IabHelper.ownForTest(Fennetro.SKU_PRO);
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		AlertDialog dialog = openFromTo(host);
		Calendar from = Calendar.getInstance();
		// Only the start date is changed, to two days ago; the end is left at its default.
		from.add(Calendar.DAY_OF_YEAR, -2);
		((DatePicker) dialog.findViewById(R.id.enter_from_to_from_date_picker)).updateDate(
				from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
		host.press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Period.Width.FROM_TO, CurrentPeriod.getPeriodWidth());
		// The start is midnight two days back, and the end is the next midnight, which closes
		// today as a whole day.
		assertEquals(AppHost.today(-2 * 24 * 60), CurrentPeriod.getPeriod().getStart().getTimeInMillis());
		assertEquals(AppHost.today(24 * 60), CurrentPeriod.getPeriod().getEnd().getTimeInMillis());

		// Opened again, the dialog lists the stored period, checked as the current one.
		dialog = openFromTo(host);
		assertEquals(1, checked(dialog));
		// Clicking clears nothing yet; it opens a confirmation dialog, which is accepted on the
		// next lines.
		dialog.findViewById(R.id.enter_from_to_clear_selection).performClick();
		host.settle();
		host.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, checked(dialog));
		// After the selection is cleared, history slot 0 holds an empty string instead of being
		// removed.
		assertEquals("", Preferences.getSharedPreferences(activity).getString("pref_from_to_history_0", null));
	}

	@Test
	public void clearAllEmptiesTheStoredHistory() throws Exception {
		IabHelper.ownForTest(Fennetro.SKU_PRO);
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		// Accepting the dialog with its default dates is enough to store one history entry, which
		// the next assertion relies on.
		host.press(openFromTo(host), AlertDialog.BUTTON_POSITIVE);
		AlertDialog dialog = openFromTo(host);
		assertTrue(Preferences.getSharedPreferences(activity).getString("pref_from_to_history_0", "").length() > 0);
		dialog.findViewById(R.id.enter_from_to_clear_all).performClick();
		host.settle();
		host.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("", Preferences.getSharedPreferences(activity).getString("pref_from_to_history_0", null));
		// After clear all, the dialog still keeps its history list view.
		assertFalse(dialog.findViewById(R.id.enter_from_to_history_list) == null);
	}
}
