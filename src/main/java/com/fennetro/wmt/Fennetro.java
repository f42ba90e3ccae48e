/*
 * Runs the app's main map screen and its startup. It restores detached dialogs after a
 * configuration change, starts and binds the location tracking service, and resolves pro status
 * from a local cache and an in-app billing inventory query that has a ten-second timeout. Once the
 * inventory status settles, postInventorySetup applies the pro and ads settings and starts a chain
 * of startup dialogs; each dialog re-enters showStartupDialogs when it closes. Dialog listeners
 * reach the current activity through the dialog's parent rather than a captured instance, because
 * dialogs are carried over to the new instance after a rotation. Menu and preferences results come
 * back as ActionRequest values that onActionRequest dispatches.
 */
package com.fennetro.wmt;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.maps.MapActivity;
import com.fennetro.wmt.GoogleAnalytics.GA_EVENT;
import com.fennetro.wmt.GoogleAnalytics.GA_TIMING;
import com.fennetro.wmt.GoogleAnalytics.GA_TIMINGS_ACTIONS;
import com.fennetro.wmt.billing.util.IabHelper;
import com.fennetro.wmt.billing.util.IabResult;
import com.fennetro.wmt.billing.util.Inventory;
import com.fennetro.wmt.billing.util.Purchase;
import com.fennetro.wmt.db.DatabaseHelper;
import com.fennetro.wmt.locationData.ClustLocationData;
import com.fennetro.wmt.locationData.Period;
import com.fennetro.wmt.ui.ActiveDialogs;
import com.fennetro.wmt.ui.CustomMenu;
import com.fennetro.wmt.ui.DetachableAlertDialog;
import com.fennetro.wmt.ui.DetachableDialog;
import com.fennetro.wmt.ui.DetachableProgressDialog;
import com.fennetro.wmt.ui.HalfScreenScrollView;
import com.fennetro.wmt.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Implements ActiveDialogs.Provider so that dialogs and the import/export task can reach the
 * dialog collection of whichever instance they are currently attached to.
 */
public class Fennetro extends MapActivity implements ActiveDialogs.Provider {

	private static final String LOG_TAG = "App";
	/**
	 * Created only by startAds and otherwise null; updateAds destroys it and clears it when
	 * mShowAds turns false, and onDestroy destroys it as well.
	 */
	private AdView mAdView = null;

	/**
	 * Shown in onCreate unless one was restored, and dismissed by showStartupDialogs2 once the
	 * inventory status allows the startup dialogs.
	 */
	private DetachableProgressDialog mStartupProgressDialog = null;
	/**
	 * Holds the dialog currently shown by the startup chain. While it is still in mActiveDialogs,
	 * showStartupDialogs2 returns at once and leaves that dialog to restart the chain when it
	 * closes.
	 */
	private DetachableDialog mStartupDialog = null;
	private Object mStartupDialogLock = new Object();
	/**
	 * Set by shutdownApp and by a fatal complain. When it is set, onStart, onResume, onRestart and
	 * onStop skip analytics, ads and PIN handling, and the startup chain shows nothing more.
	 */
	private boolean mShuttingDown = false;
	/**
	 * Becomes true the first time postInventorySetup gets past its status switch, so the startup
	 * dialogs are launched only once. It is carried through configuration changes by
	 * OnConfigurationChangeData.
	 */
	private boolean mGuiStarted = false;
	private MenuMain mMenuMain = null;
	private Object mMenuLock = new Object();
	private LocationTrackingService mLocationTrackingService = null;
	private boolean mServiceBound = false;
	/**
	 * False after a configuration-change restart; otherwise taken from the PIN preference in
	 * onCreate and again in onStop. Showing the PIN dialog resets it to false, so each return to
	 * the app asks at most once.
	 */
	private boolean mPinRequired = true;
	/**
	 * Set by the startActivity and startActivityForResult overrides and cleared in onResume. It
	 * keeps onStop from requiring the PIN when the app itself opened another activity, such as
	 * preferences or a share chooser.
	 */
	private boolean mStartedOwnActivity = false;
	/**
	 * Set only by shutdown(); onDestroy then also stops the bound service instead of only
	 * unbinding from it.
	 */
	private boolean mServiceShutdownRequired = false;
	/**
	 * Read and written by the billing listeners, the timeout thread's runnable and the startup
	 * chain; its value decides whether postInventorySetup applies anything and whether startup
	 * dialogs may run.
	 */
	private InventoryStatus mInventoryStatus = InventoryStatus.IDLE;
	private Thread mInventoryTimeOutThread = null;
	private boolean mIsPro = false;
	private boolean mShowAds = false;
	private IabHelper iabHelper;
	ActiveDialogs mActiveDialogs = new ActiveDialogs();
	private WelcomeButtonAnimation mWelcomeButtonAnimation;
	InOuts mInOuts;
	Tags mTags;
	MapLocationOverlay mMapLocationOverlay;
	private View mTopView;
	
	/**
	 * IDLE is the value before onCreate. QUERYING lasts while billing setup and the query run, and
	 * FAST_READY is used when the cache already gave a valid pro state. FAILURE is turned into
	 * TIMEOUT by postInventorySetup, and READY into APPLIED once the cache is updated.
	 * TIMEOUT_NOTIFIED marks that the timeout dialog was shown.
	 */
	enum InventoryStatus {
		IDLE,
		QUERYING,
		FAILURE,
		READY,
		FAST_READY,
		APPLIED,
		TIMEOUT,
		TIMEOUT_NOTIFIED,
	}

	/**
	 * Actions requested by the main menu and by the preferences activity. The preferences result
	 * carries the ordinal as an int extra, decoded with values()[...], so reordering these
	 * constants changes what stored or in-flight ints mean.
	 */
	public enum ActionRequest {
		NO_ACTION,
		BUY_PRO,
		SHUTDOWN,
		GPLAY_REVIEW,
		EMAIL_FEEDBACK,
		SHOW_GUIDE,
		SET_PERIOD_WIDTH,
		SET_PERIOD_WIDTH_FROM_TO,
		SET_MAP_VIEW,
		SHARE_SCREEN,
		SHOW_PREFERENCES,
		EXPORT_DB,
		IMPORT_DB,
	};
	
	/**
	 * Base names for intent extras; each is passed through Util.intentKey before it is put into or
	 * read from an intent.
	 */
	static final String INTENT_KEY_ACTION_REQUEST = "ActionRequest";
	static final String INTENT_KEY_DB_TYPE = "DbType";
	static final String INTENT_KEY_DEBUG = "Debug";
	static final String INTENT_KEY_PREFS_IS_PRO = "PrefIsPro";
	
	/**
	 * Returned by onRetainNonConfigurationInstance. The two booleans only record whether the
	 * startup dialogs existed; onCreate finds the dialog objects again among the restored active
	 * dialogs.
	 */
	static class OnConfigurationChangeData  {
		public ActiveDialogs mActiveDialogs;
		public boolean mHasStartupProgressDialog;
		public boolean mHasStartupDialog;
		public boolean mGuiStarted;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Dialogs are detached from this instance before the collection is cloned, so the new
		// instance can attach them to itself in onCreate.
		mActiveDialogs.detachAll();

		OnConfigurationChangeData occd = new OnConfigurationChangeData();
		occd.mActiveDialogs = (ActiveDialogs) mActiveDialogs.clone();
		occd.mHasStartupProgressDialog = (mStartupProgressDialog != null);
		occd.mHasStartupDialog = (mStartupDialog != null);
		occd.mGuiStarted = mGuiStarted;
		return occd;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean quickRestart = false;
		boolean doNotShowUi = false;
		
		//initializing analytics
		new GoogleAnalytics(this,this);
		
		Log.i(LOG_TAG, "Creating app");
		super.onCreate(savedInstanceState);

		// Non-null only when the activity is recreated after a configuration change. The dialogs
		// are then reattached and shown again, and the restart counts as quick, so the PIN is not
		// asked again.
		OnConfigurationChangeData occd = (OnConfigurationChangeData) getLastNonConfigurationInstance();
		if (occd != null) {
			mActiveDialogs = occd.mActiveDialogs;
			mActiveDialogs.attachAll(this);
			mActiveDialogs.showAll();
			quickRestart = true;

			/* If any dialog contains the PIN dialog, then do not
			 * show the app UI.
			 */
			for (Object o: mActiveDialogs.getObjects()) {
				if (o instanceof DialogPin) {
					doNotShowUi = true;
					continue;
				}
				if (occd.mHasStartupProgressDialog && mStartupProgressDialog == null) {
					try {
						mStartupProgressDialog = (DetachableProgressDialog) o;
						continue;
					} catch (ClassCastException cce) {
						// ignore
					}
				}
				if (occd.mHasStartupDialog && mStartupDialog == null) {
					try {
						mStartupDialog = (DetachableAlertDialog) o;
					} catch (ClassCastException cce) {
						// ignore
					}
				}
			}
			mGuiStarted = occd.mGuiStarted;
		}

