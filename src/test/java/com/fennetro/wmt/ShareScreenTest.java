/*
 * Triggers Share from the options menu and checks the result. It expects a non-empty JPEG named by
 * share_filename in Cfg.System's temp directory. That file must be offered through a chooser that
 * wraps ACTION_SEND with the file's URI as the stream. The second test makes writing fail and
 * expects a toast and no activity start.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Sharing a picture of the screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {

	@Test
	public void shareWritesAJpegAndOffersItToSend() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		host.openMenu().findViewById(R.id.menu_share_screen).performClick();
		host.settle();
		File jpeg = new File(Cfg.System.getTempDirectory(), activity.getString(R.string.share_filename));
		// length() is 0 for a missing file too, so this check also proves the file exists.
		assertTrue(jpeg.length() > 0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(jpeg), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aToastSaysSoWhenThePictureCannotBeWritten() throws Exception {
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		File tmp = Cfg.System.getTempDirectory();
		// createNewFile() needs the parent folder to exist, so the folder is made first.
		tmp.getParentFile().mkdirs();
		assertTrue(tmp.createNewFile()); // a file where the folder should be
		host.openMenu().findViewById(R.id.menu_share_screen).performClick();
		host.settle();
		assertEquals("I could not manage to create the screenshot :-(", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
