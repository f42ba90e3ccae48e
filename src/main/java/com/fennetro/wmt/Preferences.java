/*
 * A settings screen that loads the preference XML, wires click and change listeners to its
 * entries, and hands chosen actions back to the calling activity as a result Intent carrying an
 * ActionRequest ordinal. Entries that need confirmation (setting a PIN, importing a database) open
 * dialogs through an ActiveDialogs registry, which is detached and passed to the next activity
 * instance across configuration changes. Summaries are rebuilt by updateEntries: once with a null
 * key when the activity is created, then for each changed key through a SharedPreferences listener
 * that is registered in onCreate and unregistered in onDestroy. Static helpers read and write the
 * default shared preferences by string resource id. The DV variants take a literal default, the DI
 * variants take a resource id that is parsed to the target type, and Editor chains puts until
 * commit.
 */
package com.fennetro.wmt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.SparseArray;
import android.widget.BaseAdapter;

import com.fennetro.wmt.db.DatabaseHelper;
import com.fennetro.wmt.ui.ActiveDialogs;
import com.fennetro.wmt.ui.DetachableAlertDialog;
import com.fennetro.wmt.ui.DetachableDialog;
import com.fennetro.wmt.util.Util;

import java.util.ArrayList;

/**
 * Exposes its dialog registry to other code through getActiveDialogs, as an
 * ActiveDialogs.Provider.
 */
