/*
 * Calls BootReceiver.onReceive() directly with a boot intent and reads which service the app was
 * asked to start. It does this for three cases: storage mounted (the default), storage removed,
 * and start-at-boot switched off. A second test sends a real shutdown broadcast and counts the
 * lines logged under the app's tag.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The boot and shutdown broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	@Test
	public void bootStartsTheServiceOnceStorageIsMountedWhenAsked() throws Exception {
		AppHost host = new AppHost();
		new BootReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// getNextStartedService() removes the entry it returns, so each later null concerns only
		// the latest onReceive().
		assertEquals(LocationTrackingService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		new BootReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(host.app).getNextStartedService());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is mounted again, so the preference alone must prevent the start.
		Preferences.edit(host.app).putBooleanV(R.string.pref_start_at_boot_key, false).commit();
		new BootReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void shutdownBroadcastLogsOneLine() throws Exception {
		AppHost host = new AppHost();
		ShadowLog.clear();
		host.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN).setPackage(host.app.getPackageName()));
		host.settle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WMT[com.fennetro.wmt]");
		assertEquals(1, logs.size());
		assertEquals("ShutdownReceiver", logs.get(0).msg);
	}
}
