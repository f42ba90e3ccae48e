// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android): a tracker that sends
// nothing anywhere and logs each hit it is given, and each activity start and stop.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
	private static final String LOG_TAG = "EasyTracker";
	private static EasyTracker sInstance = null;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void activityStart(Activity activity) {
		Log.i(LOG_TAG, "activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.i(LOG_TAG, "activityStop " + activity.getClass().getSimpleName());
	}

	/**
	 * Only logs the hit, unlike Google Analytics v3, which queues the hit and dispatches it to its
	 * servers.
	 */
	public void send(Map<String, String> hit) {
		Log.i(LOG_TAG, "send " + hit);
	}
}
