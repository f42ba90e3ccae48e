/*
 * Starts LocationTrackingService after a broadcast, provided the start-at-boot preference is on.
 * The action is not checked. It first waits for external storage to be mounted, checking its state
 * once a second up to 30 times and blocking the receiver thread with Thread.sleep. It gives up and
 * logs when the media is removed, when the checks run out, or when the sleep is interrupted.
 */
package com.fennetro.wmt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.fennetro.wmt.util.Util;

public class BootReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "BootRcv";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Preferences.getBooleanDI(context,
                R.string.pref_start_at_boot_key,
                R.string.pref_start_at_boot_def)) {
        	
    		// Goal: Start WMT service after that Android external storage becomes mounted !
    		// A 'retry loop' waits for the external storage to be mounted.
    		int nRetries = 0;
    		final int maxRetries = 30;
    		final long retryDelay = 1000L;
            
    		// The loop is left only by return on success or by break on failure, so the code after
    		// it is the failure path.
    		while (true) {
    			
    			nRetries++;
    			final String state = Environment.getExternalStorageState();
    			
    			if (state.equals(Environment.MEDIA_MOUNTED)) {
    				Log.i(LOG_TAG, "External media mounted");
    				
    				// Launches LocationTrackingService
    				Intent i = new Intent(context, LocationTrackingService.class);
    	    	    // The debug extra carries this receiver's log tag.
    	    	    i.putExtra(Util.intentKey(context, Cfg.Log.INTENT_KEY_DEBUG), LOG_TAG);
    	            context.startService(i);
    	            
    	            // Success
    				return;
    				
    			} else if (state.equals(Environment.MEDIA_REMOVED)) {
    				// Removed media is not retried.
    				Log.e(LOG_TAG, "External media removed!");
    				break; // FAILURE !
    				
    			} else {
    				
    				// Implementation of the workaround
    				
    				Log.i(LOG_TAG, "External media present but not mounted, at retry #" + 
    				                Integer.toString(nRetries) +
    				                '/' +
    				                Integer.toString(maxRetries));
    				// The last check breaks before sleeping, so 30 checks mean at most 29 sleeps,
    				// about 29 seconds.
    				if (nRetries >= maxRetries) {
    					break; // FAILURE !
    				}
    				Log.i(LOG_TAG, "Retrying in " + Long.toString(retryDelay) + " ms");
    				try {
						Thread.sleep(retryDelay);
						
					} catch (InterruptedException e) {
						// An interrupt ends the wait and is treated as a failure.
						Log.e(LOG_TAG, "Auto start interrupted!");
						break; // FAILURE !
					}
    				continue;
    			}
    				
    		} // while(true)
    		
			// FAILURE !
            Log.e(LOG_TAG, 
            		"Auto start failed after retry #" +
            		Integer.toString(nRetries) +
            		'/' +
            		Integer.toString(maxRetries)); 

        } // if (Preferences.getBooleanDI
    }
}