public class Preferences extends PreferenceActivity 
						implements ActiveDialogs.Provider
{
	private static final String LOG_TAG = "PrefAct";
	/**
	 * Read from the launching Intent and false when the extra is absent; it decides whether
	 * database import/export is enabled and whether the Buy PRO entry is kept.
	 */
	private boolean mIsPro = false;
	/**
	 * Debug text from the launching Intent, shown as the debug entry's summary only in FORCE_PRO
	 * builds.
	 */
	private String mDebug = null;
	
	/**
	 * Dialogs currently shown by this screen; replaced in onCreate by the instance retained from a
	 * previous activity after a configuration change.
	 */
	ActiveDialogs mActiveDialogs = new ActiveDialogs();
	
	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		// Dialogs are detached first because the returned registry is handed to the next activity
		// instance while this one is being destroyed.
		mActiveDialogs.detachAll();
		
		ActiveDialogs ad = (ActiveDialogs) mActiveDialogs.clone();
		
		return ad;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Non-null only when the activity is recreated and the previous instance returned a
        // registry from onRetainNonConfigurationInstance.
        ActiveDialogs tmp = (ActiveDialogs) getLastNonConfigurationInstance();
		if(tmp != null) {
			mActiveDialogs = tmp;
			// Attach must come before showAll so the dialogs are bound to this new activity when
			// they reappear.
			mActiveDialogs.attachAll(this);
			mActiveDialogs.showAll();
		}
		
		Intent i = getIntent();
		mIsPro = i.getBooleanExtra(
				Util.intentKey(this, "PrefIsPro"),
				false);
		mDebug = i.getStringExtra(
				Util.intentKey(this, Fennetro.INTENT_KEY_DEBUG));

        // Clears any current screen so the resource is inflated into a fresh hierarchy rather than
        // merged into an existing one.
        setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.preferences);
        // Must run after the XML is loaded, since it looks up entries by key; a null key refreshes
        // every summary.
        updateEntries();
        
        // Set the onClick actions that close this activity
		// passing to the calling activity the action to execute

		Preference p = null;
		
		p = findPreference(R.string.pref_gplay_review_key);
        // Like the other action entries, this puts an ActionRequest ordinal under the
        // action-request key and closes the screen; the caller decodes it by ordinal, so the enum
        // order must match on both sides.
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick (Preference preference)
			{
				Intent i = new Intent();
				i.putExtra(
						Util.intentKey(Preferences.this, Fennetro.INTENT_KEY_ACTION_REQUEST),
						Fennetro.ActionRequest.GPLAY_REVIEW.ordinal());
				finish(i);
				return true;
			}
		});

		p = findPreference(R.string.pref_email_feedback_key);
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick (Preference preference)
			{
				Intent i = new Intent();
				i.putExtra(
						Util.intentKey(Preferences.this, Fennetro.INTENT_KEY_ACTION_REQUEST),
						Fennetro.ActionRequest.EMAIL_FEEDBACK.ordinal());
				finish(i);
				return true;
			}
		});

		p = findPreference(R.string.pref_guide_key);
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick (Preference preference)
			{
				Intent i = new Intent();
				i.putExtra(
						Util.intentKey(Preferences.this, Fennetro.INTENT_KEY_ACTION_REQUEST),
						Fennetro.ActionRequest.SHOW_GUIDE.ordinal());
				finish(i);
				return true;
			}
		});
		
		// Only the on-click event is logged for start-at-boot; the enable and disable events are
		// null and therefore skipped.
		setOnPreferenceClickGoogleAnaliticsLog(
				R.string.pref_start_at_boot_key,
				GoogleAnalytics.GA_EVENT.pref_start_at_boot, 
				null, null
		);
		
		p = findPreference(R.string.pref_pin_enabled_key);
        p.setOnPreferenceChangeListener(
        		new Preference.OnPreferenceChangeListener() 
		{
		    public boolean onPreferenceChange(
		    		Preference preference, 
		    		Object obj) 
		    {
		    	// A PIN cannot be switched on directly: returning false keeps the stored value
		    	// unchanged until the user confirms a new PIN in the dialog. Switching it off
		    	// returns true, so the change is saved at once.
		    	boolean enabled = (Boolean)obj;
		    	// If enabling the preference, setup with the pin dialog
		    	if (enabled) {
		    		// Enter a new PIN to be stored if confirmed
		    		GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.pref_pin_protection);
		    		
		    		DialogPin.Listener dpl = new DialogPin.Listener() {
		    			@Override
		    			public void onPinAccepted(DialogPin dialog)
		    			{
		    				// Enable preference (once PIN confirmed)
		    				edit(Preferences.this)
		    					.putBooleanV(R.string.pref_pin_enabled_key, true)
		    					.commit();
		    				// Writing true through edit().commit() also fires
		    				// updateEntriesListener, which enables the change-PIN entry.
		    				Log.d(LOG_TAG, "PIN enabled");

		    				// Move preference to the bottom
		    				PreferenceScreen ps =
		    					(PreferenceScreen)
		    					findPreference(R.string.pref_pin_submenu_key);
		    				// The preference object is the one captured from the change listener,
		    				// so removing and re-adding it keeps the same entry.
		    				ps.removePreference(preference);
		    				ps.addPreference(preference);
		    				
		    				// Removing the dialog from the registry keeps it from being shown
		    				// again after a rotation.
		    				mActiveDialogs.remove(dialog);
		    			}
		    			@Override
		    			public void onCancel(DialogPin dialog)
		    			{
		    				mActiveDialogs.remove(dialog);
		    			}
		    		};
		    		
		    		DialogPin dialog = 
		    			new DialogPin(
		    					Preferences.this, 
		    					DialogPin.Mode.NEW, 
		    					dpl);
		    		mActiveDialogs.show(dialog, false);
		    		
		    		// Do not set enabled now: if setup succeeds,
		    		// preference is manually set anyway
		    		return false;
		    	}
		    	return true;
		    }
		});

		p = findPreference(R.string.pref_pin_change_key);
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick (Preference preference)
			{
				// Enter a new PIN to be stored (if confirmed)
				DialogPin dialog = 
					new DialogPin(
								Preferences.this, 
								DialogPin.Mode.NEW, 
								null);
				// No listener is passed, so neither accepting nor cancelling this dialog removes
				// it from mActiveDialogs here.
				mActiveDialogs.show(dialog);
				return true;
			}
		});
        
		p = findPreference(R.string.pref_shutdown_key);
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick (Preference preference)
			{
				Intent i = new Intent();
				i.putExtra(
						Util.intentKey(Preferences.this, Fennetro.INTENT_KEY_ACTION_REQUEST),
						Fennetro.ActionRequest.SHUTDOWN.ordinal());
				finish(i);
				return true;
			}
		});
		
		// Pairs a database action with its database type so a single loop can register one
		// listener per entry.
		class DbActionRequest
		{
			public Fennetro.ActionRequest actionRequest;
			public DatabaseHelper.Type dbType;
			public DbActionRequest(Fennetro.ActionRequest actionRequest, DatabaseHelper.Type type) {
				this.actionRequest = actionRequest;
				this.dbType = type;
			}
		}
		// Keyed by string resource id; keyAt walks the entries in ascending key order, not
		// insertion order.
		SparseArray<DbActionRequest> dbPrefs = new SparseArray<DbActionRequest>();
		dbPrefs.put(R.string.pref_db_export_sql_key,
				new DbActionRequest(Fennetro.ActionRequest.EXPORT_DB, DatabaseHelper.Type.SQL));
		dbPrefs.put(R.string.pref_db_import_sql_key,
				new DbActionRequest(Fennetro.ActionRequest.IMPORT_DB, DatabaseHelper.Type.SQL));
		
		for (int id_counter=0 ; id_counter < dbPrefs.size() ; id_counter++)
		{
			int id = dbPrefs.keyAt(id_counter);
			p = findPreference(id);
			// Declared final so each anonymous listener captures the request for its own entry.
			final DbActionRequest dbar = dbPrefs.get(id); 
	        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick (Preference preference)
				{
					// On import, warn user about old data being removed
					if (dbar.actionRequest == Fennetro.ActionRequest.EXPORT_DB) {
						sendIntentToApp();
					}
					else {
						DetachableAlertDialog.Builder bld = new DetachableAlertDialog.Builder(Preferences.this);
						bld.setTitle(R.string.dia_import_alert_title);
						bld.setMessage(R.string.dia_import_alert_text);
						bld.setPositiveButton(R.string.dia_import_alert_ok, new DetachableDialog.OnClickListener()
						{
							@Override
							public void onClick(DetachableDialog dialog, int which)
							{
								// The dialog leaves the registry before finish is called inside
								// sendIntentToApp.
								mActiveDialogs.remove(dialog);
								sendIntentToApp();
							}
						});
						bld.setNegativeButton(R.string.dia_import_alert_cancel, new DetachableDialog.OnClickListener()
						{
							@Override
							public void onClick(DetachableDialog dialog, int which)
							{
								mActiveDialogs.remove(dialog);
							}
						});
						bld.setOnCancelListener(new DetachableDialog.OnCancelListener()
						{
							@Override
							public void onCancel(DetachableDialog dialog)
							{
								mActiveDialogs.remove(dialog);
							}
						});
						bld.setIcon(android.R.drawable.ic_dialog_alert);
						// The dialog's positive button, negative button and cancel listener all
						// remove it from the registry.
						mActiveDialogs.show(bld.create(), false);
					}
					return true;
				}
				// Returns both the action ordinal and the database-type ordinal, then closes the
				// screen.
				void sendIntentToApp() {
					Intent i = new Intent();
					i.putExtra(
							Util.intentKey(Preferences.this, Fennetro.INTENT_KEY_ACTION_REQUEST),
							dbar.actionRequest.ordinal());
					i.putExtra(
							Util.intentKey(Preferences.this, Fennetro.INTENT_KEY_DB_TYPE),
							dbar.dbType.ordinal());
					finish(i);
				}
			});
		}
		
        // The listeners set above stay attached, but disabled entries cannot be clicked. Both
        // summaries get the same non-PRO suffix string appended.
        if (!mIsPro) {
	        // Disable import/export prefs for non-PRO
	        p = findPreference(R.string.pref_db_export_sql_key);
	        p.setSummary(
	        		p.getSummary() + 
	        		getString(R.string.pref_db_export_sql_nonpro));
	        p.setEnabled(false);
	        p = findPreference(R.string.pref_db_import_sql_key);
	        p.setSummary(
	        		p.getSummary() + 
	        		getString(R.string.pref_db_export_sql_nonpro));
	        p.setEnabled(false);
        }
        
		// Looked up before the branch because both paths need it; PRO users lose the entry, other
		// users get a click listener.
		p = findPreference(R.string.pref_buy_pro_key);
        if (mIsPro) {
        	// Remove "Buy PRO" entry for PRO users
        	PreferenceCategory c = 
        		(PreferenceCategory) findPreference(R.string.pref_app_cat_key);
        	c.removePreference(p);
        }
        else {
        	// Manage "Buy PRO" 
	        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick (Preference preference)
				{
					Intent i = new Intent();
					i.putExtra(
							Util.intentKey(Preferences.this, Fennetro.INTENT_KEY_ACTION_REQUEST),
							Fennetro.ActionRequest.BUY_PRO.ordinal());
					finish(i);
					return true;
				}
			});
        }

		// Changes to either location setting start LocationTrackingService with an update request;
		// the listener returns true so the new value is also stored.
		ArrayList<Integer> samplingPrefs = new ArrayList<Integer>();
		samplingPrefs.add(R.string.pref_location_provider_key);
		samplingPrefs.add(R.string.pref_location_period_key);
		
		for (Integer id : samplingPrefs)
		{
			p = findPreference(id);
	        p.setOnPreferenceChangeListener(
	        		new Preference.OnPreferenceChangeListener() 
			{
			    public boolean onPreferenceChange(
			    		Preference preference, Object obj) 
			    {
			    	// Intent to update location tracking service
			    	// with new settings
					final Intent i = new Intent(
							Preferences.this, 
							LocationTrackingService.class);
					// LOG_TAG is passed as the debug extra, tagging this screen as the sender.
					i.putExtra(
							Util.intentKey(Preferences.this, Cfg.Log.INTENT_KEY_DEBUG), 
							LOG_TAG);
					i.putExtra(
							Util.intentKey(Preferences.this, LocationTrackingService.INTENT_KEY_ACTION_REQUEST), 
							LocationTrackingService.ActionRequest.UPDATE_LOCATION_SAMPLING_SETTINGS
								.ordinal());
					startService(i);
					
					return true;
			    }
			});
		}

		p = findPreference(R.string.pref_debug_key);
		// The debug entry is removed from the app category in every release version except
		// FORCE_PRO.
		if (Cfg.Release.VERSION != Cfg.Release.Version.FORCE_PRO) {
			// Hide debug pref unless this is a FORCE_PRO build
			PreferenceCategory c = 
        		(PreferenceCategory) findPreference(R.string.pref_app_cat_key);
        	c.removePreference(p);
		}
		else {
			p.setSummary(mDebug);
		}
		
		// Register to monitor preferences changes
		SharedPreferences prefs = 
				Preferences.getSharedPreferences(Preferences.this);
		// Must be balanced by the unregister call in onDestroy.
		prefs.registerOnSharedPreferenceChangeListener(
				updateEntriesListener);
    }
    
    // Log analytics events when the preference is changed;
    // null events are skipped
    private void setOnPreferenceClickGoogleAnaliticsLog(
    		int pref, 
    		GoogleAnalytics.GA_EVENT onClickEvent, 
    		GoogleAnalytics.GA_EVENT onEnableEvent, 
    		GoogleAnalytics.GA_EVENT onDisabledEvent) {
    	
    	// The listener casts the new value to Boolean, so it only suits boolean preferences; any
    	// other value type would throw a ClassCastException.
    	Preference p = findPreference(pref);
    	p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
    	{
    	    public boolean onPreferenceChange(Preference preference, Object obj) 
    	    {
    	    	// The click event is logged on every change; after it, at most one of the enable
    	    	// and disable events is logged, chosen by the new value.
    	    	if (onClickEvent != null) {
    	    		GoogleAnalytics.logUIAction(onClickEvent);
    	    	}
    	    	
    	    	if ((Boolean)obj) {
	    	    	if (onEnableEvent != null) {
	    	    		GoogleAnalytics.logUIAction(onEnableEvent);
	    	    	}
    	    	}
    	    	else {
    	    		if (onDisabledEvent != null) {
    	    			GoogleAnalytics.logUIAction(onDisabledEvent);
    	    		}
    	    	}
    	    	
	    		// Always accepts the change, so logging never blocks the new value from being
	    		// saved.
	    		return true;
    	    }
    	});
    }
    
    private void invalidate() {
		// Refresh the preference list view
		BaseAdapter ba = (BaseAdapter) getPreferenceScreen().getRootAdapter();
        ba.notifyDataSetChanged();
    }
    

	@Override
	public void finish() {
		// A plain finish, for example from the Back key, still returns RESULT_OK, but with an
		// empty Intent that holds no action extra.
		finish(null);
	}
	
	public void finish(Intent i) {
		// The result code is always RESULT_OK; the caller can tell what to do only by whether the
		// action extra is present.
		setResult(RESULT_OK, (i != null)? i : new Intent());
		super.finish();
	}
	
	/**
	 * Stop monitoring preference changes
	 * before destroying Activity
	 */
	@Override
    protected void onDestroy() 
    {
		SharedPreferences prefs = Preferences.getSharedPreferences(Preferences.this);
		// Unregistering uses the same field instance that onCreate registered.
		prefs.unregisterOnSharedPreferenceChangeListener(updateEntriesListener);
		
    	super.onDestroy();
    }

	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly; an inline
	 * anonymous listener could be garbage collected and stop firing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener updateEntriesListener =
		new SharedPreferences.OnSharedPreferenceChangeListener() {
	    	@Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	    		// Update entries affected by the changed preference
	    		Preferences.this.updateEntries(key);
	        }
	};
	
	private void updateEntries() {
		// A null key means a full refresh of every entry handled below.
		updateEntries(null);
	}
	
	/**
	 * Update summaries and possibly other properties
	 * for selected entries, using the notification key
	 * of most recently changed preference.
	 * Use null for a full update of all entries
	 * @param key
	 */
	private void updateEntries(String key) {
		// Common preference string value, used to map listpreference index to text 
		String prefhash;

		prefhash = getString(R.string.pref_metrics_key);
		// Each block runs when the key is null (full refresh) or equals that block's own
		// preference key.
		if (key == null || prefhash.equals(key)) {
			// The stored metrics value is mapped through the entry-value and entry arrays to the
			// text shown in the summary.
			String list_value = Util.mapString(
	    			this, 
	    			R.string.pref_metrics_key, R.string.pref_metrics_def,
	    			R.array.pref_metrics_entryvalues, R.array.pref_metrics_entries
	    	);
	    	Preference eventsCat = findPreference(prefhash);
	    	eventsCat.setSummary("Current: " + list_value);
		}
		
		prefhash = getString(R.string.pref_pin_enabled_key);
		if (key == null || prefhash.equals(key)) {
			// The change-PIN entry is clickable only while PIN protection is enabled.
			boolean enabled = getBooleanDI(
		    		this, 
		    		R.string.pref_pin_enabled_key, R.string.pref_pin_enabled_def);
	    	Preference changePin = findPreference(R.string.pref_pin_change_key);
	    	changePin.setEnabled(enabled);
		}
		
		// Track selected location provider
		String hash_provider = getStringDI(
    			this, 
    			R.string.pref_location_provider_key, 
    			R.string.pref_location_provider_def
    	);
		// With a null key, equals returns false, so the full refresh at creation logs no
		// analytics; events are logged only for a real provider change.
		if (getString(R.string.pref_location_provider_key).equals(key)) {
			if (hash_provider.equals(getString(R.string.pref_location_provider_v_wifi))) {
				GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.pref_locat_prov_wirel);
			}
			else if (hash_provider.equals(getString(R.string.pref_location_provider_v_gps_wifi))) {
				GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.pref_locat_prov_gps_wirel);
			}
			else if (hash_provider.equals(getString(R.string.pref_location_provider_v_gps))) {
				GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.pref_locat_prov_gps);
			}
		}
		
		// Track selected location period
		String hash_period = getStringDI(
    			this, 
    			R.string.pref_location_period_key, 
    			R.string.pref_location_period_def
    	);
		// Same rule for the period: an event is logged only when the period key itself changed,
		// and only for the six listed values.
		if (getString(R.string.pref_location_period_key).equals(key)) {
			if (hash_period.equals(getString(R.string.pref_location_period_v_1m))) {
				GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.pref_locat_1min);
			}
			else if (hash_period.equals(getString(R.string.pref_location_period_v_2m))) {
				GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.pref_locat_2min);
			}
			else if (hash_period.equals(getString(R.string.pref_location_period_v_5m))) {
				GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.pref_locat_5min);
			}
			else if (hash_period.equals(getString(R.string.pref_location_period_v_10m))) {
				GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.pref_locat_10min);
			}
			else if (hash_period.equals(getString(R.string.pref_location_period_v_15m))) {
				GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.pref_locat_15min);
			}
			else if (hash_period.equals(getString(R.string.pref_location_period_v_30m))) {
				GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.pref_locat_30min);
			}
		}
		

		{ // Location category
			// Update the location category summary, also if the
			// notification key refers to one of its sub-preferences
			prefhash = getString(R.string.pref_location_cat_key);
			String prefhash_provider = getString(R.string.pref_location_provider_key);
			String prefhash_period = getString(R.string.pref_location_period_key);
			// The category summary also depends on its two sub-preferences. If the key is the
			// period key, the category, provider and period summaries are all rebuilt and the list
			// is refreshed. If the key is the category key itself, the summaries are rebuilt but
			// the list is not refreshed.
			if (key == null || 
				prefhash.equals(key) ||
				prefhash_provider.equals(key) ||
				prefhash_period.equals(key)) {
				String list_provider = Util.mapString(
		    			this, 
		    			R.string.pref_location_provider_key, 
		    			R.string.pref_location_provider_def,
		    			R.array.pref_location_provider_entryvalues, 
		    			R.array.pref_location_provider_entries
		    	);
				String list_period = Util.mapString(
		    			this, 
		    			R.string.pref_location_period_key, 
		    			R.string.pref_location_period_def,
		    			R.array.pref_location_period_entryvalues, 
		    			R.array.pref_location_period_entries
		    	);
				Preference locCat = findPreference(prefhash);
		    	// Builds a summary such as "Current: <provider>, every <period>" from the two
		    	// mapped entries.
		    	locCat.setSummary("Current: " + list_provider + ", every " + list_period);
		    	
		    	locCat = findPreference(prefhash_provider);
		    	locCat.setSummary("Current: " + list_provider + "\n" + getString(
		    			R.string.pref_location_provider_sum));
		    	
		    	locCat = findPreference(prefhash_period);
		    	locCat.setSummary("Current: " + list_period + "\n" + getString(
		    			R.string.pref_location_period_sum));
		    	
		    	// A change in any of the location settings refreshes the list view
		    	if (prefhash_provider.equals(key) || prefhash_period.equals(key)) {
		    		// Refreshing the list makes the parent screen show the updated category
		    		// summary.
		    		invalidate();
				}
			}
		}

	}

	@Override
	public ActiveDialogs getActiveDialogs() {
		// Returns the live registry, which onCreate may have replaced with a retained one.
		return mActiveDialogs;
	}
	
	// Wrappers for getString(id) calls
	private Preference findPreference(int id) {
		// Resolves the resource id to its key string; returns null when no entry has that key.
		return findPreference(getString(id));
	}

	// Shared preference access static wrappers
    public static SharedPreferences getSharedPreferences(Context context) {
    	// The application context is used, so the returned preferences are the app-wide defaults
    	// and do not depend on this activity's lifetime.
    	return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
	public static boolean contains(Context context, int id) {
    	SharedPreferences prefs = getSharedPreferences(context);
    	return prefs.contains(context.getString(id));
    }
    public static String getStringDV(Context context, int id, String def) {
    	SharedPreferences prefs = getSharedPreferences(context);
    	return prefs.getString(context.getString(id), def);
    }
    public static String getStringDI(Context context, int id, int defId) {
    	// The default comes from a string resource and is used as is.
    	return getStringDV(context, id, context.getString(defId));
    }
    public static boolean getBooleanDV(Context context, int id, boolean def) {
    	SharedPreferences prefs = getSharedPreferences(context);
    	return prefs.getBoolean(context.getString(id), def);
    }
    public static boolean getBooleanDI(Context context, int id, int defId) {
    	// Boolean.parseBoolean yields true only for the text "true", ignoring case; any other
    	// resource text gives a default of false.
    	return getBooleanDV(context, id, Boolean.parseBoolean(context.getString(defId)));
    }
    public static int getIntDV(Context context, int id, int def) {
    	SharedPreferences prefs = getSharedPreferences(context);
    	return prefs.getInt(context.getString(id), def);
    }
    public static int getIntDI(Context context, int id, int defId) {
    	// Integer.parseInt throws NumberFormatException when the default resource text is not an
    	// integer; the long and float variants below parse the same way.
    	return getIntDV(context, id, Integer.parseInt(context.getString(defId)));
    }
    public static long getLongDV(Context context, int id, long def) {
    	SharedPreferences prefs = getSharedPreferences(context);
    	return prefs.getLong(context.getString(id), def);
    }
    public static long getLongDI(Context context, int id, int defId) {
    	return getLongDV(context, id, Long.parseLong(context.getString(defId)));
    }
    public static float getFloatDV(Context context, int id, float def) {
    	SharedPreferences prefs = getSharedPreferences(context);
    	return prefs.getFloat(context.getString(id), def);
    }
    public static float getFloatDI(Context context, int id, int defId) {
    	return getFloatDV(context, id, Float.parseFloat(context.getString(defId)));
    }

    // Editor wrapper supporting chained edits and commit
    public static Editor edit(Context context) {
    	// Each call creates a new Editor with its own pending changes, and nothing is saved until
    	// commit.
    	return new Editor(context);
    }
    
    public static class Editor {
    	private Context mContext;
    	private SharedPreferences.Editor mEditor;
    	Editor(Context context) {
    		mContext = context;
    		SharedPreferences prefs = getSharedPreferences(context);
    		// All chained puts accumulate in this single editor.
    		mEditor = prefs.edit();
    	}
    	
    	public boolean commit() {
    		// A synchronous write that returns whether the changes were saved.
    		return mEditor.commit();
    	}

    	public Editor putString(String key, String val) {
    		mEditor.putString(key, val);
    		return this;
    	}
    	public Editor putStringV(int id, String val) {
    		return putString(mContext.getString(id), val);
    	}
    	public Editor putStringI(int id, int valId) {
    		return putStringV(id, mContext.getString(valId));
    	}
    	
    	public Editor putBoolean(String key, boolean val) {
    		mEditor.putBoolean(key, val);
    		return this;
    	}
    	public Editor putBooleanV(int id, boolean val) {
    		return putBoolean(mContext.getString(id), val);
    	}
    	public Editor putBooleanI(int id, int valId) {
    		// As in getBooleanDI, resource text other than "true" (ignoring case) is stored as
    		// false.
    		return putBooleanV(id, Boolean.parseBoolean(mContext.getString(valId)));
    	}
    	
    	public Editor putInt(String key, int val) {
    		mEditor.putInt(key, val);
    		return this;
    	}
    	public Editor putIntV(int id, int val) {
    		return putInt(mContext.getString(id), val);
    	}
    	public Editor putIntI(int id, int valId) {
    		// Throws NumberFormatException when the value resource is not an integer.
    		return putIntV(id, Integer.parseInt(mContext.getString(valId)));
    	}
    	
    	public Editor putLong(String key, long val) {
    		mEditor.putLong(key, val);
    		return this;
    	}
    	public Editor putLongV(int id, long val) {
    		return putLong(mContext.getString(id), val);
    	}
    	public Editor putLongI(int id, int valId) {
    		return putLongV(id, Long.parseLong(mContext.getString(valId)));
    	}
    	
    	public Editor putFloat(String key, float val) {
    		mEditor.putFloat(key, val);
    		return this;
    	}
    	public Editor putFloatV(int id, float val) {
    		return putFloat(mContext.getString(id), val);
    	}
    	public Editor putFloatI(int id, int valId) {
    		return putFloatV(id, Float.parseFloat(mContext.getString(valId)));
    	}
    	
    	public Editor remove(int id) {
    		// The removal stays pending like the puts and takes effect on commit.
    		mEditor.remove(mContext.getString(id));
    		return this;
    	}
    }
}
