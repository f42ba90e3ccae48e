/*
 * Records how long the device stays at each place. A repeating wake-up alarm sends start intents,
 * and each one asks a single location provider for one fix. The interval from the stored last
 * location up to that fix is merged, one UTC hour at a time, into clustered point sets in the
 * database. onCreate builds a listener for each provider, starts a thread that refreshes the
 * status-bar notification, creates the one-shot sampling listener and applies the sampling
 * settings, which arm the alarm. When the primary provider can't be used, the service sends itself
 * an alternate-provider request or reuses the last location. Bound clients reach the instance
 * through LocalBinder to load a period's points and tags.
 */
package com.fennetro.wmt;

import static com.fennetro.wmt.GoogleAnalytics.logUIAction;
import static com.fennetro.wmt.Preferences.getBooleanDI;
import static com.fennetro.wmt.Preferences.getFloatDV;
import static com.fennetro.wmt.Preferences.getLongDV;
import static com.fennetro.wmt.Preferences.getStringDI;
import static com.fennetro.wmt.util.Util.formatTimeHM;
import static com.fennetro.wmt.util.Util.intentKey;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Binder;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.fennetro.wmt.GoogleAnalytics.GA_EVENT;
import com.fennetro.wmt.SmartLocationListener.Provider;
import com.fennetro.wmt.db.DatabaseHelper;
import com.fennetro.wmt.db.DatabaseHelper.EPDFPointSequenceInserter;
import com.fennetro.wmt.locationData.ClustLocationData;
import com.fennetro.wmt.locationData.ClustLocationData.AddType;
import com.fennetro.wmt.locationData.LocationData;
import com.fennetro.wmt.locationData.LocationWithDuration;
import com.fennetro.wmt.locationData.Period;
import com.fennetro.wmt.locationData.TagsData;
import com.fennetro.wmt.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

//
// LocationTrackingService.
// The service periodically samples the location through an alarm and records it in the db.
// A separate thread keeps the status bar notification up to date.
//

public class LocationTrackingService extends Service {
	
	private static final String LOG_TAG = "LocTrkSrv";

	/**
	 * Static so that the static tryAcquiringWakeLock can reach it; it is null until the first
	 * onCreate, which replaces it.
	 */
	private static MyWakeLock mWakeLock = null;    
    
    /**
     * In-memory copy of the last recorded location, which is the start of the next interval to
     * store; it is set by saveLastLoc and loadLastLoc.
     */
    private Location mLastLoc = null;
    /**
     * Serialises settings changes with sampling, so the provider fields don't change while a
     * sample is being started.
     */
    private Object mLocationLock = new Object();
    /**
     * One-shot listener that takes a single fix per sample; restartLocationListener sets it to
     * null if registration fails, and onDestroy checks for that.
     */
    private SmartLocationListener mLocationListener = null;
    /**
     * One listener per provider except NONE, registered with a one-day minimum time; the service
     * asks them whether a provider is enabled, available and active.
     */
    private HashMap<Provider, LocationProviderListener> mLocationProviderListeners =
    		new HashMap<Provider, LocationProviderListener>();
    /**
     * Pending intent of the armed sampling alarm, or null when no alarm is armed; cancel needs it.
     */
    PendingIntent mLocationSamplingAlarmIntent = null;
    private Provider mLocationProvider = null; // e.g., Provider.GPS, Provider.NETWORK
    /**
     * NONE when the provider setting gives no fallback.
     */
    private Provider mAlternateLocationProvider = null;
    /**
     * Provider used by the sample in progress; it differs from mLocationProvider only while
     * falling back to the alternate.
     */
    private Provider mCurrentLocationProvider = null;
	/**
	 * -1 until the first updateLocationSamplingSettings call, so the first call always counts as a
	 * change.
	 */
	private long mLocationSamplingPeriodMillis = -1;
	/**
	 * Delay before the first alarm: -1 selects the configured start delay on the first arming, and
	 * later re-armings wait one full period.
	 */
	private long mLocationSamplingTriggerMillis = -1;
	
	private Thread mNotifyingThread = null;
	/**
	 * Closed while the notifying thread runs; opening it makes block return true, which ends the
	 * thread's loop.
	 */
	private ConditionVariable mNotifyingThreadStop = new ConditionVariable(false);
	
	private NotificationManager mNotificationManager;
	 
	/**
	 *  Time stamp of last data update.
	 */
	private Long mLastUpdateTimeStamp = -1L; // -1 = Not updated yet
	
	DatabaseHelper mDbHelper;
	
	/**
	 * Called only when a fix arrives and no last location exists yet, with that first fix.
	 */
	private OnFirstFixListener onFirstFixListener = null;
	
	/**
	 * Guarded by synchronizing on the object itself, because the listener callbacks and
	 * addLocationWithDurationToEPDF both update it.
	 */
	LocationSamplingStats mLocationSamplingStats = new LocationSamplingStats();
		
    /**
     * Returned from onBind, so bound clients in the same process call the service's methods
     * directly.
     */
    public class LocalBinder extends Binder {
    	LocationTrackingService getService() {
            return LocationTrackingService.this;
        }
    }
    
    public interface OnFirstFixListener {
    	public void onFirstFix(Location l);
    }
        
    public void setOnFirstFixListener(OnFirstFixListener listener) {
    	this.onFirstFixListener = listener;
    }
    
    private static int MOOD_NOTIFICATIONS = R.layout.main;

	private final IBinder mBinder = new LocalBinder();
	/**
	 * Milliseconds recorded since today's midnight, recomputed from the database after each stored
	 * interval and read by the notification thread.
	 */
	private long mTotalTimeToday = 0;

	/**
	 * Every bind gets the same LocalBinder instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Cancelling the alarm first stops further sampling intents; stopSelf then leads to onDestroy,
	 * which stops the listeners and the notifying thread.
	 */
	public void shutdown() {
		Log.d(LOG_TAG, "Shutdown requested");
		stopLocationSamplingAlarm();
		Log.d(LOG_TAG, "Stopping self");
		stopSelf();
	}
	