		// The working directory is created up front; mkdirs does nothing when the directory
		// already exists.
		File wDir = Cfg.System.getExternalStorageDirectory();
		Log.d(LOG_TAG, "Creating working directory '" + wDir + "' if it does exist yet");
		wDir.mkdirs();

		Log.d(LOG_TAG, "Starting service (if not started yet)");
		// The service is started explicitly as well as bound, so it keeps running after this
		// activity unbinds. The extra passes LOG_TAG under the debug key.
		Intent startServiceIntent = new Intent(Fennetro.this, LocationTrackingService.class);
		startServiceIntent.putExtra(Util.intentKey(this, Cfg.Log.INTENT_KEY_DEBUG), LOG_TAG);
		Fennetro.this.startService(startServiceIntent);

		// A progress dialog restored from a configuration change is reused rather than shown a
		// second time.
		if (mStartupProgressDialog == null) {
			mStartupProgressDialog = DetachableProgressDialog.show(Fennetro.this, "",
					Fennetro.this.getString(R.string.dia_startup_text), true, false);
			mActiveDialogs.add(mStartupProgressDialog);
		}
		
		// requestWindowFeature has to come before setContentView, or Android rejects the feature
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		mTopView = findViewById(R.id.top_view);
		// The main view stays invisible until it is known that no PIN is needed, or until the PIN
		// is accepted.
		setUiVisible(false);
		
		mWelcomeButtonAnimation = new WelcomeButtonAnimation(this, findViewById(R.id.calendar));
		
		// Set up the default preferences
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		if (!Preferences.contains(this, R.string.pref_notifs_stat_bar_key)) {
			Preferences.edit(this).putBooleanI(R.string.pref_notifs_stat_bar_key, R.string.pref_notifs_stat_bar_def).commit();
		}

		if (quickRestart) {
			mPinRequired = false;
		} else {
			mPinRequired = Preferences.getBooleanDI(this, R.string.pref_pin_enabled_key, R.string.pref_pin_enabled_def);
		}

		mMapLocationOverlay = new MapLocationOverlay(this);

		Log.d(LOG_TAG, "App UI completed");
		// The UI stays hidden when a PIN is required or when a restored PIN dialog is on screen.
		if (!mPinRequired && !doNotShowUi) {
			setUiVisible(true);
		}

		// compute your public key and store it in base64EncodedPublicKey
		Log.d(LOG_TAG, "Creating IAB helper.");
		final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		iabHelper = new IabHelper(this, base64EncodedPublicKey);
		iabHelper.enableDebugLogging(Cfg.Release.VERSION != Cfg.Release.Version.RELEASE);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(LOG_TAG, "Starting IAB helper setup.");
		// QUERYING is set before the cache is read, so the cache path, the setup listener and the
		// timeout thread all start from a known state.
		mInventoryStatus = InventoryStatus.QUERYING;
		IabCache iabCache = new IabCache();
		IabCache.Data iabCacheData = iabCache.get(this);
		
		// With tampering detected, finish is posted through shutdown and the rest of onCreate is
		// skipped: billing, the timeout thread, service binding and the lists.
		if (iabCacheData.tampered) {
			Log.e(LOG_TAG, "Tampering detected !!");
			shutdown();
		} else {
			// A valid cache applies pro at once and lets the startup dialogs begin while the
			// billing query is still running. A later successful query moves FAST_READY to READY
			// and refreshes the cache.
			if (iabCacheData.valid) {
				Log.i(LOG_TAG, "Fast startup");
				mIsPro = iabCacheData.isPro;
				mInventoryStatus = InventoryStatus.FAST_READY;
				postInventorySetup();
			}
	
			// A setup failure only turns QUERYING into FAILURE. In FAST_READY, postInventorySetup
			// reapplies pro and ads, and the startup dialogs are not launched again because
			// mGuiStarted is already set.
			iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					Log.d(LOG_TAG, "IAB helper setup finished.");
	
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Log.e(LOG_TAG, "In-app billing cannot be started: " + result);
						synchronized(mInventoryStatus) {
							if (mInventoryStatus == InventoryStatus.QUERYING) {
								mInventoryStatus = InventoryStatus.FAILURE;
							}
							postInventorySetup();
						}
						return;
					}
	
					Log.d(LOG_TAG, "Querying inventory.");
					// Skips the query once onDestroy has disposed of the helper and cleared it.
					if (iabHelper != null) {
						iabHelper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			});
			
			Log.d(LOG_TAG, "Starting inventory timeout thread");
			// After 10,000 ms it posts a check to the UI thread, and the check moves to TIMEOUT
			// only if the status is still QUERYING. If billing answered earlier the posted
			// runnable does nothing. An interrupt ends the thread without posting.
			mInventoryTimeOutThread = new Thread("Inventory timeout") {
				public void run() {
					try {
						Thread.sleep(10000);
						// if not told to stop in the meanwhile do the job and exit from the run method
						runOnUiThread(new Runnable() {
							public void run() {
								synchronized(mInventoryStatus) {
									if (mInventoryStatus == InventoryStatus.QUERYING) {
										mInventoryStatus = InventoryStatus.TIMEOUT;
										postInventorySetup();
									}
								}
							}
						});
						// signal that are not running any more
						mInventoryTimeOutThread = null;
					} catch (InterruptedException e) {
					}
				}
			};
			mInventoryTimeOutThread.start();
			
			Fennetro.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	
			Log.d(LOG_TAG, "Binding to service");
			// The result of bindService is kept so onDestroy unbinds only when the bind succeeded.
			mServiceBound = bindService(new Intent(this, LocationTrackingService.class), mConnection, Context.BIND_AUTO_CREATE);
			
