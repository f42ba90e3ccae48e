/*
 * Tests Back-key handling and activity recreation on a main screen that already holds a day of
 * data. Back is sent straight to onKeyDown. The in/out list and the tags list both show in the
 * inouts_main view, and closing the tags list must also bring back the top buttons. The rotation
 * tests recreate the activity through its controller and check that the dialogs tracked by
 * getActiveDialogs follow the new instance.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import com.fennetro.wmt.locationData.TagsData;
import com.fennetro.wmt.ui.DetachableDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Back key closes the open list, and dialogs outlive a rotation. */
@RunWith(RobolectricTestRunner.class)
public class BackKeyAndRotationTest {

	private static void back(Fennetro activity) {
		// Only a key-down event is sent, and no key-up follows, so the activity must act in
		// onKeyDown.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backClosesTheInOutListThenTheTagsList() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		View lists = activity.findViewById(R.id.inouts_main);
		activity.listInOuts_onClick(null);
		host.settle();
		assertEquals(View.VISIBLE, lists.getVisibility());
		back(activity);
		assertEquals(View.GONE, lists.getVisibility());

		activity.mTags.insertTag("Home", TagsData.TagType.PLACE, activity.mMapLocationOverlay.mLocData.getClustLoc(0),
				100, AppHost.today(0), AppHost.today(24 * 60));
		host.settle();
		activity.listTags_onClick(null);
		host.settle();
		assertEquals(View.VISIBLE, lists.getVisibility());
		// While the tags list is open the top buttons are hidden; Back must restore them as well
		// as hide the list.
		assertEquals(View.GONE, activity.findViewById(R.id.top_buttons).getVisibility());
		back(activity);
		assertEquals(View.GONE, lists.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.top_buttons).getVisibility());
		// Each Back closed a list instead of leaving the activity, which would have set
		// isFinishing.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void anOpenDialogIsShownAgainAfterRotation() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		activity.dialogBuy();
		host.settle();
		// recreate destroys the activity and builds a new one from its saved state, as a rotation
		// does; the controller then holds the new instance.
		host.activityController.recreate();
		host.settle();
		Fennetro rotated = host.activityController.get();
		assertNotSame(activity, rotated);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown.isShowing());
		assertEquals(activity.getString(R.string.dia_buy_pro_text), shadowOf(shown).getMessage());
		// Every tracked dialog must point to the new activity, not to the destroyed one.
		for (Object dialog : rotated.getActiveDialogs().getObjects()) {
			assertSame(rotated, ((DetachableDialog) dialog).getParent());
		}
	}

	@Test
	public void anAlertClosedAfterRotationLeavesTheDialogsOfTheLiveActivity() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		activity.alert("Hello");
		host.settle();
		host.activityController.recreate();
		host.settle();
		Fennetro rotated = host.activityController.get();
		// The last entry is taken as the alert, which relies on the list keeping dialogs in the
		// order they were shown.
		Object alert = rotated.getActiveDialogs().getObjects().get(rotated.getActiveDialogs().size() - 1);
		host.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		// Closing the alert must remove it from the live activity's list, not only from the old
		// one's.
		assertFalse(rotated.getActiveDialogs().getObjects().contains(alert));
	}
}
