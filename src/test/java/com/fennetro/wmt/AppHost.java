/*
 * Stands in for the Android host in Robolectric tests. It builds the service and the Fennetro
 * activity through Robolectric controllers, and feeds them alarms, locations, dialog presses and
 * activity results. After every step it calls settle to drain the queued background tasks, the
 * main looper and any service starts. AsyncTasks run on a PausedExecutorService that only settle
 * drains, so background work runs inside settle, interleaved with the looper in a fixed order. A
 * test builds one AppHost, calls startApp or startAfterADay, then drives the activity and reads
 * state from the public fields.
 */
package com.fennetro.wmt;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.TimeZone;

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
	/**
	 * Counts the start ids handed to onStartCommand; the first delivered intent gets 1.
	 */
	private int mStartId = 0;
	/**
	 * Remembered by openPreferences so that returnFrom can pass the same intent back with the
	 * result.
	 */
	private Intent mPreferencesIntent;
	/**
	 * Installed as the AsyncTask executor in the constructor; tasks queued on it run only when
	 * settle calls runAll.
	 */
	private final PausedExecutorService mBackground = new PausedExecutorService();

	public AppHost() throws Exception {
		// The phone's zone is one where it is now past noon, so that the day recorded from 02:00
		// on is in the past at whatever hour the tests run. Robolectric resets the zone after
		// each test.
		long utcHour = System.currentTimeMillis() / 3600000 % 24;
		// For example, at 09:xx UTC utcHour is 9 and the zone is GMT+03:00, so local time is
		// 12:xx; at 20:xx UTC the zone is GMT-08:00, again 12:xx. The %+03d format gives a sign
		// and two digits, as in +03 or -08.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
		app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		// Every permission the manifest requests is granted up front, so the app never meets a
		// denied permission.
		shadowOf(app).grantPermissions(info.requestedPermissions);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A phone with location on: both providers enabled.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ShadowPausedAsyncTask.overrideExecutor(mBackground);
	}

	/** Creates the service, as the first startService or bindService would. */
	public LocationTrackingService createService() {
		// Only the first call builds the service; later calls return the same instance, so a bind
		// and every delivered start reach one service.
		if (service == null) {
			serviceController = Robolectric.buildService(LocationTrackingService.class).create();
			service = serviceController.get();
			// Registers the service's own binder, so a later bindService from the app connects to
			// this instance.
			shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName(app, LocationTrackingService.class), service.onBind(null));
		}
		return service;
	}

	/** Starts the app from its launcher activity and lets it settle. */
	public Fennetro startApp() {
		createService();
		activityController = Robolectric.buildActivity(Fennetro.class).create();
		activity = activityController.get();
		// As on Android, an activity that finishes in onCreate is destroyed without being shown.
		if (activity.isFinishing()) {
			activityController.destroy();
		} else {
			// postCreate(null) passes no saved state, as on a first launch.
			activityController.start().postCreate(null).resume().visible();
		}
		settle();
		return activity;
	}

	/**
	 * Draws the activity's window twice, as the display does frame after frame, so that what the
	 * first frame changed shows in the second; returns the picture.
	 */
	public Bitmap drawScreen() {
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the window's laid-out size, so drawScreen needs the activity that
		// startApp has made visible.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		for (int frame = 0; frame < 2; frame++) {
			window.draw(new Canvas(bitmap));
			settle();
		}
		return bitmap;
	}

	/** The alarm manager fires the service's sampling alarm. */
	public void fireSamplingAlarm() throws Exception {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Only the next scheduled alarm is fired, by sending its PendingIntent directly; with no
		// alarm scheduled, the peek returns null and the next line throws a NullPointerException.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		alarm.operation.send();
		settle();
	}

	/** The location manager reports a fix from the given provider, taken at the given time. */
	public void fix(String provider, double lat, double lon, long time) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(time);
		l.setAccuracy(10);
		// The location is handed to the listeners registered with the shadow location manager, and
		// settle then lets the service process it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		settle();
	}

	/** Sets what a user has already answered at an earlier start: the licence is accepted. */
	public void licenceAccepted() {
		Preferences.edit(app).putBooleanV(R.string.pref_license_accepted_key, true).commit();
	}

	/** The sampling alarm fires and the GPS answers with a fix at the given place and time. */
	public void visit(double lat, double lon, long time) throws Exception {
		// The GPS location is simulated only after the alarm has fired, as the answer to it.
		fireSamplingAlarm();
		fix(LocationManager.GPS_PROVIDER, lat, lon, time);
	}

	/** Records 30 minutes at (45, 9) and then 10 minutes at (45.01, 9.01), from 02:00 today. */
	public void recordTwoPlacesToday() throws Exception {
		createService();
		// today(120) is 02:00. The three visits at 02:00, 02:30 and 02:40 give 30 minutes at the
		// first place and 10 at the second, the 40 minutes that BackupTest reads from
		// getTotalTime.
		visit(45.0, 9.0, today(120));
		visit(45.01, 9.01, today(150));
		visit(45.01, 9.01, today(160));
	}

	/** Starts the app after a day's recording, with the licence already accepted. */
	public Fennetro startAfterADay() throws Exception {
		// The licence flag is written before the app starts, so no licence dialog appears, and the
		// day is recorded before the activity is created.
		licenceAccepted();
		recordTwoPlacesToday();
		startApp();
		drawScreen();
		return activity;
	}

	/** Presses the app's big button, which opens the main menu, and returns the menu. */
	public Dialog openMenu() {
		activity.bigWmtButton_onClick(null);
		settle();
		return ShadowDialog.getLatestDialog();
	}

	/** Opens the preferences from the main menu, as the system starts the activity asked for. */
	public ActivityController<Preferences> openPreferences() {
		// The click asks for the preferences activity; Robolectric records the intent instead of
		// starting it, so it is taken from the shadow and built by hand.
		openMenu().findViewById(R.id.menu_preferences).performClick();
		settle();
		mPreferencesIntent = shadowOf(activity).getNextStartedActivity();
		// setup() runs create, start, postCreate, resume and visible in one call.
		return Robolectric.buildActivity(Preferences.class, mPreferencesIntent).setup();
	}

	/** Hands the result of the finished preferences back to the main screen. */
	public void returnFrom(ActivityController<Preferences> preferences) {
		Preferences p = preferences.get();
		// The result code and data that the preferences set are delivered to the main activity
		// together with the original request intent, from which the request code is matched.
		shadowOf(activity).receiveResult(mPreferencesIntent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		// The preferences are torn down only after the result has been delivered.
		preferences.pause().stop().destroy();
		settle();
	}

	/** Presses a button of an alert dialog. */
	public void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		settle();
	}

	/** Local midnight of today plus the given minutes. */
	public static long today(int minutes) {
		// Calendar.getInstance uses the default zone set in the constructor, so 0 minutes is local
		// midnight in that zone. For example, today(150) is midnight plus 9,000,000 ms, that is
		// 02:30.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() + minutes * 60000L;
	}

	/** Lets the given real time pass while the main looper keeps running, as the UI thread does. */
	public void runFor(long millis) throws InterruptedException {
		// Each pass idles the main looper and sleeps 10 ms of wall-clock time, so the app's own
		// threads get real time to post to it.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		settle();
	}

	/** Hands the service each intent that was started for it since the last call. */
	public void deliverServiceStarts() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Only intents addressed to LocationTrackingService are delivered; the others are
			// still taken from the queue and dropped.
			if (LocationTrackingService.class.getName().equals(intent.getComponent().getClassName())) {
				// createService builds the service if no start came before, as a first
				// startService would; start ids grow by one per delivered intent, e.g. 1, 2, 3.
				createService().onStartCommand(intent, 0, ++mStartId);
			}
		}
	}

	/**
	 * Runs the app's background tasks, the main looper and the service starts it asks for, until
	 * nothing has been posted for a while, giving the app's own threads time to post their results.
	 */
	public void settle() {
		// settle ends after five passes in a row find nothing to run and the looper idle, about
		// 100 ms of quiet with the 20 ms sleeps. In any case it stops after 500 passes, about 10
		// s.
		int quiet = 0;
		for (int i = 0; i < 500 && quiet < 5; i++) {
			// runAll returns how many tasks ran. A pass counts as idle only if it ran none, and
			// nothing is queued afterwards, and the looper has nothing ready.
			boolean idle = mBackground.runAll() == 0;
			shadowOf(Looper.getMainLooper()).idle();
			deliverServiceStarts();
			idle = idle && !mBackground.hasQueuedTasks() && shadowOf(Looper.getMainLooper()).isIdle();
			try {
				// The sleep gives the app's own threads real time to post their results before the
				// next check.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// When interrupted, settle returns at once, without the final idle.
				return;
			}
			// The looper is checked again after the sleep, so a message posted by another thread
			// during it resets the count.
			quiet = idle && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