	//
	// Intent requests
	//
		
	enum ActionRequest {NO_ACTION, SAMPLE_LOCATION, ALTERNATE_SAMPLE_LOCATION, UPDATE_LOCATION_SAMPLING_SETTINGS};
	/**
	 * Suffix of the extra key, expanded through Util.intentKey; the extra holds an ActionRequest
	 * ordinal.
	 */
	final static String INTENT_KEY_ACTION_REQUEST = "ActionRequest";
	
	/**
	 * A null intent or a missing extra both yield NO_ACTION; otherwise the ordinal picks the
	 * action, which runs after the superclass call and doesn't change its return value.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ActionRequest ar = ActionRequest.NO_ACTION;
		if(intent != null) {
			int arIdx = intent.getIntExtra(Util.intentKey(this, INTENT_KEY_ACTION_REQUEST), ActionRequest.NO_ACTION.ordinal());
			ar = ActionRequest.values()[arIdx];
		}
		
		int result = super.onStartCommand(intent, flags, startId);		
		
		switch(ar) {
		case NO_ACTION:
			break;
		case SAMPLE_LOCATION:
			// Regular sample on the primary provider.
			sampleLocation(mLocationProvider);
			break;
		case ALTERNATE_SAMPLE_LOCATION:
			// Sent by _tryAlternateProvider after the primary provider failed or was inactive.
			sampleLocation(mAlternateLocationProvider);
			break;
		case UPDATE_LOCATION_SAMPLING_SETTINGS:
			updateLocationSamplingSettings();
			break;
		default:
			Log.e(LOG_TAG, "Unhandled action request: " + ar);
			break;
		}
		
		return result;
	}
		    
	@Override
	public void onCreate() {
		Log.d(LOG_TAG, "onCreate() start");
		super.onCreate();
		
		// Created before anything can call acquire or release on it.
		mWakeLock = new MyWakeLock(this);
		
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        // The helper is created only if it doesn't exist yet.
        if(mDbHelper == null) {
        	mDbHelper = new DatabaseHelper(getApplicationContext());
        }
        
        // Fills mLastLoc from preferences, so getLastLoc returns a value right after creation.
        loadLastLoc();

		// The listeners exist before the notifying thread starts, since it iterates over them.
		for(Provider provider : Provider.values()) {
			if(provider != Provider.NONE) {
				mLocationProviderListeners.put(provider, new LocationProviderListener(this, "LocPrvd." + provider, provider));
			}
		}

		// Closed, so each block waits the whole update period unless killNotifyingThread opens it.
		mNotifyingThreadStop.close();
		mNotifyingThread = new Thread(new Runnable() {
			public void run() {
				// The do-while posts the notification once at once, then once per period until the
				// stop condition opens.
				do {
					updateNotification();
				} while(!mNotifyingThreadStop.block(Cfg.Ui.NOTIFICATION_UPDATE_PERIOD_MILLIS));
			}
        }, "LocTrkSrv.NotifUpdater");
		mNotifyingThread.start();
		
        // Register for Location Manager sampling
		mLocationListener = new SmartLocationListener(this, "Loc") {
			
			@Override
			public void onLocationChanged(Location location) {
				// Only the first fix is used: it is recorded with the listener's provider, then
				// the listener stops, and onStop releases the wake lock that sampleLocation took.
				addLocationToEPDF(getProvider(), location);
				stop();
			}
			
			@Override
			public void onStatusChanged(Status status) {
				switch(status) {
				case PROVIDER_AVAILABLE:
				case PROVIDER_ENABLED:
					break;
				default:
					// Any status other than available or enabled counts as a failure on the
					// provider that kill returns; tryAlternateProvider then either requests an
					// alternate sample or falls back and releases the wake lock.
					updateFailures(kill());
					tryAlternateProvider();
					break;
				}
			}
			
			@Override
			public void onStop() {
				mWakeLock.release();				
			}
			
			@Override
			public Provider requestLocationUpdates(Provider locationProvider,
					final long minTime, final float minDistance) {
				Provider result;
				// A request on an inactive provider, or while a sample is still running, isn't
				// registered: it reports PROVIDER_UNAVAILABLE, which takes the failure path, and
				// returns the current provider.
				if(!mLocationProviderListeners.get(locationProvider).isProviderActive() || isRunning()) {
					result = getProvider();
					onStatusChanged(Status.PROVIDER_UNAVAILABLE);
				} else {
					result = super.requestLocationUpdates(locationProvider, minTime, minDistance);
				}
				return result;
			}
			
			/** Increases sampling failure statistics. */
			private void updateFailures(Provider provider) {
				// NONE returns before logging, so a kill with no provider records nothing.
				synchronized(mLocationSamplingStats) {
					switch(provider) {
					case GPS: mLocationSamplingStats.gps.addFailure(); break;
					case NETWORK: mLocationSamplingStats.network.addFailure(); break;
					case NONE: return;
					default:
						Log.e(LOG_TAG, "Unhandled provider '" + getProvider() + "'");
						break;
					}
				}
				Log.d(LOG_TAG, "Failure on " + provider);
			}
		};

		// The first call always counts as a change because the period is still -1, so it starts
		// the provider listeners and arms the alarm.
		updateLocationSamplingSettings();
	}
	
	/**
	 * Reads the provider and period preferences and restarts listeners and alarm only when either
	 * differs from the values in use.
	 */
	private void updateLocationSamplingSettings() {
		synchronized(mLocationLock) {
			
			// Parse provider settings and deactivate the non-active ones
			//
			String k = getStringDI(this, R.string.pref_location_provider_key, R.string.pref_location_provider_def);
			
			// Every provider starts inactive, so the get in the loop below always finds an entry.
			Provider p1 = Provider.NONE, p2 = Provider.NONE; // p2 is the alternate provider
			HashMap<Provider, Boolean> activeProviders = new HashMap<Provider, Boolean>();
			for(Provider p : Provider.values()) {
				activeProviders.put(p, false);
			}
			
			// wifi selects NETWORK alone, gps selects GPS alone, and gps_wifi selects GPS with
			// NETWORK as the alternate.
			if(k.equals(getString(R.string.pref_location_provider_v_wifi))) {
				p1 = Provider.NETWORK;
			} else if(k.equals(getString(R.string.pref_location_provider_v_gps))) {
				p1 = Provider.GPS;
				logUIAction(GA_EVENT.pref_locat_prov_gps);
			} else if(k.equals(getString(R.string.pref_location_provider_v_gps_wifi))) {
				p1 = Provider.GPS;
				p2 = Provider.NETWORK;
				logUIAction(GA_EVENT.pref_locat_prov_gps_wirel);
			} else {
				Log.e(LOG_TAG, "Invalid location provider setting '" + k + "'");
				// An unrecognised setting keeps the providers already in use.
				p1 = mLocationProvider;
				p2 = mAlternateLocationProvider;
			}
			activeProviders.put(p1, true);
			activeProviders.put(p2, true);
			
			// The preference is a number of minutes as text: "15" gives 15 * 60 * 1000 = 900000
			// ms.
			long locationSamplingPeriodMillis = Long.valueOf(getStringDI(this, R.string.pref_location_period_key, R.string.pref_location_period_def)) * 60l * 1000l;
						
			// Restart only if changed
			if(p1 != mLocationProvider || p2 != mAlternateLocationProvider || locationSamplingPeriodMillis != mLocationSamplingPeriodMillis) {
				mLocationProvider = p1;
				mAlternateLocationProvider = p2;
				mCurrentLocationProvider = mLocationProvider;
				mLocationSamplingPeriodMillis = locationSamplingPeriodMillis;
				// The first arming waits the configured start delay; later restarts wait one full
				// period.
				mLocationSamplingTriggerMillis = mLocationSamplingTriggerMillis < 0 ? Cfg.Db.LOCATION_SAMPLING_TRIGGER_MILLIS : mLocationSamplingPeriodMillis;
				Log.i(LOG_TAG, "Starting location sampling: " + mLocationProvider +
						"(Alt = " + mAlternateLocationProvider + ") @ " + mLocationSamplingPeriodMillis / 1000 + " s, with delay " + mLocationSamplingTriggerMillis / 1000 + " s");
				// Stopped before the listeners change so no alarm fires in between;
				// startLocationSamplingAlarm stops it again anyway.
				stopLocationSamplingAlarm();
				for(Provider p : mLocationProviderListeners.keySet()) {
					LocationProviderListener lpl = mLocationProviderListeners.get(p);
					if(activeProviders.get(p)) {
						lpl.start();
					} else {
						lpl.stop();
					}
				}
				// Drops any fix still pending under the old settings.
				mLocationListener.stop();
				startLocationSamplingAlarm();
			}
		}
	}
	
	/**
	 * Passive listener for one provider, used to track that provider's state rather than to
	 * collect samples.
	 */
	class LocationProviderListener extends SmartLocationListener {
		private Provider mProvider;
		
		public LocationProviderListener(Context context, String name, Provider locationProvider) {
			super(context, name);
			mProvider = locationProvider;
		}

		@Override
		public Provider getProvider() {
			return mProvider;
		}

		public void start() {
			// Calling start again while registered does nothing.
			if(isRunning()) {
				return;
			}
			try {
	    		// If registration throws, the service shows a toast and shuts down.
	    		requestLocationUpdates(mProvider, Period.MILLIS_IN_A_DAY, 0l);
			} catch (Exception e) {
	            e.printStackTrace();
	            Toast.makeText(getApplicationContext(), "Unable to listen to a Location Manager. Exiting :-(", Toast.LENGTH_LONG).show();
	            shutdown();
			}
		}
	}
	
	private void restartLocationListener() {
		try {
    		// Min. time is one day and min. dist. is 0: the listener stops itself after the first fix
    		mLocationListener.requestLocationUpdates(mCurrentLocationProvider, Period.MILLIS_IN_A_DAY, 0l);
        } catch (Exception e) {
            e.printStackTrace();
            // Null marks that the one-shot listener couldn't be registered.
            mLocationListener = null;
            // No fix will come to release the wake lock that sampleLocation took.
            mWakeLock.release();
            Toast.makeText(getApplicationContext(), "Unable to listen to a Location Manager. Exiting :-(", Toast.LENGTH_LONG).show();
            shutdown();
        }
	}	

	long getLocationSamplingPeriodMillis() {
		return mLocationSamplingPeriodMillis;
	}
	
	/**
	 * Does nothing before the first onCreate has created the lock.
	 */
	static void tryAcquiringWakeLock() {
		if(mWakeLock != null) {
			mWakeLock.acquire();
		}
	}
	
	/**
	 * synchronized together with stopLocationSamplingAlarm, so the pending intent field is swapped
	 * by only one thread at a time.
	 */
	private synchronized void startLocationSamplingAlarm() {
		Log.d(LOG_TAG, "Starting sampling alarm");
		stopLocationSamplingAlarm();
		
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.setAction(Util.intentKey(this, AlarmReceiver.ACTION_NAME));
		// Request code 0 and no flags; an equal intent gives back a matching PendingIntent, so
		// cancel finds the alarm.
		mLocationSamplingAlarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		
		long alarmPeriodMillis = mLocationSamplingPeriodMillis;

		// With a 15-minute period after the first arming, the first alarm fires about 15 minutes
		// from now and then about every 15 minutes.
		long alarmTriggerMillis = System.currentTimeMillis() + mLocationSamplingTriggerMillis;
		
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		// Inexact, so the system may shift alarms to batch them; RTC_WAKEUP wakes the device.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				alarmTriggerMillis, alarmPeriodMillis, mLocationSamplingAlarmIntent);
	}

	private synchronized void stopLocationSamplingAlarm() {
		if(mLocationSamplingAlarmIntent != null) {
			Log.d(LOG_TAG, "Stopping sampling alarm");
			AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			alarmManager.cancel(mLocationSamplingAlarmIntent);
			mLocationSamplingAlarmIntent = null;
		}
	}
	
	/**
	 * Opening the condition makes the thread's block return true, and join waits for it to finish;
	 * if the join is interrupted, the field keeps the thread.
	 */
	private void killNotifyingThread() {
		if(mNotifyingThread != null) {
			Log.d(LOG_TAG, "Killing Notifying thread");
			mNotifyingThreadStop.open();
			try {
				mNotifyingThread.join();
	        } catch (InterruptedException e) {
	        	Log.d(LOG_TAG, "Failed killing Notifying thread");
	        	return;
	        }
			mNotifyingThread = null;
			Log.d(LOG_TAG, "Killed Notifying thread");
		}
	}

	
	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy() start");
		// The thread is stopped first, so it cannot post the notification again after the cancel.
		killNotifyingThread();		
		// The notification id is the same one that updateNotification posts under.
		mNotificationManager.cancel(MOOD_NOTIFICATIONS);
		for(LocationProviderListener lpl : mLocationProviderListeners.values()) {
			lpl.stop();
		}
		if(mLocationListener != null) {
			mLocationListener.stop();
		}
		
		super.onDestroy();
	}
	
	
	//
	// Location management
	//
	
	/** Samples location on indicated provider. */
	private void sampleLocation(Provider locationProvider) {
		// Holds the same lock as updateLocationSamplingSettings, so the provider fields stay fixed
		// during the choice.
		synchronized(mLocationLock) {
			// Any provider other than the primary is a fallback; NONE means no alternate is set,
			// so there is nothing to sample.
			if(locationProvider != mLocationProvider) {
				if(locationProvider == Provider.NONE) {
					Log.e(LOG_TAG, "Unexpected provider " + locationProvider + ", ignoring it");
					return;
				}
				if(mCurrentLocationProvider != mLocationProvider) {
					Log.e(LOG_TAG, "Unexpected current provider " + mCurrentLocationProvider + ", proceeding anyway");
				}
				Log.d(LOG_TAG, "Falling back to alternate provider " + locationProvider);
			}
			// Store current provider for later sample acquiring
			mCurrentLocationProvider = locationProvider;
			// We try using the provider only if active. Even if it's the only one available, this is fallback to last loc.
			if(!mLocationProviderListeners.get(mCurrentLocationProvider).isProviderActive()) {
				// The wake lock isn't held here; tryAlternateProvider's release is a no-op when
				// nothing is held.
				tryAlternateProvider();
			} else {
				// Held until the fix arrives or the failure path runs.
				mWakeLock.acquire();
				restartLocationListener();
			}
		}
	}
	
	/**
	 * Returns true when an alternate sample was requested; otherwise it stores the last location
	 * if allowed and releases the wake lock, since no fix will come.
	 */
	private boolean tryAlternateProvider() {
		synchronized(mLocationLock) {
			boolean result;
			if(_tryAlternateProvider()) {
				result = true;
			} else {				
				_tryFallbackToLastLoc();
				mWakeLock.release();
				result = false;
			}
			return result;
		}
	}
	
	private boolean _tryAlternateProvider() {
		boolean result;
		// A sample that is already on the alternate doesn't fall back again, which stops the chain
		// after one retry.
		if(mCurrentLocationProvider != mLocationProvider) {
			// Nothing to do, was already on override
			result = false;
		} else if(mAlternateLocationProvider == Provider.NONE) {
			result = false;
		} else if(!mLocationProviderListeners.get(mAlternateLocationProvider).isProviderActive()) {
			result = false;
		} else {
			// We send an intent that initiates a sampling on the alternate provider
			Intent awakeServiceIntent = new Intent(this, LocationTrackingService.class);
			// Debug extra naming the sender of this request.
			awakeServiceIntent.putExtra(Util.intentKey(this, Cfg.Log.INTENT_KEY_DEBUG), LOG_TAG + ".altProv");
			awakeServiceIntent.putExtra(intentKey(this, LocationTrackingService.INTENT_KEY_ACTION_REQUEST), LocationTrackingService.ActionRequest.ALTERNATE_SAMPLE_LOCATION.ordinal());
			startService(awakeServiceIntent);
			result = true;
		}
		return result;
	}
			
	/**
	 * Only with the use-last preference set: the last location is copied with the current time, so
	 * the gap is credited to the same place. Example: last at 10:00, now 10:15, 15-minute period:
	 * 15 min ≤ 45 min, so it is stored with provider NONE.
	 */
	private boolean _tryFallbackToLastLoc() {
		boolean result = false;

		if(getBooleanDI(this, R.string.pref_location_use_last_key, R.string.pref_location_use_last_def)) {
			Location last = getLastLoc();
			if(last != null) {
				Location current = new Location(last);
				current.setTime(System.currentTimeMillis());
				
				long deltaTime = current.getTime() - last.getTime();
				if(!validLocationSamplingDeltaTime(deltaTime)) {
					Log.i(LOG_TAG, "No location provider available, and delta time is out of bounds: " + deltaTime / (60 * 1000) + " mins");
				} else {
					addLocationToEPDF(Provider.NONE, current);
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Picks one notification in priority order: a disabled running provider, then an unavailable
	 * running provider with no usable alternate, then the plain status; each return passes through
	 * finally, which posts or cancels.
	 */
	private void updateNotification() {
		boolean showNotifications = false;
		PendingIntent contentIntent = null;
		CharSequence text = null;
		int icon = -1;
		
		try {
			for(LocationProviderListener lpl : mLocationProviderListeners.values()) {
				// Running but disabled: the notification opens the location source settings.
				if(lpl.isRunning() && !lpl.isProviderEnabled()) {
					showNotifications = true;
					icon = R.drawable.ic_statusbar_red;
					Intent notificationIntent;
					switch(lpl.getProvider()) {
					case GPS:
						text = getString(R.string.notification_enable_gps_localization);
						notificationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						break;
					case NETWORK:
						text = getString(R.string.notification_enable_wireless_localization);
						notificationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						break;
					default:
						text = "??????????????";
						notificationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						Log.e(LOG_TAG, "Unhandled location provider '" + lpl.getProvider() + "'");
						break;
					}				
					contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
					return;
				}
			}
			for(LocationProviderListener lpl : mLocationProviderListeners.values()) {
				// An unavailable primary doesn't warn when an active alternate exists; any other
				// running provider that is unavailable does.
				if(lpl.isRunning() && !lpl.isProviderAvailable() && 
					(lpl.getProvider() != mLocationProvider || mAlternateLocationProvider == Provider.NONE
					|| !mLocationProviderListeners.get(mAlternateLocationProvider).isProviderActive())) {
					showNotifications = true;
					icon = R.drawable.ic_statusbar_red;
					Intent notificationIntent = null;
					switch(lpl.getProvider()) {
					case GPS:
						text = getString(R.string.notification_no_gps);
						notificationIntent = new Intent(Settings.ACTION_SETTINGS);
						break;
					case NETWORK:
						text = getString(R.string.notification_enable_connectivity);
						notificationIntent = new Intent(Settings.ACTION_SETTINGS);
						break;
					default:
						text = "??????????????";
						notificationIntent = new Intent(Settings.ACTION_SETTINGS);
						Log.e(LOG_TAG, "Unhandled location provider '" + lpl.getProvider() + "'");
						break;
					}
					contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
					return;
				}
			}
			
			// Status bar notification
			if(getBooleanDI(this, R.string.pref_notifs_stat_bar_key, R.string.pref_notifs_stat_bar_def)) {
				showNotifications = true;
				icon = R.drawable.ic_statusbar;
				// Shows the time only once some time has been recorded today.
				if(mTotalTimeToday > 0) {
					text = "Recorded " + formatTimeHM(mTotalTimeToday) + " of your time today";
				} else {
					text = "Recording your time...";
				}
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Fennetro.class), 0);
				return;
			}
		} finally {
			// Runs after every return above; when no case matched, all of the app's notifications
			// are cancelled.
			if(showNotifications) {
				// Yes, we create a new contentIntent everytime, but updateNotification() shouldn't
				// be called that often (PS: well, it's just at 5 secs interval ;-P )
				
		    	// Set the icon, scrolling text and timestamp
			    Notification notification = new NotificationCompat.Builder(this)
			    .setSmallIcon(icon)		    
			    .setWhen(System.currentTimeMillis())
			    .setContentTitle(getString(R.string.not_title))
				.setContentText(text)
				.setContentIntent(contentIntent)
				.build();
			    
			    // Assigning flags replaces the builder's flags with just ongoing, so the user
			    // can't dismiss the notification.
			    notification.flags = Notification.FLAG_ONGOING_EVENT;
	
			    // Send the notification.
			    // We use a layout id because it is a unique number.  We use it later to cancel.
				mNotificationManager.notify(MOOD_NOTIFICATIONS, notification);
			} else {
				mNotificationManager.cancelAll(); // only need to cancel ours anyway
			}
		}
	}

	
	/**
	 * Clears ld, loads all tags and the period's clustered points, thins the points, and adds the
	 * last location if little time is recorded.
	 */
	public void loadLocationData(LocationData ld, Period period) {
		
		ld.clear();
		loadTags(ld.getTags());
		
		final ClustLocationData clustLocBase = ld.getClustLocBase();
		
		Long millisStart = period.getStart(true).getTimeInMillis();
		Long millisEnd = period.getEnd(true).getTimeInMillis();
		
		loadClustLocBase(clustLocBase, millisStart, millisEnd, DatabaseHelper.LoadOrder.LATITUDE, null, AddType.ADD_USING_CLUSTERING_WITHOUT_TIME_LIMITS);
		ld.updateCoordLimits();
		
		// Drop short points, raising the duration threshold, until at most 600 points are left
		long mmtt = 60 * 1000;
		float timeAdjust = 0;
		// Point 0 is never removed. The threshold starts at one minute and grows by 20% per pass
		// (60 s, 72 s, 86.4 s, ...) until the size limit is met.
		while(clustLocBase.size() > 1 && clustLocBase.size() > LocationData.MAX_INITIAL_LOCATIONS) {
			for(int ii = 1; ii < clustLocBase.size(); ii++) {
				if(clustLocBase.get(ii).getDuration() < mmtt) {
					timeAdjust += (float)clustLocBase.get(ii).getDuration(); 
					clustLocBase.remove(ii);
					// Steps back so the element moved into this index is checked too.
					--ii;
				}
			}
			mmtt *= 1.2;
		}
		
		// Spread the time of the dropped points over the remaining ones
		int numPoints = clustLocBase.size();
		// Example: 30 minutes dropped over 600 remaining points adds 3000 ms to each, so the total
		// duration stays about the same.
		long durAdjustment = (long)(timeAdjust / (float)numPoints);
		for(int ii = 0; ii < clustLocBase.size(); ii++) {
			clustLocBase.get(ii).addDuration(durAdjustment);
		}
		
		ld.refreshClustLoc();
		// Adding last loc when less than 10 minutes are recorded
		if(clustLocBase.size() == 0 || clustLocBase.getTotalDuration() < 10 * 60 * 1000) {
			if(getLastLoc() != null) {
				ld.isLastLocAdded = true;
				LocationWithDuration lastWithDuration = new LocationWithDuration(getLastLoc(), 1);
				clustLocBase.addNew(lastWithDuration);
			}
		}
		
		Log.d(LOG_TAG, "There are " + clustLocBase.size() + " after loadLocationData()");
	}
	
	/**
	 * Clears the target and adds each stored point in [millisMin, millisMax] with the given
	 * clustering mode. The helper lock is held throughout, and the helper is closed afterwards
	 * even on failure.
	 */
	void loadClustLocBase(ClustLocationData clustLocBase,
			long millisMin, long millisMax, DatabaseHelper.LoadOrder ord,
			DatabaseHelper.CoordLimits cLim, AddType clusteringMode) {
		Cursor cEPDF = null;
		synchronized (mDbHelper) {
			try {
				cEPDF = mDbHelper.getEPDFPoints(millisMin, millisMax, ord, cLim);
				clustLocBase.clear();
				// An empty cursor leaves the target empty.
				if(cEPDF.moveToFirst()) {
					do {
						loadEPDFLocationFromCursor(cEPDF, clustLocBase, millisMin, millisMax, clusteringMode);
					} while(cEPDF.moveToNext());
				}
				
			} finally {
				if(cEPDF != null) {
					cEPDF.close();
				}
				mDbHelper.close();
			}
		}
	}
	
	/**
	 * Replaces the tags' contents with every stored tag, under the helper lock, closing cursor and
	 * helper afterwards.
	 */
	private void loadTags(TagsData mTags) {
		synchronized (mDbHelper) {
			Cursor c = null;
			try {
				c = mDbHelper.getTags();
				mTags.clear();
				if(c.moveToFirst()) {
					do {
						loadTagFromCursor(c, mTags);
					} while(c.moveToNext());
				}
			} finally {
				if(c != null) {
					c.close();
				}
				mDbHelper.close();
			}
		}
	}
	
	/* ******** Loading from different container types: locations, tags, etc. *********** */
	
	private void loadEPDFLocationFromCursor(Cursor c,
			ClustLocationData clustLocData,
			long min, long max, AddType clusteringMode) {
		// A point whose time-out passes the end of its UTC hour is moved back so it ends inside
		// that hour. Example: hour 10:00 to 11:00, time-out 11:10 gives backMs = 10 min. If that
		// would start before min, the shift is getTime() - min instead.
		LocationWithDuration lwd = readEPDFLocationFromCursor(c);
		DataPeriod period = new DataPeriod(lwd.getTime());
		
		if(lwd.getTimeOut() > period.getEnd()) {
			long backMs = lwd.getTimeOut() - period.getEnd();
			if(lwd.getTimeIn() - backMs < min) {
				clustLocData.add(lwd.moveBackInTime(lwd.getTime() - min), clusteringMode);
			} else {
				clustLocData.add(lwd.moveBackInTime(backMs), clusteringMode);
			}
		} else {
			clustLocData.add(lwd, clusteringMode);
		}
	}
	
	private void loadTagFromCursor(Cursor c, TagsData mTags) {

		TagsData.TagType type = null;
		try {
			// Column 9 holds the tag type's name; names the enum doesn't know become UNKNOWN
			// rather than failing the load.
			type = TagsData.TagType.valueOf(c.getString(9));
		} catch(IllegalArgumentException iae) {
			Log.e(LOG_TAG, iae.toString());
			type = TagsData.TagType.UNKNOWN;
		}
		// Columns 0 to 4 give the location as in readEPDFLocationFromCursor, and columns 5 to 9
		// give the tag's own fields.
		mTags.add(mTags.new Tag(c.getString(8), type, readEPDFLocationFromCursor(c), c.getFloat(5), new Period(c.getLong(6), c.getLong(7))));
	}
	
	private LocationWithDuration readEPDFLocationFromCursor(Cursor c) {
		// A time-out of 0 means none is stored, which selects the constructor without it; columns
		// 3 and 2 are passed in that order.
		long time_out = c.getLong(4);
		final LocationWithDuration result = time_out == 0 ?
				new LocationWithDuration(c.getDouble(0), c.getDouble(1), c.getLong(3), c.getLong(2)) :
				new LocationWithDuration(c.getDouble(0), c.getDouble(1), c.getLong(3), c.getLong(2), time_out);
		return result;
	}
	
	/* Saving to the sqlite DB */
	
	private void saveTodayClustLocBase(ClustLocationData clustLocBase, long millisMin, long millisMax) {
		// Replaces the stored points in [millisMin, millisMax] with the given ones; flush in
		// finally writes buffered inserts even if an insert throws.
		synchronized (mDbHelper) {
			EPDFPointSequenceInserter epdfSequenceInserter = null;
			try {
				mDbHelper.clearTodaysEPDF(millisMin, millisMax);
								
				epdfSequenceInserter = mDbHelper.getEPDFPointSequenceInserter();
				for(int ii = 0; ii < clustLocBase.size(); ii++) {
					epdfSequenceInserter.insert(clustLocBase.get(ii));
				}
			} finally {
				if(epdfSequenceInserter != null) {
					epdfSequenceInserter.flush();
				}
				mDbHelper.close();
			}
		}
	}

	
	/**
	 * Main method for recording a location into the EPDF db.
	 * 
	 * @param current Current (last registered) location
	 */
	private boolean addLocationToEPDF(Provider provider, Location current) {
		// A null fix is logged and not recorded.
		if(current == null) {
        	Log.e(LOG_TAG, "NullLoc");
        	return false;
		}
        
		// With no last location there is no interval yet: the fix becomes the start point, the
		// first-fix listener is told, and the method returns false.
		Location last = loadLastLoc();
		if(last == null) {
			saveLastLoc(current);
			if(this.onFirstFixListener != null) {
				onFirstFixListener.onFirstFix(current);
			}
			return false;
		}
		
		return addLocationWithDurationToEPDF(provider, last, current);
	}
	
	/**
	 * Adds the time spent at last, up to current, into the EPDF db,
	 * splitting it at hour boundaries.
	 * */
	private boolean addLocationWithDurationToEPDF(Provider provider, Location last, Location current) {
		// Each pass stores the part of the interval that falls in last's UTC hour. Example: last
		// 10:50, current 11:05: the first pass adds 10 min to hour 10 and moves last to 11:00, and
		// the second adds 5 min to hour 11.
		synchronized (mLastUpdateTimeStamp) {
			mLastUpdateTimeStamp = System.currentTimeMillis();
			synchronized (mDbHelper) {
				for(;;) {
					long back = last.getTime();
					
					long deltaTimeTot = current.getTime() - last.getTime();
					// Gaps that are negative or longer than three periods (45 min with a 15-minute
					// period) record nothing; current becomes the new start point.
					if(!validLocationSamplingDeltaTime(deltaTimeTot)) {
						Log.i(LOG_TAG, "Delta time out of bounds: " + deltaTimeTot / (60 * 1000) + " mins");
						// Shoot last and record new one next time
						saveLastLoc(current);
						break;
					}
					
					Location nextLast = null; // flag for no next advancement for now
					long deltaTime = deltaTimeTot;
					DataPeriod period = new DataPeriod(back);
					LocationWithDuration lwdToAdd;
					if(back + deltaTime > period.getEnd()) {
						// The current location will be added only partially, the rest when we move to next hour
						nextLast = new Location(last);
						nextLast.setTime(period.getEnd()); // move!
						
						deltaTime = period.getEnd() - back;
						lwdToAdd = new LocationWithDuration(last, deltaTime);		 				
					} else {
						lwdToAdd = new LocationWithDuration(last, deltaTime);
					}
					
					ClustLocationData clustLocBase = new ClustLocationData(null);
					// The hour's stored points are loaded, the new stretch is clustered in, and
					// the whole hour is written back.
					loadClustLocBase(clustLocBase, period.getStart(), period.getEnd(), DatabaseHelper.LoadOrder.LATITUDE, null, AddType.ADD_USING_CLUSTERING_WITHOUT_TIME_LIMITS);
					
					long totalTimeBefore = clustLocBase.getTotalDuration();
					clustLocBase.add(lwdToAdd, AddType.ADD_USING_CLUSTERING_WITHOUT_TIME_LIMITS);
					clustLocBase.clusterOnAllData(false);
					long totalTimeAfter = clustLocBase.getTotalDuration();
					
					// Adding time must raise the hour's total; if it doesn't, nothing is saved and
					// last isn't moved.
					if(totalTimeAfter <= totalTimeBefore) {
						Log.e(LOG_TAG, "Total time decreases after cluserOnAllData()");
						return false;
					}
					saveTodayClustLocBase(clustLocBase, period.getStart(), period.getEnd());
					ClustLocationData clustLocBaseDay = new ClustLocationData(null);
					// Today's total, from midnight over 24 hours, feeds the status-bar text.
					long dateMidnightMillis = Util.getDateMidnightOfDaysBack(0).getTimeInMillis();
					loadClustLocBase(clustLocBaseDay, dateMidnightMillis, dateMidnightMillis + Period.MILLIS_IN_A_DAY, DatabaseHelper.LoadOrder.LATITUDE, null, AddType.ADD_USING_CLUSTERING_WITHOUT_TIME_LIMITS);
					mTotalTimeToday = clustLocBaseDay.getTotalDuration();
					
					synchronized(mLocationSamplingStats) {
						// The start is set from the first stored interval, and time runs from
						// there to the latest fix.
						if(mLocationSamplingStats.startTime <= 0) {
							mLocationSamplingStats.startTime = last.getTime();
						}
						mLocationSamplingStats.time = current.getTime() - mLocationSamplingStats.startTime;
						switch(provider) {
						case GPS: mLocationSamplingStats.gps.addTime(lwdToAdd.getDuration()); break;
						case NETWORK: mLocationSamplingStats.network.addTime(lwdToAdd.getDuration()); break;
						case NONE: mLocationSamplingStats.lastLoc.addTime(lwdToAdd.getDuration()); break;
						default:
							Log.e(LOG_TAG, "Unhandled provider '" + provider + "'");
							break;
						}
					}
					
					// No hour boundary was crossed, so the whole interval is stored.
					if(nextLast == null) {
						saveLastLoc(current);
						return true;
					}
					
					// Saving the boundary point means a later failure resumes from the start of
					// the next hour.
					saveLastLoc(nextLast);
					last = nextLast;
				}
				
				return false;
			}
		}
	}
	
	/**
	 * Accepts 0 up to three sampling periods: with a 15-minute period, 0 to 2700000 ms.
	 */
	private boolean validLocationSamplingDeltaTime(long deltaTime) {
		return deltaTime >= 0 && deltaTime <= mLocationSamplingPeriodMillis * 3;
	}

	/**
	 * Returns a time stamp of the last database update.
	 * 
	 * Time stamps are returned as the number of milliseconds
	 * since January 1, 1970 00:00:00.0 UTC.
	 * 
	 * @return a timestamp of the last database update.
	 * 
	 * @see System#currentTimeMillis()
	 * @see java.util.Date#getTime()
	 * @see Calendar#getTimeInMillis()
	 */
	public long lastUpdateTimeStamp() {
		synchronized (mLastUpdateTimeStamp) {
			return mLastUpdateTimeStamp;
		}
	}

	/**
	 * True when the network provider is available, or when its listener isn't running.
	 */
	boolean is3gConnected() {
		LocationProviderListener lpl = mLocationProviderListeners.get(Provider.NETWORK);
		return lpl.isProviderAvailable() || !lpl.isRunning();
	}
	
	/**
	 * The UTC hour containing a time: 10:37:12 UTC gives a start of 10:00:00.000 and an end one
	 * period length later.
	 */
	class DataPeriod {
		private long startTime, endTime;
				
		public DataPeriod(long time) {
			Calendar cal = startingHourOfMillis(time);
			startTime = cal.getTimeInMillis();
			endTime = startTime + LocationData.PERIOD_LENGTH_MS; // Aka, + 1 h
		}
		
		public long getStart() {return startTime;}
		public long getEnd() {return endTime;}

		private Calendar startingHourOfMillis(long lwdStartTime) {
			// UTC is used so hour boundaries don't depend on the device's time zone.
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.setTimeInMillis(lwdStartTime);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			return c;
		}
	}
	
	//
	// Stuff for keeping stats
	//
	
	public static class SimpleLocationSamplingStats {
		/**
		 * A node in a tree of counters; failures are also added to each parent, time is not.
		 */
		public long time = 0;
		public long failures = 0;
		public String name;
		private SimpleLocationSamplingStats mParent;
		private ArrayList<SimpleLocationSamplingStats> mChildren = new ArrayList<SimpleLocationSamplingStats>();
		
		public SimpleLocationSamplingStats(String name) {
			this(name, null);
		}

		public SimpleLocationSamplingStats(String name, SimpleLocationSamplingStats parent) {
			this.name = name;
			mParent = parent;
			if(mParent != null) {
				mParent.mChildren.add(this);
			}
		}
		
		/**
		 * Example: a failure on the gps child raises gps.failures and also the parent's total.
		 */
		public synchronized long addFailures(long n) {
			failures += n;
			if(mParent != null) {
				mParent.addFailures(n); // Add to parent too
			}
			return failures;
		}

		public long addFailure() {
			return addFailures(1);
		}
		
		/**
		 * Only this node's time changes; the root's time is set directly by the recording code.
		 */
		public long addTime(long t) {
			time += t;
			return time;
		}
		
		/**
		 * Resets this node and, recursively, all its children.
		 */
		public synchronized void reset() {
			time = 0;
			failures = 0;
			for(SimpleLocationSamplingStats child : mChildren) {
				child.reset();
			}
		}
		
		/**
		 * Nested form, e.g. tot[time, n fails, gps[...], ntwk[...], last[...]].
		 */
		@Override
		public String toString() {
			String s = name +
					"[" + formatTimeHM(time) + ", " + failures + " fails";
			for(SimpleLocationSamplingStats child : mChildren) {
				s += ", " + child;
			}
			s += "]";
			return s;
		}
	}
	
	/**
	 * Root named "tot"; each child registers itself with it in its constructor, so failures on
	 * gps, network or lastLoc also count here.
	 */
	public static class LocationSamplingStats extends SimpleLocationSamplingStats {
		long startTime = -1;
		SimpleLocationSamplingStats gps = new SimpleLocationSamplingStats("gps", this);
		SimpleLocationSamplingStats network = new SimpleLocationSamplingStats("ntwk", this);
		SimpleLocationSamplingStats lastLoc = new SimpleLocationSamplingStats("last", this);
		
		LocationSamplingStats() {
			super("tot");
		}		
	}
	
	/**
	 * Checks isHeld before acquiring or releasing, so repeated acquires hold the lock once and a
	 * release with nothing held does nothing.
	 */
	class MyWakeLock {
	    private WakeLock mWakeLock;
		
		public MyWakeLock(Context parent) {
		    PowerManager powerManager = (PowerManager) parent.getSystemService(Context.POWER_SERVICE);            
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
		}
		
		public void acquire() {
			synchronized(mWakeLock) {
				if(!mWakeLock.isHeld()) {
					mWakeLock.acquire();
				}
			}
		}
		
		public synchronized void release() {
			synchronized(mWakeLock) {
				if(mWakeLock.isHeld()) {
					mWakeLock.release();
				}
			}
		}
	}

    //
    // Location data persistence
    //
	
	/**
	 * Returns the last known location. 
	 */
	public Location getLastLoc() {
		// Returns only the in-memory value; it is null until a location is loaded or saved.
		return mLastLoc;
	}
	
	/**
	 * Stores the last location to persistence. 
	 * */
	private void saveLastLoc(Location l) {
		// A copy, so later changes to the caller's object don't change the stored start point.
		mLastLoc = new Location(l);
		// Latitude and longitude are stored as floats, so a reloaded location has float precision.
		Preferences.edit(this).
		putFloatV(R.string.pref_last_loc_lat, (float)mLastLoc.getLatitude()).
		putFloatV(R.string.pref_last_loc_lon, (float)mLastLoc.getLongitude()).
		putLongV(R.string.pref_last_loc_time, mLastLoc.getTime()).commit();
	}
	
	/**
	 * Loads and sets last loc from persistence if it wasn't already loaded.
	 * @return The last loc (can be null!) 
	 */
	private Location loadLastLoc() {
		Location result;
		if(mLastLoc != null) {
			// Reuse already loaded last loc
			result = mLastLoc;
		} else {
			// All three keys must exist; a partial set counts as no last location.
			if(Preferences.contains(this, R.string.pref_last_loc_lat) &&
			   Preferences.contains(this, R.string.pref_last_loc_lon) &&
			   Preferences.contains(this, R.string.pref_last_loc_time)) {
				Log.d(LOG_TAG, "Loading last loc");
				// Built with an empty provider name, since only coordinates and time are
				// persisted.
				result = new Location("");
				result.setLatitude(getFloatDV(this, R.string.pref_last_loc_lat, 0));
				result.setLongitude(getFloatDV(this, R.string.pref_last_loc_lon, 0));
				result.setTime(getLongDV(this, R.string.pref_last_loc_time, 0L));
				mLastLoc = result;
			} else {
				Log.d(LOG_TAG, "No last loc found");
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Clears the persisted last loc.
	 * The last loc already held in memory is kept.
	 */
	public void clearLastLoc() {
		Preferences.edit(this).
		remove(R.string.pref_last_loc_lat).
		remove(R.string.pref_last_loc_lon).
		remove(R.string.pref_last_loc_time).commit();
	}

}
