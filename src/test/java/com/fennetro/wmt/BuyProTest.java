/*
 * Tests buying pro from the preferences. The buy key's listener leads to the offer on the main
 * screen once returnFrom has delivered the result. Accepting the offer goes to the billing helper,
 * whose unpaid purchase comes back as an error alert carrying the IabResult text. Afterwards isPro
 * stays false and the menu's period-width item stays disabled.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Buying pro from the preferences; the store never gets paid here. */
@RunWith(RobolectricTestRunner.class)
public class BuyProTest {

	@Test
	public void aPurchaseThatIsNotPaidShowsAnErrorAndProStaysLocked() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		ActivityController<Preferences> prefs = host.openPreferences();
		Preference buy = prefs.get().findPreference(prefs.get().getString(R.string.pref_buy_pro_key));
		// The click listener is called directly, as in BackupTest, instead of through a click on
		// the list row.
		buy.getOnPreferenceClickListener().onPreferenceClick(buy);
		host.returnFrom(prefs);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dia_buy_pro_text), shadowOf(offer).getMessage());

		host.press(offer, AlertDialog.BUTTON_POSITIVE);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error: An error occurred during purchase: IabResult: Purchase not paid. (response: 1)", shadowOf(error).getMessage());
		assertFalse(activity.isPro());
		// A fresh menu is opened, so the item's state reflects the purchase that failed.
		assertFalse(host.openMenu().findViewById(R.id.menu_period_width_from_to).isEnabled());
	}
}
