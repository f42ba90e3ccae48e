/*
 * Tests the SQL backup through the preferences screen, with pro owned through
 * IabHelper.ownForTest. An export writes a non-empty file and a toast naming it. After the
 * confirmation dialog, an import restores the 40 minutes that AppHost.recordTwoPlacesToday
 * records. A second test imports without exporting first and checks the error toast and that the
 * data stay.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;

import com.fennetro.wmt.billing.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The encrypted SQL backup, exported and imported from the preferences (pro only). */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	@After
	public void ownNothing() {
		// Called with no SKU after each test, as the counterpart of the ownForTest(SKU_PRO) call
		// at the start of each test.
		IabHelper.ownForTest();
	}

	private static void click(ActivityController<Preferences> prefs, int key) {
		// The click listener is called directly instead of through a click on the list row.
		Preference p = prefs.get().findPreference(prefs.get().getString(key));
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	@Test
	public void exportThenImportAfterConfirmingGivesTheDataBack() throws Exception {
		IabHelper.ownForTest(Fennetro.SKU_PRO);
		AppHost host = new AppHost();
		host.startAfterADay();
		ActivityController<Preferences> prefs = host.openPreferences();
		assertTrue(prefs.get().findPreference(prefs.get().getString(R.string.pref_db_export_sql_key)).isEnabled());
		click(prefs, R.string.pref_db_export_sql_key);
		// The toast and the file are checked only after returnFrom, which hands the result to the
		// main screen and settles.
		host.returnFrom(prefs);
		File backup = Cfg.Db.getExportedSqlDbFile();
		assertEquals("SQL DB successfully exported to '" + backup + "'", ShadowToast.getTextOfLatestToast());
		assertTrue(backup.length() > 0);

		// Clearing from 0 to Long.MAX_VALUE empties the points, which a total time of 0 confirms,
		// so the import's effect can be seen.
		host.service.mDbHelper.clearTodaysEPDF(0, Long.MAX_VALUE);
		assertEquals(0, host.service.mDbHelper.getTotalTime());
		prefs = host.openPreferences();
		click(prefs, R.string.pref_db_import_sql_key);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(prefs.get().getString(R.string.dia_import_alert_title), shadowOf(ask).getTitle());
		host.press(ask, AlertDialog.BUTTON_POSITIVE);
		host.returnFrom(prefs);
		assertEquals("SQL DB successfully imported from '" + backup + "'", ShadowToast.getTextOfLatestToast());
		// 40 minutes: 30 at the first place and 10 at the second.
		assertEquals(40 * 60 * 1000L, host.service.mDbHelper.getTotalTime());
	}

	@Test
	public void importWithoutABackupSaysSoAndKeepsTheData() throws Exception {
		IabHelper.ownForTest(Fennetro.SKU_PRO);
		AppHost host = new AppHost();
		host.startAfterADay();
		ActivityController<Preferences> prefs = host.openPreferences();
		click(prefs, R.string.pref_db_import_sql_key);
		host.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		host.returnFrom(prefs);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("IO ISSUE:Failed importing SQL DB"));
		// The failed import leaves all 40 minutes in place.
		assertEquals(40 * 60 * 1000L, host.service.mDbHelper.getTotalTime());
	}
}
