/*
 * Runs the app once as a test and dumps what a user would see. It prints the visible texts of the
 * main window, then for each showing dialog its title, message and visible buttons, or its texts
 * if it is not an alert. It also writes a PNG of the window drawn by AppHost.drawScreen. NATIVE
 * graphics mode makes Robolectric render real pixels, so the PNG shows the drawn window.
 */
package com.fennetro.wmt;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (mvn test -Pstart): starts the app as the host would, then prints the
 * visible texts of its window and of each open dialog, and writes a PNG of the window to
 * target/start-screen.png. The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startApp();
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = host.drawScreen();
		System.out.println("== Window of " + activity.getClass().getSimpleName());
		printTexts(window);
		// getShownDialogs also lists dialogs that were shown and later dismissed, hence the
		// isShowing check.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing()) {
				continue;
			}
			System.out.println("== Dialog");
			if (dialog instanceof AlertDialog) {
				AlertDialog ad = (AlertDialog) dialog;
				System.out.println("title: " + shadowOf(ad).getTitle());
				System.out.println("message: " + shadowOf(ad).getMessage());
				// An AlertDialog keeps a view for each button even when the button has no label,
				// and then that view is not VISIBLE, so only the buttons in use are printed.
				for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
					if (ad.getButton(which) != null && ad.getButton(which).getVisibility() == View.VISIBLE) {
						System.out.println("button: " + ad.getButton(which).getText());
					}
				}
			} else {
				printTexts(dialog.getWindow().getDecorView());
			}
		}
		// The path is relative to the working directory, which under Maven is the module directory
		// holding target.
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Picture of the window: " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth-first. A hidden view hides its whole subtree, because its children are
	 * never visited. Empty TextViews, such as buttons without a label, are skipped.
	 */
	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("text: " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				printTexts(vg.getChildAt(i));
			}
		}
	}
}
