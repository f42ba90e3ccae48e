/*
 * Handles an incoming broadcast by only reporting its arrival through Log.i, with nothing else
 * done.
 */
package com.fennetro.wmt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutdownReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "ShtDnRcv";

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// The app's package name is passed as the first argument, not LOG_TAG.
		Log.i(context.getPackageName(), "ShutdownReceiver");
	}
}
