/*
 * Stores a PIN hash in the preferences before the app starts. It then checks that top_view stays
 * INVISIBLE behind the PIN dialog until the right PIN is entered. After a stop and restart, the
 * dialog must come back, and cancelling it must finish the activity. Each PIN is typed into the
 * dialog's field and submitted with the IME done action, as a keyboard would.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.fennetro.wmt.util.Sha1sum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The PIN lock at start and on return from the background. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

	/**
	 * settle() runs pending work so that the dialog state and the toast are current when the
	 * caller asserts.
	 */
	private static void enterPin(AppHost host, Dialog dialog, String pin) {
		EditText text = (EditText) dialog.findViewById(R.id.enter_pin_text);
		text.setText(pin);
		text.onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.settle();
	}

	private static AppHost startLocked() throws Exception {
		AppHost host = new AppHost();
		// Only the Sha1sum text of 2468 is stored, not the digits, so 2468 is the PIN the tests
		// must enter.
		Preferences.edit(host.app).putBooleanV(R.string.pref_pin_enabled_key, true)
				.putStringV(R.string.pref_pin_key, Sha1sum.toString("2468")).commit();
		host.startAfterADay();
		return host;
	}

	@Test
	public void theScreenStaysHiddenUntilTheRightPin() throws Exception {
		AppHost host = startLocked();
		View top = host.activity.findViewById(R.id.top_view);
		assertEquals(View.INVISIBLE, top.getVisibility());
		Dialog pin = ShadowDialog.getLatestDialog();
		enterPin(host, pin, "1357");
		// A wrong PIN only shows a toast and leaves the dialog open.
		assertEquals("Invalid PIN!", ShadowToast.getTextOfLatestToast());
		assertTrue(pin.isShowing());
		enterPin(host, pin, "2468");
		assertFalse(pin.isShowing());
		assertEquals(View.VISIBLE, top.getVisibility());
	}

	@Test
	public void returningFromTheBackgroundAsksAgainAndCancelClosesTheApp() throws Exception {
		AppHost host = startLocked();
		enterPin(host, ShadowDialog.getLatestDialog(), "2468");
		host.activityController.pause().stop();
		// Stopping alone hides the screen again, before any restart.
		assertEquals(View.INVISIBLE, host.activity.findViewById(R.id.top_view).getVisibility());
		host.activityController.restart().start().resume();
		host.settle();
		Dialog pin = ShadowDialog.getLatestDialog();
		assertTrue(pin.isShowing());
		pin.cancel();
		host.settle();
		assertTrue(host.activity.isFinishing());
	}
}
