/*
 * Handles an alarm broadcast. It requests a wake lock and then starts LocationTrackingService with
 * a request to sample the location. A broadcast whose action does not match the key derived from
 * the context is logged and ignored.
 */
package com.fennetro.wmt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fennetro.wmt.util.Util;

public class AlarmReceiver extends BroadcastReceiver {

    final static String ACTION_NAME = "AlrmRcv-Trigger";
    private static final String LOG_TAG = "AlrmRcv";

    @Override
	public void onReceive(Context context, Intent intent) {
        // The expected action is built through Util.intentKey from the context, so it must be
        // built the same way as the action of the intent that set the alarm, or every alarm is
        // rejected.
        String expectedAction = Util.intentKey(context, ACTION_NAME);
		
		if (intent.getAction() != null && intent.getAction().equals(expectedAction)) {
			// The wake lock is requested here, inside onReceive, before the service start is
			// queued.
			LocationTrackingService.tryAcquiringWakeLock();
			
			// Launches LocationTrackingService
			Intent awakeServiceIntent = new Intent(context, LocationTrackingService.class);
			awakeServiceIntent.putExtra(Util.intentKey(context, Cfg.Log.INTENT_KEY_DEBUG), "AlrmRcv.startService");
			// The request travels as the enum ordinal, so the service must turn the int back into
			// ActionRequest using the same constant order; reordering the enum changes what is
			// asked.
			awakeServiceIntent.putExtra(
					Util.intentKey(context, LocationTrackingService.INTENT_KEY_ACTION_REQUEST), 
					LocationTrackingService.ActionRequest.SAMPLE_LOCATION.ordinal());
			context.startService(awakeServiceIntent);
			
		} else {
			Log.e(LOG_TAG, "Unexepected action: '" + intent.getAction() + 
					"' vs '" + expectedAction + "'. Ignored.");
		}
	}
}
