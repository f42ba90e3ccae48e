package com.fennetro.wmt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part only, as Android would: grants the manifest's permissions as an install
 * does for this target, reports external storage as mounted, creates LocationTrackingService and
 * hands its binder to bindService, hands the service the intents that the app starts it with, and
 * runs the main looper until the app is idle. Everything else is the app's own code.
 */
public class AppHost {
	public final Application app;
	public ServiceController<LocationTrackingService> serviceController;
	public LocationTrackingService service;
	public ActivityController<Fennetro> activityController;
	public Fennetro activity;
	private int mStartId = 0;
	private final PausedExecutorService mBackground = new PausedExecutorService();

	public AppHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(mBackground);
	}

	/** Creates the service, as the first startService or bindService would. */
	public LocationTrackingService createService() {
		if (service == null) {
			serviceController = Robolectric.buildService(LocationTrackingService.class).create();
			service = serviceController.get();
			shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName(app, LocationTrackingService.class), service.onBind(null));
		}
		return service;
	}

	/** Starts the app from its launcher activity and lets it settle. */
	public Fennetro startApp() {
		createService();
		activityController = Robolectric.buildActivity(Fennetro.class).setup();
		activity = activityController.get();
		settle();
		return activity;
	}

	/**
	 * Draws the activity's window twice, as the display does frame after frame, so that what the
	 * first frame changed shows in the second; returns the picture.
	 */
	public Bitmap drawScreen() {
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		for (int frame = 0; frame < 2; frame++) {
			window.draw(new Canvas(bitmap));
			settle();
		}
		return bitmap;
	}

	/** Hands the service each intent that was started for it since the last call. */
	public void deliverServiceStarts() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (LocationTrackingService.class.getName().equals(intent.getComponent().getClassName())) {
				createService().onStartCommand(intent, 0, ++mStartId);
			}
		}
	}

	/**
	 * Runs the app's background tasks, the main looper and the service starts it asks for, until
	 * nothing has been posted for a while, giving the app's own threads time to post their results.
	 */
	public void settle() {
		int quiet = 0;
		for (int i = 0; i < 500 && quiet < 5; i++) {
			boolean idle = mBackground.runAll() == 0;
			shadowOf(Looper.getMainLooper()).idle();
			deliverServiceStarts();
			idle = idle && !mBackground.hasQueuedTasks() && shadowOf(Looper.getMainLooper()).isIdle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			quiet = idle && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