			// Opening the in/out list closes the tag list. The list is kept empty while the
			// overlay's bar is at its minimum or simulating a period search.
			HalfScreenScrollView.UiInterface mUiInterfaceInOuts = new HalfScreenScrollView.UiInterface() {
				@Override
				public void onEnable() {
					mTags.disable();
					GoogleAnalytics.logTiming(GA_TIMING.INOUT_LIST, GA_TIMINGS_ACTIONS.START);
				}
	
				@Override
				public void onDisable() {
					GoogleAnalytics.logTiming(GA_TIMING.INOUT_LIST, GA_TIMINGS_ACTIONS.STOP);
				}
	
				@Override
				public void notifyEmptyList() {
				}
	
				@Override
				public void notifyNoNetworkConnection() {
					// The toast is posted to the UI thread, since this notification may arrive
					// from another thread.
					Fennetro.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							notifyNoNetworkToast();
						}
						});
					GoogleAnalytics.logUIAction(GA_EVENT.inou_no_netwrok_connection);
				}
	
				@Override
				public boolean forceEmptyList() {
					// list should be empty if the bar is in the initial position
					// or simulating the find of a period
					return mMapLocationOverlay.isBarInSimultationMode() || mMapLocationOverlay.isBarToMin();
				}
			};
	
			// Data for the in/out list is loaded through the overlay's service field, with the
			// same arguments passed through unchanged.
			InOuts.IoListInterface mIoListInterface = new InOuts.IoListInterface() {
				@Override
				public void loadClustLocBase(ClustLocationData clustLocBase, long millisMin, long millisMax, DatabaseHelper.LoadOrder ord, DatabaseHelper.CoordLimits cLim, ClustLocationData.AddType addType) {
					mMapLocationOverlay.mService.loadClustLocBase(clustLocBase, millisMin, millisMax, ord, cLim, addType);
				}
			};
			mInOuts = new InOuts(Fennetro.this, (ScrollView)findViewById(R.id.inouts_main), mUiInterfaceInOuts, mMapLocationOverlay, mIoListInterface);
	
			// Opening the tag list closes the in/out list, hides the top and bottom buttons and
			// shows tags on the map; closing it restores the buttons and hides the tags.
			HalfScreenScrollView.UiInterface mUiInterfaceTags = new HalfScreenScrollView.UiInterface() {
				@Override
				public void onEnable() {
					GoogleAnalytics.logTiming(GA_TIMING.TAGS_LIST, GA_TIMINGS_ACTIONS.START);
					mInOuts.disable();
					topButtonsGone();
					mMapLocationOverlay.setTagsVisibility(true);
				}
	
				private void topButtonsGone() {
					LinearLayout topButtons = (LinearLayout)findViewById(R.id.top_buttons);
					topButtons.setVisibility(View.GONE);
					LinearLayout bottomButtons = (LinearLayout)findViewById(R.id.bottom_buttons);
					bottomButtons.setVisibility(View.GONE);
				}
	
				@Override
				public void onDisable() {
					GoogleAnalytics.logTiming(GA_TIMING.TAGS_LIST, GA_TIMINGS_ACTIONS.STOP);
					topButtonsVisible();
					mMapLocationOverlay.setTagsVisibility(false);
				}
				
				private void topButtonsVisible() {
					LinearLayout topButtons = (LinearLayout)findViewById(R.id.top_buttons);
					topButtons.setVisibility(View.VISIBLE);
					LinearLayout bottomButtons = (LinearLayout)findViewById(R.id.bottom_buttons);
					bottomButtons.setVisibility(View.VISIBLE);
				}
				@Override
				public void notifyEmptyList() {
					notifyEmptyTagsToast();
				}
	
				@Override
				public void notifyNoNetworkConnection() {
					notifyNoNetworkToast();
				}
	
				@Override
				public boolean forceEmptyList() {
					return false;
				}
			};
			// Both lists share the same inouts_main scroll view.
			mTags = new Tags(Fennetro.this, (ScrollView)findViewById(R.id.inouts_main), mUiInterfaceTags, mMapLocationOverlay);
		}
	}

	@Override
	protected void onStart() {
		Log.i(LOG_TAG, "Starting app");
		super.onStart();
		// Analytics is not started when a shutdown is already under way, for example after
		// tampering was detected in onCreate.
		if (!mShuttingDown) {
			GoogleAnalytics.start();
		}
	}

	@Override
	protected void onResume() {
		// Timings are started again for any list that is open, because onStop stops all timings.
		GoogleAnalytics.logTiming(GA_TIMING.APP_START_STOP, GA_TIMINGS_ACTIONS.START);
		if (mInOuts.isEnabled()) {
			GoogleAnalytics.logTiming(GA_TIMING.INOUT_LIST, GA_TIMINGS_ACTIONS.START);
		}
		if (mTags.isEnabled()) {
			GoogleAnalytics.logTiming(GA_TIMING.TAGS_LIST, GA_TIMINGS_ACTIONS.START);
		}
		Log.i(LOG_TAG, "Resuming app");
		super.onResume();
		// Each resume reloads the ad if one exists and clears the own-activity flag, so that the
		// next onStop counts as leaving the app unless another own activity is started first.
		if (!mShuttingDown) {
			updateAds();
			mStartedOwnActivity = false;
		}
	}

	@Override
	protected void onPause() {
		Log.d(LOG_TAG, "Pausing app");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		Log.d(LOG_TAG, "Restarting app");
		if (mShuttingDown) {
			super.onRestart();
		} else {
			// The PIN flag is used up here: either the PIN dialog is shown once, or the UI becomes
			// visible because none is needed.
			if (mPinRequired) {
				dialogPin();
				mPinRequired = false;
			} else {
				setUiVisible(true);
			}
			super.onRestart();
		}
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.stopAllTiming();
		Log.d(LOG_TAG, "Stopping app");
		if (mShuttingDown) {
			super.onStop();
		} else {
			// Only when the user leaves the app, and not when it opened its own activity, is the
			// PIN preference read again and the UI hidden, so that the map stays covered until the
			// PIN is accepted on return.
			if (!mStartedOwnActivity) {
				mPinRequired = Preferences.getBooleanDI(this, R.string.pref_pin_enabled_key, R.string.pref_pin_enabled_def);
				if (mPinRequired) {
					setUiVisible(false);
				}
			}
			super.onStop();
			GoogleAnalytics.stop();
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "Destroying app");

		if (mMapLocationOverlay != null) {
			mMapLocationOverlay.destroy();
			mMapLocationOverlay = null;
		}

		// The service was started with startService(), so unbinding alone leaves it running,
		// including on rotation. Only shutdown() sets mServiceShutdownRequired, and that flag
		// makes this also stop the service. The binding is released even when the service has
		// not connected yet or has disconnected.
		if (mServiceBound) {
			Log.d(LOG_TAG, "Unbinding from service");
			unbindService(mConnection);
			mServiceBound = false;
		}
		if (mLocationTrackingService != null) {
			if (mServiceShutdownRequired) {
				Log.d(LOG_TAG, "Shutting down service");
				mLocationTrackingService.shutdown();
			}
			mLocationTrackingService = null;
		}

		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}

		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}

		mActiveDialogs.dismissAll();
		
		super.onDestroy();
	}

	/**
	 * INVISIBLE keeps the layout in place. The welcome animation runs without end until the big
	 * button has been pressed once and its preference is stored.
	 */
	private void setUiVisible(boolean isVisible) {
		if (isVisible) {
			mTopView.setVisibility(View.VISIBLE);
			mMapLocationOverlay.invalidate();
			boolean wmtButtonSeen = Preferences.getBooleanDI(this,
					R.string.pref_wmt_button_seen_key, R.string.pref_wmt_button_seen_def);
			if (!wmtButtonSeen) {
				mWelcomeButtonAnimation.start(WelcomeButtonAnimation.INFINITE);
			}
		} else {
			mTopView.setVisibility(View.INVISIBLE);
		}
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Renders the top view's drawing cache to a JPEG at quality 35 in a temp file, then offers it
	 * through a share chooser with a file Uri. The finally block closes the stream and turns the
	 * drawing cache off even when writing fails. Any exception shows a toast and returns before
	 * anything is shared.
	 */
	private void shareScreen() {
		String tmpFileName = getString(R.string.share_filename);
		File tmpDir = Cfg.System.getTempDirectory();
		File tmpFile = new File(tmpDir, tmpFileName);
		OutputStream outputStream = null;
		View srcView = null;
		try {
			try {
				tmpFile.getParentFile().mkdirs();
				tmpFile.createNewFile();
				outputStream = new BufferedOutputStream(new FileOutputStream(tmpFile));
				srcView = findViewById(R.id.top_view);
				srcView.setDrawingCacheEnabled(true);
				Bitmap bitmap = srcView.getDrawingCache();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 35, outputStream);
			} finally {
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
				if (srcView != null) {
					srcView.setDrawingCacheEnabled(false);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG,"Failed writing temp image file '" + tmpFile + "':");
			Log.e(LOG_TAG,"  " + e);
			Toast.makeText(getApplicationContext(),"I could not manage to create the screenshot :-(", Toast.LENGTH_LONG).show();
			return;
		}

		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("image/jpeg");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_email_text));
		sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmpFile));
		startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_text)));
	}

	/**
	 * The public methods ending in _onClick take a View as click handlers do; each forwards to the
	 * overlay or a list and logs a UI event.
	 */
	public void centerToPosition_onClick(View v) {
		mMapLocationOverlay.centerToPosition();
		GoogleAnalytics.logUIAction(GA_EVENT.main_center_to_position);
	}

	/**
	 * The first press stops the welcome animation for good by storing the seen preference before
	 * the menu opens.
	 */
	public void bigWmtButton_onClick(View v) {
		mWelcomeButtonAnimation.stop();
		Preferences.edit(this).putBooleanV(R.string.pref_wmt_button_seen_key, true).commit();
		startMenuMain();
		GoogleAnalytics.logUIAction(GA_EVENT.main_menu);
	}

	public void listTags_onClick(View v) {
		GoogleAnalytics.logUIAction(GA_EVENT.main_tags);
		mTags.toggle();
	}
	
	/**
	 * The event is logged before toggling, so a disabled list logs opening and an enabled one logs
	 * going back to the map.
	 */
	public void listInOuts_onClick(View v) {
		if(mInOuts.isDisabled()) {
			GoogleAnalytics.logUIAction(GA_EVENT.main_inouts);
		} else {
			GoogleAnalytics.logUIAction(GA_EVENT.inou_back_to_main);
		}
		mInOuts.toggle();
	}

	private void notifyEmptyTagsToast() {
		Toast.makeText(this,
				getText(R.string.toast_empty_tag_list),
				Toast.LENGTH_LONG).show();
	}

	private void notifyNoNetworkToast() {
		Toast.makeText(this,
				getString(R.string.notification_no_network_text),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The top bar may be absent from the current layout and is checked for null; the bottom bar is
	 * used without a check.
	 */
	private void setBarsGone() {
		LinearLayout topBar = (LinearLayout)findViewById(R.id.top_bar);
		if (topBar != null) {
			topBar.setVisibility(View.GONE);
		}
		LinearLayout bottomBar = (LinearLayout)findViewById(R.id.bottom_bar);
		bottomBar.setVisibility(View.GONE);
	}

	private void setBarsVisible() {
		LinearLayout topBar = (LinearLayout)findViewById(R.id.top_bar);
		if (topBar != null) {
			topBar.setVisibility(View.VISIBLE);
		}
		LinearLayout bottomBar = (LinearLayout)findViewById(R.id.bottom_bar);
		bottomBar.setVisibility(View.VISIBLE);
	}

	/**
	 * The clustering distance is compared before and after recentering. The in/out list is
	 * refreshed only when it is open and the distance changed, for example from 50 to 200 meters,
	 * because otherwise its clusters stay the same.
	 */
	public void centerAllPoints_onClick(View v) {
		float mClustMeters = mMapLocationOverlay.getCurrentClustLocMeters();
		mMapLocationOverlay.centerAllPoints();
		mMapLocationOverlay.resetBarAtMiddlePosition(MapLocationOverlay.ResetBarMode.DEFAULT);
		if (Fennetro.this.isInOutsEnabled() && (mClustMeters != mMapLocationOverlay.getCurrentClustLocMeters())) {
			Fennetro.this.updateIoList();
		}
		GoogleAnalytics.logUIAction(GA_EVENT.main_center_all_points);
	}

	public void prevPeriod_onClick(View v) {
		mMapLocationOverlay.switchToPrevPeriod();
		GoogleAnalytics.logUIAction(GA_EVENT.main_prev_period);
	}

	public void nextPeriod_onClick(View v) {
		mMapLocationOverlay.switchToNextPeriod();
		GoogleAnalytics.logUIAction(GA_EVENT.main_next_period);
	}

	public void rotateMapView_onClick(View v) {
		rotateMapView();
	}

	public void rotateMetric_onClick(View v) {
		rotateMetric();
	}

	// Invoked from onCreate, from the IAB setup and inventory listeners
	// and from the inventory timeout thread.
	private void postInventorySetup() {
		boolean launchStartupDialogs;
		
		synchronized (mInventoryStatus) {
			// FAILURE becomes TIMEOUT so the user later gets the timeout notice, and READY stores
			// the result in the cache before becoming APPLIED. IDLE, QUERYING, APPLIED and
			// TIMEOUT_NOTIFIED return without applying anything. For example, a query that
			// succeeds after the timeout notice goes from TIMEOUT_NOTIFIED to READY to APPLIED,
			// and pro is applied without launching the startup dialogs again.
			switch (mInventoryStatus) {
				case FAILURE: {
					Log.d(LOG_TAG, "Failed querying inventory, applying non-pro defaults");
					mInventoryStatus = InventoryStatus.TIMEOUT;
					break;
				}
	
				case READY: {
					Log.d(LOG_TAG, "Got inventory, updating history");
					IabCache iabCache = new IabCache();
					iabCache.update(this, mIsPro);
					mInventoryStatus = InventoryStatus.APPLIED;
					break;
				}
	
				case FAST_READY: {
					break;
				}

				case TIMEOUT: {
					Log.d(LOG_TAG, "Inventory timeout, applying non-pro defaults");
					break;
				}
	
				default: {
					return;
				}
			}

			// Read and set inside the same synchronized block, so only the first call that gets
			// here launches the startup dialogs.
			launchStartupDialogs = !mGuiStarted;
			mGuiStarted = true;
		}
		
		Log.d(LOG_TAG, "Applying inventory");
		Log.d(LOG_TAG, "User is " + (mIsPro ? "PRO" : "NOT PRO"));

		// Release builds set to force a status override the inventory result, after the status has
		// already been logged.
		switch (Cfg.Release.VERSION) {
			case FORCE_PRO:
				mIsPro = true;
				Log.d(LOG_TAG, "User FORCED to be PRO");
				break;
			case FORCE_NON_PRO:
				mIsPro = false;
				Log.d(LOG_TAG, "User FORCED to be NOT PRO");
				break;
		}

		// Pro users get no ads and others do, unless the ads release setting then forces either
		// state.
		if (mIsPro) {
			enableProVersion();
			mShowAds = false;
		} else {
			mShowAds = true;
		}

		switch (Cfg.Release.ADS) {
			case FORCE_DISABLED:
				mShowAds = false;
				Log.d(LOG_TAG, "Ads FORCED to be DISABLED");
				break;
			case FORCE_ENABLED:
				mShowAds = true;
				Log.d(LOG_TAG, "Ads FORCED to be ENABLED");
				break;
		}
		
		// the ad view is initialized and started here, if needed
		if (mShowAds) {
			Log.d(LOG_TAG, "Starting Ads");
			startAds();
		}
		
		// re-evaluate the ads
		updateAds();

		// Show the startup dialogs only once.
		if (launchStartupDialogs) {
			Log.d(LOG_TAG, "Inventory ready. Enabling main UI.");
			showStartupDialogs();
		}
	}

	/**
	 * Does nothing when a view already exists, so repeated inventory callbacks add only one banner
	 * to the ad layout.
	 */
	private void startAds() {
		if (mAdView == null) {
			// Create the adView
			mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

			// Add the adView to the ad layout
			LinearLayout layout = (LinearLayout)findViewById(R.id.ad);
			layout.addView(mAdView);
		}
	}

	/**
	 * Nothing happens without a view. When ads are off the view is destroyed and cleared;
	 * otherwise each call loads a fresh request with a test device that depends on whether the
	 * build runs in an emulator.
	 */
	private void updateAds() {
		if (mAdView != null) {
			if (!mShowAds) {
				mAdView.destroy();
				mAdView = null;
			} else {
				// Initiate a generic request to load it with an ad
				AdRequest req = new AdRequest();
				if (Cfg.Build.inEmulator()) {
					Log.d(LOG_TAG, "AdMob: adding emulator test device");
					req.addTestDevice(AdRequest.TEST_EMULATOR);
				} else {
					req.addTestDevice("YOUR_TEST_DEVICE_ID");
				}
				mAdView.loadAd(req);
			}
		}
	}

	/**
	 * Goes through a new thread and back through runOnUiThread, so showStartupDialogs2 runs in a
	 * later UI message instead of inline inside the caller's listener or lifecycle callback.
	 */
	private void showStartupDialogs() {
		new Thread() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						showStartupDialogs2();
					}});
			}
		}.start();
	}

	/**
	 * Each run shows at most one dialog and returns. That dialog's close listener calls
	 * showStartupDialogs again, and the next run passes the conditions already met, in this order:
	 * license, timeout notice, release notes, PIN, share request, connectivity. For example, after
	 * the license is accepted the next run skips the license and goes on to the timeout notice.
	 */
	private void showStartupDialogs2() {
		synchronized(mStartupDialogLock) {
			// must be synchronized to prevent handling of orientation
			// change while another is running

			if (mStartupDialog != null) {
				if (mActiveDialogs.contains(mStartupDialog)) {
					// we are in a certain orientation, exit now. The dialog will
					// restart the chain.
					return;
				} else {
					// we are in an out of sync situation from a finished orientation change
					mStartupDialog = null;
				}
			}
			if (!mShuttingDown) {
				// check inventory status
				synchronized(mInventoryStatus) {
					// Startup dialogs wait until the inventory has been applied, served from the
					// cache, or has timed out.
					switch (mInventoryStatus) {
						case APPLIED:
						case TIMEOUT:
						case FAST_READY:
						case TIMEOUT_NOTIFIED:
							break;

						default:
							Log.d(LOG_TAG, "Inventory not ready, delaying startup dialogs");
							return;
					}

					// The progress dialog goes away on the first run that gets past the inventory
					// check, even when a license dialog follows.
					if (mStartupProgressDialog != null) {
						mActiveDialogs.dismiss(mStartupProgressDialog);
						mStartupProgressDialog = null;
					}

					if (!Preferences.getBooleanDI(this, R.string.pref_license_accepted_key, R.string.pref_license_accepted_def)) {
						mStartupDialog = dialogLicense();
						return;
					} else if (mInventoryStatus == InventoryStatus.TIMEOUT) {
						// If the inventory status is TIMEOUT_NOTIFIED the user has already
						// been notified of the timeout, thus nothing is done here.
						mInventoryStatus = InventoryStatus.TIMEOUT_NOTIFIED;
						mStartupDialog = dialogInventoryTimeout();
						return;
					}
				}

				// isFirstInstall is evaluated first and stores the current version on a first run,
				// so a fresh install never sees the release notes and later versions are compared
				// against it.
				if (!isFirstInstall() && !haveReadReleaseNotes()) {
					mStartupDialog = dialogReleaseNotes();
				} else if (mPinRequired) {
					mPinRequired = false;
					mStartupDialog = dialogPin();
				} else if (needShareRequest()) {
					mStartupDialog = dialogShare();
				} else if (mLocationTrackingService == null) {
					Log.d(LOG_TAG, "Service not ready, delaying connectivity dialog, if any");
				} else if (null != (mStartupDialog = dialogNoConnectivityIfNeeded())) {
					// connectivity not ok, handling done within the if()
				}
			}
		}
	}

	/**
	 * When the package is not found, the empty PackageInfo's versionName is returned, which is
	 * null.
	 */
	private String getVersionName() {
		PackageInfo pInfo = new PackageInfo();
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pInfo.versionName;

	}
	private void updateReleaseNotesRead() {
		String curVer = getVersionName();
		Preferences.edit(this).putStringV(R.string.pref_last_rel_notes_read_key, curVer).commit();
	}

	/**
	 * A missing stored version means a first run; the current version is written at once, so the
	 * next call returns false.
	 */
	private boolean isFirstInstall() {
		String p = Preferences.getStringDV(this, R.string.pref_last_rel_notes_read_key, null);
		if (p == null) {
			// align the versions now so that on the next load
			// the first check on the versions return false
			updateReleaseNotesRead();
		}
		return p == null;
	}

	/**
	 * Compares the stored version with the installed one; any difference shows the release notes
	 * on the next startup chain.
	 */
	private boolean haveReadReleaseNotes() {
		String lastRelNotesRead = Preferences.getStringDI(this, R.string.pref_last_rel_notes_read_key, R.string.pref_last_rel_notes_read_def);
		String curVer = getVersionName();
		return lastRelNotesRead.equals(curVer);
	}

	private void rescheduleShareRequest() {
		scheduleShareRequest(System.currentTimeMillis() + Cfg.Ui.SHOW_SHARE_DIALOG_AFTER_MILLIS); // 3 days
	}

	private void cancelShareRequest() {
		scheduleShareRequest(0);	// never
	}

	/**
	 * The stored value is a wall-clock time in milliseconds; 0 means never ask again, and a
	 * missing value reads as -1.
	 */
	private void scheduleShareRequest(long nextRequestTime) {
		Preferences.edit(this).putLongV(R.string.pref_next_share_request_key, nextRequestTime).commit();
	}

	/**
	 * A negative value schedules the first request and returns false. A value of 0 returns false.
	 * A time already passed cancels further requests and returns true. For example, with the
	 * stored time an hour in the past, the value is set to 0 and the share dialog is shown once.
	 */
	private boolean needShareRequest() {
		long nsr = Preferences.getLongDV(this, R.string.pref_next_share_request_key, -1L);
		boolean shouldShare = false;
		if (nsr < 0) {
			// the request was never scheduled
			rescheduleShareRequest();
		} else if (nsr == 0) {
			// thanks already given. Nothing to do.
		} else if (nsr <= System.currentTimeMillis()) {
			// time to ask the user about a share.
			cancelShareRequest();
			shouldShare = true; 
		}
		return shouldShare;
	}

	/**
	 * Returning false keeps the system options menu from showing, and MenuMain opens instead with
	 * a click sound.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// the menu is handled by MenuMain
		startMenuMain(true);
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// the menu is handled by MenuMain
		startMenuMain(true);
		return false;
	}

	private void startPreferencesActivity() {
		Intent intent = new Intent(this, Preferences.class);
		intent.putExtra(Util.intentKey(this, INTENT_KEY_PREFS_IS_PRO), isPro());
		// The debug extra comes from the service's sampling stats, so it is left out while the
		// service is not bound.
		if (mLocationTrackingService != null) {
			intent.putExtra(Util.intentKey(this, INTENT_KEY_DEBUG), mLocationTrackingService.mLocationSamplingStats.toString());
		}
		startActivityForResult(intent, REQUEST_CODE_ACTIONS);
	}

	private void startMenuMain() {
		startMenuMain(false);
	}
	
	/**
	 * Only one menu exists at a time; the menu close listener clears mMenuMain so the next request
	 * can open a new one.
	 */
	private void startMenuMain(boolean playClickSound) {
		synchronized(mMenuLock) {
			if (mMenuMain == null) {
				if (playClickSound) {
					mTopView.setSoundEffectsEnabled(true);
					mTopView.playSoundEffect(SoundEffectConstants.CLICK);
				}

				mMenuMain = new MenuMain(this, mOnMenuCloseListener);
				mActiveDialogs.show(mMenuMain);
			}
		}
	}

	/********************************************************** CONNECTION **************/

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.i(LOG_TAG, "Bound to service");
			mLocationTrackingService = ((LocationTrackingService.LocalBinder) binder)
					.getService();

			LocationTrackingService.OnFirstFixListener onFirstFixListener = new LocationTrackingService.OnFirstFixListener() {
				@Override
				public void onFirstFix(Location location) {
					mMapLocationOverlay.loadPeriodData(true, true);
				}
			};
			mLocationTrackingService.setOnFirstFixListener(onFirstFixListener);
			showStartupDialogs();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(LOG_TAG, "Service disconnected");
			mLocationTrackingService = null;
		}
	};

	/********************************************************** SHUT DOWN ***************/

	private synchronized void shutdown() {
		mServiceShutdownRequired = true;
		shutdownApp();
	}
	
	private synchronized void shutdownApp() {
		mShuttingDown = true;
		Log.d(LOG_TAG, "Shutting down app");
		// finish is posted to the UI thread because callers include background callbacks.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Fennetro.this.finish();
			}
		});
	}

	/********************************************************** IN APP BILLING **********/

	static final String SKU_PRO = "wmtpro";
	// (arbitrary) request codes for the preferences actions and the purchase flow
	static final int REQUEST_CODE_ACTIONS = 47806;
	/**
	 * Passed to launchPurchaseFlow, so the helper's handleActivityResult can recognise the
	 * purchase result in onActivityResult.
	 */
	static final int REQUEST_CODE_UPGRADE= 169451;
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(LOG_TAG, "Query inventory finished.");

			// A failed query only turns QUERYING into FAILURE, so a cached FAST_READY state
			// survives it; postInventorySetup then decides what to apply.
			if (result.isFailure()) {
				Log.e(LOG_TAG, "Failed to query inventory: " + result);
				synchronized(mInventoryStatus) {
					if (mInventoryStatus == InventoryStatus.QUERYING) {
						mInventoryStatus = InventoryStatus.FAILURE;
					}
					postInventorySetup();
				}
				return;
			}

			Log.d(LOG_TAG, "Query inventory was successful.");

			// does the user have the premium upgrade?
			mIsPro = inventory.hasPurchase(SKU_PRO);
			
			synchronized(mInventoryStatus) {
				// Any state in which the inventory has not yet been applied from a query becomes
				// READY. FAILURE, READY, APPLIED and IDLE are left as they are before
				// postInventorySetup runs.
				switch (mInventoryStatus) {
					case QUERYING:
					case FAST_READY: 
					case TIMEOUT:
					case TIMEOUT_NOTIFIED:
						mInventoryStatus = InventoryStatus.READY;
						break;

					default:
						// nothing to do here
						break;
				}
				postInventorySetup();
			}
		}
	};

	private void onUpgradeAppButtonClicked() {
		Log.d(LOG_TAG, "Upgrade button clicked; launching purchase flow for upgrade.");
		iabHelper.launchPurchaseFlow(this, SKU_PRO, REQUEST_CODE_UPGRADE, mPurchaseFinishedListener);
	}

	@Override
	public void startActivity(Intent intent) {
		// Marks that the app opened the next activity itself, so onStop neither asks for the PIN
		// nor hides the UI.
		mStartedOwnActivity = true;
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		mStartedOwnActivity = true;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The billing helper gets the result first. A preferences result with RESULT_OK is decoded
		// to an ActionRequest by ordinal, with NO_ACTION when the extra is missing. All other
		// results reach the superclass.
		if (!iabHelper.handleActivityResult(requestCode, resultCode, intent)) {
			switch (requestCode) {
				case REQUEST_CODE_ACTIONS:
					if (resultCode == Activity.RESULT_OK) {
						ActionRequest ar = ActionRequest.values()[intent.getIntExtra(
								Util.intentKey(this, INTENT_KEY_ACTION_REQUEST), ActionRequest.NO_ACTION.ordinal())];
						onActionRequest(ar, intent.getExtras());
						return;
					}
					// no break here. Fall thru.

				case REQUEST_CODE_UPGRADE:
					break;

				default:
					Log.d(LOG_TAG, "unhandled requestCode " + requestCode + " in onActivityResult(" +
								   requestCode + "," + resultCode + "," + intent);
					break;
			}
			super.onActivityResult(requestCode, resultCode, intent);
		} else {
			Log.d(LOG_TAG, "onActivityResult handled by IABUtil.");
		}
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// A failure shows an error alert. A successful purchase of SKU_PRO thanks the user and
		// sets mIsPro; any other SKU is only logged.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				complain("An error occurred during purchase: " + result);
				return;
			}

			Log.d(LOG_TAG, "Purchase successful.");

			if (purchase.getSku().equals(SKU_PRO)) {
				// give user access to premium content and update the UI
				Log.d(LOG_TAG, "Purchase is premium upgrade. Congratulating user.");
				alert("Thank you for upgrading to premium!");
				enableProVersion();
			}
		}
	};

	void complain(String message) {
		complain(message, false);
	}

	/**
	 * A fatal error sets mShuttingDown at once, which stops the startup chain, and pressing OK
	 * runs a full shutdown including the service.
	 */
	void complain(String message, boolean fatal) {
		Log.e(LOG_TAG, "*** Error: " + message);
		DetachableDialog.OnClickListener fatalListener = null;
		if (fatal) {
			mShuttingDown = true;
			fatalListener = new DetachableDialog.OnClickListener() {
				@Override
				public void onClick(DetachableDialog dialog, int which) {
					shutdown();
				}};
		}
		alert("Error: " + message, fatalListener);
	}

	void alert(String message) {
		alert(message, null);
	}

	void alert(String message, DetachableDialog.OnClickListener onCloseListener) {
		DetachableAlertDialog.Builder bld =  new DetachableAlertDialog.Builder(Fennetro.this);
		bld.setMessage(message);
		bld.setCancelable(false);
		// Runs the caller's listener first and then drops the dialog from the dialogs of the
		// activity it is attached to, which after a rotation is not this one.
		class MyOnCloseListener implements DetachableDialog.OnClickListener {
			private DetachableDialog.OnClickListener mUserListener;
			MyOnCloseListener(DetachableDialog.OnClickListener userListener) {
				mUserListener = userListener;
			}
			public void onClick(DetachableDialog dialog, int which) {
				if (mUserListener != null) {
					mUserListener.onClick(dialog, which);
				}
				((ActiveDialogs.Provider) dialog.getParent()).getActiveDialogs().remove(dialog);
			}}
		bld.setNeutralButton(getString(R.string.ok), new MyOnCloseListener(onCloseListener));
		bld.setIcon(android.R.drawable.ic_dialog_alert);
		Log.d(LOG_TAG, "Showing alert dialog: " + message);
		mActiveDialogs.show(bld.create());
	}

	/**
	 * The action is posted to the UI thread and run on the menu's parent, which after a rotation
	 * is the new instance. mMenuMain is cleared right away so another menu can open.
	 */
	private CustomMenu.OnCloseListener mOnMenuCloseListener = new CustomMenu.OnCloseListener() {
		@Override
		public void onClose(final CustomMenu menu, final ActionRequest actionRequest, final Object data) {
			// Post the request on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized(mMenuLock) {
						((Fennetro) menu.getParent()).onActionRequest(actionRequest, data);
					}
				}
			});
			synchronized(mMenuLock) {
				if (menu == mMenuMain) {
					mMenuMain = null;
				}
			}
		}};

		/**
		 * The meaning of data depends on the action: a Period.Width, a Period, a map view string
		 * where "s" is logged as satellite, or a Bundle for database import and export.
		 */
		private void onActionRequest(ActionRequest actionRequest, Object data) {
			switch (actionRequest) {
				case NO_ACTION: {
					// nothing has happened, do not change anything.
					break;
				}
	
				case BUY_PRO: {
					dialogBuy();
					break;
				}
	
				case SHUTDOWN: {
					shutdown();
					GoogleAnalytics.logUIAction(GA_EVENT.menu_shutdown);
					break;
				}
	
				case GPLAY_REVIEW: {
					gplayReview();
					GoogleAnalytics.logUIAction(GA_EVENT.pref_review_on_google_play);
					break;
				}
	
				case EMAIL_FEEDBACK: {
					emailFeedback();
					GoogleAnalytics.logUIAction(GA_EVENT.pref_send_email_feedback);
					break;
				}
	
				case SHOW_GUIDE: {
					dialogGuide();
					GoogleAnalytics.logUIAction(GA_EVENT.pref_guide);
					break;
				}
	
				case SET_PERIOD_WIDTH: {
					mMapLocationOverlay.mLocData.setPeriodWidthAndLoadData((Period.Width)data);
					break;
				}
	
				case SET_PERIOD_WIDTH_FROM_TO: {
					mMapLocationOverlay.mLocData.setPeriodWidthAndLoadData((Period)data);
					GoogleAnalytics.logUIAction(GA_EVENT.menu_period_from_to);
					break;
				}
	
				case SET_MAP_VIEW: {
					setMapView((String)data);
					if (((String)data).equals("s")) {
						GoogleAnalytics.logUIAction(GA_EVENT.menu_set_view_satellite);
					} else {
						GoogleAnalytics.logUIAction(GA_EVENT.menu_set_view_map);
					}
					break;
				}

				case SHARE_SCREEN: {
					shareScreen();
					GoogleAnalytics.logUIAction(GA_EVENT.menu_share_screen);
					break;
				}

				case SHOW_PREFERENCES: {
					startPreferencesActivity();
					GoogleAnalytics.logUIAction(GA_EVENT.menu_preferences);
					break;
				}

				case EXPORT_DB: 
					case IMPORT_DB: 
				{
					GoogleAnalytics.logUIAction(GA_EVENT.pref_backup_restore);
					// Import and export need the bound service's database helper and are skipped
					// without it. For non-pro users the export window is the last hour: with now =
					// T it covers T - 3,600,000 ms to T, while pro users pass -1 for both limits.
					// Import does not use the window.
					if (mLocationTrackingService != null) {
						Bundle extras = (Bundle)data;
						DatabaseHelper.Type dbType = DatabaseHelper.Type.values()[extras.getInt(
								Util.intentKey(this, INTENT_KEY_DB_TYPE), DatabaseHelper.Type.UNKNOWN.ordinal())];
						long maxTimeMillis = (mIsPro) ? -1 : System.currentTimeMillis();
						long minTimeMillis = (mIsPro) ? -1 : maxTimeMillis - (60 * 60 * 1000/* 1 hour */);
						ImportExportProgress importExportTask = new ImportExportProgress(this, actionRequest, dbType, minTimeMillis, maxTimeMillis);
						importExportTask.execute();
					}
					break;
				}

				default: {
					Log.e(LOG_TAG, "Unhandled actionRequest: " + actionRequest);
					break;
				}
			}
		}

		/**
		 * Static, so it holds no reference to the activity. It reaches the current one through its
		 * dialog's parent. doInBackground returns a file name on success or the caught exception,
		 * and onPostExecute sorts these out.
		 */
		static class ImportExportProgress extends AsyncTask <Void, String, Object> {
			DetachableProgressDialog mDialog = null;
			ActionRequest mActionRequest;
			DatabaseHelper.Type mDbType;
			long mMinTimeMillis;
			long mMaxTimeMillis;
			String mDialogText = null;
			DatabaseHelper.ProgressListener mProgressListener = null;

			public ImportExportProgress (Fennetro parent, ActionRequest actionRequest, DatabaseHelper.Type dbType, long minTimeMillis, long maxTimeMillis) {
				mActionRequest = actionRequest;
				mDbType = dbType;
				mMinTimeMillis = minTimeMillis;
				mMaxTimeMillis = maxTimeMillis;
				mDialog = new DetachableProgressDialog(parent);
			}

			@Override
			protected void onPreExecute() {
				mProgressListener = new DatabaseHelper.ProgressListener() {
					@Override
					public void onProgressUpdate(double progress, long elapsedMillis, long remainingMillis) {
						// Progress is a fraction; for example, 0.375 rounds to 38 and shows as
						// "38%" followed by the remaining time.
						long progressPerc = Math.round(100.0 * progress);
						String text = "\n" + progressPerc + "%, " + Util.formatTimeHMS(remainingMillis) + " remaining";
						publishProgress(text);
					}
				};
				mDialogText = (mActionRequest == ActionRequest.EXPORT_DB) ?
						mDialog.getParent().getString(R.string.dia_export_db_progress_text) :
							mDialog.getParent().getString(R.string.dia_import_db_progress_text);
				mDialog.setMessage(mDialogText);
				mDialog.setCancelable(false);
				// show through the ActiveDialogs of the currently attached parent
				((ActiveDialogs.Provider)mDialog.getParent()).getActiveDialogs().show(mDialog);
			}

			@Override
			protected Object doInBackground(Void... args) {
				Object o = null;
				try {
					// retrieve the up-to-date parent
					Fennetro wmt = (Fennetro)mDialog.getParent();
					o =
						(mActionRequest == ActionRequest.EXPORT_DB) ?
							wmt.mLocationTrackingService.mDbHelper.exportDB(mDbType, mMinTimeMillis, mMaxTimeMillis, mProgressListener) :
							wmt.mLocationTrackingService.mDbHelper.importDB(mDbType, mProgressListener);
				} catch (IOException ioe) {
					// Exceptions are returned rather than thrown, so the background thread never
					// fails and the result always reaches onPostExecute.
					o = ioe;
				} catch (Exception tampering) {
					o = tampering;
				}
				return o;
			}

			@Override
			protected void onProgressUpdate(String... progress) {
				mDialog.setMessage(mDialogText + progress[0]);
			}

			@Override
			protected void onPostExecute(Object result) {
				String msg;

				Context parent = mDialog.getParent();
				if (parent != null) {
					// dismiss through the ActiveDialogs of the current parent
					((ActiveDialogs.Provider)parent).getActiveDialogs().dismiss(mDialog);
				} else {
					// no parent, cannot close thru ActiveDialogs, therefore close it
					// directly.
					mDialog.dismiss();
				}

				// The result type is found by casting: an IOException first, then any other
				// Exception, and otherwise a file name String.
				try {
					msg = "IO ISSUE:" + (((IOException)result).getMessage());
				} catch (ClassCastException cce1) {
					try {
						msg = "TAMPER:" + (((Exception)result).getMessage());
					} catch (ClassCastException cce2) {
						String dbFileName = (String)result;
						if (mActionRequest == ActionRequest.EXPORT_DB) {
							msg = mDbType + " DB successfully exported to '" + dbFileName + "'";
						} else {
							msg = mDbType + " DB successfully imported from '" + dbFileName + "'";
						}
					}
				}
				// always show the response to the user
				if (parent != null) {
					Toast.makeText(parent.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				}
			}
		};

		/**
		 * The negative button only removes the dialog; the positive one starts the purchase flow.
		 */
		DetachableDialog dialogBuy() {
			return dialogBuy(getString(R.string.dia_buy_pro_text));
		}

		DetachableDialog dialogBuy(String txt) {
			DetachableAlertDialog.Builder bld =  new DetachableAlertDialog.Builder(Fennetro.this);
			bld.setMessage(txt);
			bld.setPositiveButton(getString(R.string.dia_buy_pro_buy), new DetachableDialog.OnClickListener() {
				public void onClick(DetachableDialog dialog, int which) {
					onUpgradeAppButtonClicked();
					mActiveDialogs.remove(dialog);
				}});
			class NO_OP_LISTENER implements DetachableDialog.OnClickListener { public void onClick(DetachableDialog dialog, int which) { mActiveDialogs.remove(dialog); } };
			bld.setNegativeButton(getString(R.string.dia_buy_pro_nobuy), new NO_OP_LISTENER());
			DetachableAlertDialog ad = bld.create();
			mActiveDialogs.show(ad);
			return ad;
		}

		/**
		 * Until it has been closed once, the guide starts with an extra first-time text. Closing
		 * it in any way marks it seen and runs the startup chain again.
		 */
		private DetachableDialog dialogGuide() {
			DetachableAlertDialog.Builder bld =  new DetachableAlertDialog.Builder(this);
			bld.setTitle(getString(R.string.dia_guide_title));
			if (!Preferences.getBooleanDI(this, R.string.pref_guide_seen_once_key, R.string.pref_guide_seen_once_def)) {
				bld.setMessage(getString(R.string.dia_guide_text_once) + getString(R.string.dia_guide_text));
			} else {
				bld.setMessage(getString(R.string.dia_guide_text));
			}
			class MyListener implements DetachableDialog.OnClickListener, DetachableDialog.OnCancelListener {
				public void onClick(DetachableDialog dialog, int which) {
					onDialogClosed(dialog);
				}
				public void onCancel(DetachableDialog dialog) {
					onDialogClosed(dialog);
				}
				private void onDialogClosed(DetachableDialog dialog) {
					Fennetro wmt = (Fennetro)dialog.getParent();
					Preferences.edit(wmt).putBooleanV(R.string.pref_guide_seen_once_key, true).commit();
					wmt.mActiveDialogs.remove(dialog);
					wmt.showStartupDialogs();
				}
			};
			MyListener myListener = new MyListener();
			bld.setPositiveButton(getString(R.string.ok), myListener);
			bld.setOnCancelListener(myListener);
			DetachableAlertDialog ad = bld.create();
			mActiveDialogs.show(ad);
			return ad;
		}

		/**
		 * An accepted PIN shows the UI and continues the startup chain. Cancelling finishes the
		 * activity through shutdownApp and leaves the service running.
		 */
		private DetachableDialog dialogPin() {
			DialogPin pinDialog = new DialogPin(this, DialogPin.Mode.LOGIN, new DialogPin.Listener() {
				@Override
				public void onPinAccepted(DialogPin dialogPin) {
					Log.d(LOG_TAG, "Good PIN");
					Fennetro wmt = ((Fennetro)dialogPin.getParent());
					wmt.setUiVisible(true);
					wmt.mActiveDialogs.remove(dialogPin);
					wmt.showStartupDialogs();
				}

				@Override
				public void onCancel(DialogPin dialogPin) {
					Fennetro wmt = ((Fennetro)dialogPin.getParent());
					wmt.mActiveDialogs.remove(dialogPin);
					wmt.shutdownApp();
				}});
			mActiveDialogs.show(pinDialog);
			return pinDialog;
		}

		/**
		 * Both OK and Back remove the notice and continue the startup chain.
		 */
		private DetachableDialog dialogInventoryTimeout() {
			DetachableAlertDialog.Builder bld =  new DetachableAlertDialog.Builder(Fennetro.this);
			bld.setTitle(R.string.dia_inventory_timeout_title);
			bld.setMessage(R.string.dia_inventory_timeout_text);
			bld.setPositiveButton(R.string.ok, new DetachableDialog.OnClickListener() { public void onClick(DetachableDialog dialog, int which) {
				Fennetro wmt = ((Fennetro)dialog.getParent());
				wmt.mActiveDialogs.remove(dialog);
				wmt.showStartupDialogs();
			}});
			bld.setOnCancelListener(new DetachableDialog.OnCancelListener() { public void onCancel(DetachableDialog dialog) {
				Fennetro wmt = ((Fennetro)dialog.getParent());
				wmt.mActiveDialogs.remove(dialog);
				wmt.showStartupDialogs();
			}});
			bld.setIcon(android.R.drawable.ic_dialog_alert);
			DetachableAlertDialog ad = bld.create();
			mActiveDialogs.show(ad);
			return ad;
		}

		/**
		 * It cannot be cancelled. Rejecting runs a full shutdown including the service, and
		 * accepting stores the choice and continues the chain.
		 */
		private DetachableDialog dialogLicense() {
			DetachableAlertDialog.Builder bld =  new DetachableAlertDialog.Builder(Fennetro.this);
			bld.setTitle(R.string.dia_license_title);
			bld.setMessage(R.string.dia_license_text);
			bld.setNegativeButton(R.string.dia_license_reject, new DetachableDialog.OnClickListener() {
				public void onClick(DetachableDialog dialog, int which) {
					Fennetro wmt = ((Fennetro)dialog.getParent());
					wmt.mActiveDialogs.remove(dialog);
					wmt.shutdown();
				}});
			bld.setPositiveButton(R.string.dia_license_accept, new DetachableDialog.OnClickListener() {
				public void onClick(DetachableDialog dialog, int which) {
					Fennetro wmt = ((Fennetro)dialog.getParent());
					Preferences.edit(wmt).putBooleanV(R.string.pref_license_accepted_key, true).commit();
					wmt.mActiveDialogs.remove(dialog);
					wmt.showStartupDialogs();
				}});
			bld.setCancelable(false);
			DetachableAlertDialog ad = bld.create();
			mActiveDialogs.show(ad);
			return ad;
		}

		/**
		 * A dialog is shown only when the service is bound, reports no 3G connection, and the
		 * alert preference is still on; otherwise null is returned and the chain stops.
		 */
		private DetachableDialog dialogNoConnectivityIfNeeded() {
			if ((mLocationTrackingService != null) &&
				!mLocationTrackingService.is3gConnected() &&
				Preferences.getBooleanDI(this, R.string.pref_notifs_3g_alert_key, R.string.pref_notifs_3g_alert_def)) {
				return dialogNoConnectivity();
			} else {
				return null;
			}
		}

		/**
		 * The cancel button finishes the activity and leaves the service running. OK or Back turns
		 * the alert preference off if the checkbox is ticked. Neither calls showStartupDialogs, so
		 * the startup chain ends here.
		 */
		private DetachableDialog dialogNoConnectivity() {
			DetachableAlertDialog.Builder bld =  new DetachableAlertDialog.Builder(Fennetro.this);
			bld.setTitle(R.string.dia_3g_alert_title);
			bld.setMessage(R.string.dia_3g_alert_text);
			bld.setNegativeButton(R.string.dia_3g_alert_cancel, new DetachableDialog.OnClickListener() {
				public void onClick(DetachableDialog dialog, int which) {
					Fennetro wmt = ((Fennetro)dialog.getParent());
					wmt.mActiveDialogs.remove(dialog);
					wmt.shutdownApp();
				}});
			View layout = LayoutInflater.from(this).inflate(R.layout.do_not_show_again, null);
			final CheckBox dontShowAgain = (CheckBox) layout.findViewById(R.id.do_not_show_again_cb);
			class MyListener implements DetachableDialog.OnClickListener, DetachableDialog.OnCancelListener {
				public void onClick(DetachableDialog dialog, int which) {
					checkDontShowAgain(dialog);
				}
				public void onCancel(DetachableDialog dialog) {
					checkDontShowAgain(dialog);
				}
				private void checkDontShowAgain(DetachableDialog dialog) {
					Fennetro wmt = ((Fennetro)dialog.getParent());
					if (dontShowAgain.isChecked()) {
						Preferences.edit(wmt).putBooleanV(R.string.pref_notifs_3g_alert_key, false).commit();
					}
					wmt.mActiveDialogs.remove(dialog);
				}
			}
			MyListener myListener = new MyListener();
			bld.setPositiveButton(R.string.dia_3g_alert_ok, myListener);
			bld.setOnCancelListener(myListener);

			bld.setView(layout);

			bld.setIcon(android.R.drawable.ic_dialog_info);

			DetachableAlertDialog ad = bld.create();
			mActiveDialogs.show(ad);
			return ad;
		}

		/**
		 * Closing the release notes in any way stores the current version as read and continues
		 * the chain.
		 */
		private DetachableDialog dialogReleaseNotes() {
			DetachableAlertDialog.Builder bld =  new DetachableAlertDialog.Builder(this);
			bld.setTitle(R.string.dia_relNote_title);
			bld.setMessage(R.string.dia_relNote_text);
			class MyListener implements DetachableDialog.OnClickListener, DetachableDialog.OnCancelListener {
				public void onClick(DetachableDialog dialog, int which) {
					onDialogClosed(dialog);
				}
				public void onCancel(DetachableDialog dialog) {
					onDialogClosed(dialog);
				}
				private void onDialogClosed(DetachableDialog dialog) {
					Fennetro wmt = (Fennetro)dialog.getParent();
					wmt.updateReleaseNotesRead();
					wmt.mActiveDialogs.remove(dialog);
					wmt.showStartupDialogs();
				}
			};
			MyListener myListener = new MyListener();
			bld.setPositiveButton(getString(R.string.ok), myListener);
			bld.setOnCancelListener(myListener);
			DetachableAlertDialog ad = bld.create();
			mActiveDialogs.show(ad);
			return ad;
		}

		/**
		 * "No" sets the stored time to 0 so the request never returns. "Later", Back and "OK" all
		 * schedule the next request, and "OK" also opens the store review page. Each choice
		 * continues the startup chain.
		 */
		private DetachableDialog dialogShare() {
			DetachableAlertDialog.Builder bld =  new DetachableAlertDialog.Builder(this);
			bld.setTitle(R.string.dia_share_title);
			bld.setMessage(R.string.dia_share_text);
			class CloseCollector {
				public void close(DetachableDialog dialog) {
					Fennetro wmt = (Fennetro)dialog.getParent();
					wmt.mActiveDialogs.remove(dialog);
					wmt.showStartupDialogs();
				}
			}
			final CloseCollector closeCollector = new CloseCollector();
			bld.setPositiveButton(getString(R.string.dia_share_no), new DetachableDialog.OnClickListener() {
				public void onClick(DetachableDialog dialog, int which) {
					Fennetro wmt = (Fennetro)dialog.getParent();
					wmt.cancelShareRequest();
					closeCollector.close(dialog);
				}});
			bld.setNeutralButton(getString(R.string.dia_share_later), new DetachableDialog.OnClickListener() {
				public void onClick(DetachableDialog dialog, int which) {
					Fennetro wmt = (Fennetro)dialog.getParent();
					wmt.rescheduleShareRequest();
					closeCollector.close(dialog);
					GoogleAnalytics.logUIAction(GA_EVENT.main_popup_later);
				}});
			bld.setNegativeButton(getString(R.string.dia_share_ok), new DetachableDialog.OnClickListener() {
				public void onClick(DetachableDialog dialog, int which) {
					Fennetro wmt = (Fennetro)dialog.getParent();
					wmt.rescheduleShareRequest();
					wmt.gplayReview();
					closeCollector.close(dialog);
					GoogleAnalytics.logUIAction(GA_EVENT.main_popup_yes);
				}});
			bld.setOnCancelListener(new DetachableDialog.OnCancelListener() {
				public void onCancel (DetachableDialog dialog) {
					Fennetro wmt = (Fennetro)dialog.getParent();
					wmt.rescheduleShareRequest();
					closeCollector.close(dialog);
					GoogleAnalytics.logUIAction(GA_EVENT.main_popup_nothanks);
				}});
			bld.setIcon(android.R.drawable.ic_menu_share);
			DetachableAlertDialog ad = bld.create();
			mActiveDialogs.show(ad);
			return ad;
		}

		private void gplayReview() {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Opened through the startActivity override, so leaving for the store does not trigger
			// the PIN.
			i.setData(Uri.parse("market://details?id=" + getPackageName()));
			startActivity(i);
		}

		private void emailFeedback() {
			Intent intent=new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/html");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.sendemail_email)});
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.sendemail_subject));
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.sendemail_text));
			startActivity(Intent.createChooser(intent,getString(R.string.sendemail_intent)));
		}

		boolean isPro() {
			return mIsPro;
		}

		private void enableProVersion() {
			mIsPro = true;
		}

		/**
		 * Any stored value other than metric switches to metric, so an unexpected value ends up as
		 * metric after one toggle.
		 */
		void rotateMetric() {
			String newVal;
			String curVal = Preferences.getStringDI(this, R.string.pref_metrics_key, R.string.pref_metrics_def);
			if (curVal.equals(getString(R.string.pref_metrics_v_metric))) {
				newVal = getString(R.string.pref_metrics_v_imperial);
			} else {
				newVal = getString(R.string.pref_metrics_v_metric);
			}
			setMetric(newVal);
		}

		void setMetric(String metric) {
			Preferences.edit(this).putStringV(R.string.pref_metrics_key, metric).commit();
			mMapLocationOverlay.invalidate(false);
		}

		/**
		 * Any stored value other than the map view switches to map, in the same way as the metric
		 * toggle.
		 */
		void rotateMapView() {
			String curVal;
			String newVal;
			curVal = Preferences.getStringDI(this, R.string.pref_map_view_key, R.string.pref_map_view_def);
			if (curVal.equals(getString(R.string.pref_map_view_v_map))) {
				newVal = getString(R.string.pref_map_view_v_satellite);
			} else {
				newVal = getString(R.string.pref_map_view_v_map);
			}
			setMapView(newVal);
		}

		void setMapView(String mapView) {
			Preferences.edit(this).putStringV(R.string.pref_map_view_key, mapView).commit();
			mMapLocationOverlay.invalidate(false);
		}

		@Override
		public ActiveDialogs getActiveDialogs() {
			return mActiveDialogs;
		}

		public boolean isInOutsEnabled() {
			return mInOuts.isEnabled();
		}

		public void updateIoList() {
			mInOuts.update();
		}

		public void zoomIn_onClick(View v) {
			mMapLocationOverlay.zoomIn();
			GoogleAnalytics.logUIAction(GA_EVENT.main_zoom_in);
		}

		public void zoomOut_onClick(View v) {
			mMapLocationOverlay.zoomOut();
			GoogleAnalytics.logUIAction(GA_EVENT.main_zoom_out);
		}

		/**
		 * Back closes the in/out list first, then the tag list, and only when neither is open does
		 * it reach the default handling.
		 */
		@Override
		public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
			// Overriding this method to allow to close the the lists by pressing the return button
			boolean handled = true;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if(mInOuts.isEnabled()) {
					mInOuts.disable();
				} else if (mTags.isEnabled()) {
					mTags.disable();
					GoogleAnalytics.logUIAction(GA_EVENT.tags_back_to_main);
				} else {
					// nothing is opened, do default handling
					handled = super.onKeyDown(keyCode, event);
				}
			} else {
				// do default handling
				handled = super.onKeyDown(keyCode, event);
			}
			return handled;
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			// Only logs the new orientation; portrait and landscape are logged, and other
			// orientations are ignored.
			super.onConfigurationChanged(newConfig);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				GoogleAnalytics.logUIAction(GA_EVENT.main_orientation_landscape);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				GoogleAnalytics.logUIAction(GA_EVENT.main_orientation_portrait);
			}
		}
	}
