/*
 * Sends UI events and elapsed-time measurements to EasyTracker through static methods.
 * Constructing an instance stores the context and parent activity in static fields and builds the
 * shared timer table, so it must happen before any logTiming or stopAllTiming call. start and stop
 * do nothing until both statics are set, while the send methods only need the context. logUIAction
 * reports an event under its group. logTiming records a START time per GA_TIMING slot; on STOP it
 * sends the elapsed milliseconds and clears the slot.
 */
package com.fennetro.wmt;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

public class GoogleAnalytics {

	private static Context mContext  = null;
	private static Fennetro mParent = null;

	GoogleAnalytics(Context context, Fennetro parent) {
		mContext = context;
		mParent = parent;
		mTimings = new TimingsClass();
	}

	/**
	 * start and stop need both fields because activityStart and activityStop take the parent
	 * activity as well as the context.
	 */
	private static boolean isInit() {
		if (mContext != null &&
				mParent != null) {
			return true;
		}
		return false;
	}


	/**
	 * Each constant carries its group. The group name is sent as the event action and the constant
	 * name as the label, so appending a constant is all a new event needs.
	 */
	public enum GA_EVENT {

		inou_back_to_main(GA_EVENT_GROUP.inou),
		inou_fly_inout(GA_EVENT_GROUP.inou),
		inou_no_netwrok_connection(GA_EVENT_GROUP.inou),
		main_center_all_points(GA_EVENT_GROUP.main),
		main_center_to_position(GA_EVENT_GROUP.main),
		main_inouts(GA_EVENT_GROUP.main),
		main_menu(GA_EVENT_GROUP.main),
		main_next_period(GA_EVENT_GROUP.main),
		main_popup_later(GA_EVENT_GROUP.main),
		main_popup_nothanks(GA_EVENT_GROUP.main),
		main_popup_yes(GA_EVENT_GROUP.main),
		main_prev_month_buy_pro(GA_EVENT_GROUP.main),
		main_prev_period(GA_EVENT_GROUP.main),
		main_prev_week_buy_pro(GA_EVENT_GROUP.main),
		main_seekbar_all_left(GA_EVENT_GROUP.main),
		main_seekbar_touch(GA_EVENT_GROUP.main),
		main_tags(GA_EVENT_GROUP.main),
		main_zoom_in(GA_EVENT_GROUP.main),
		main_zoom_out(GA_EVENT_GROUP.main),
		menu_period_day(GA_EVENT_GROUP.menu),
		menu_period_from_to(GA_EVENT_GROUP.menu),
		menu_period_month(GA_EVENT_GROUP.menu),
		menu_period_week(GA_EVENT_GROUP.menu),
		menu_preferences(GA_EVENT_GROUP.menu),
		menu_set_view_map(GA_EVENT_GROUP.menu),
		menu_set_view_satellite(GA_EVENT_GROUP.menu),
		menu_share_screen(GA_EVENT_GROUP.menu),
		menu_shutdown(GA_EVENT_GROUP.menu),
		pref_backup_restore(GA_EVENT_GROUP.pref),
		pref_guide(GA_EVENT_GROUP.pref),
		pref_locat_prov_gps(GA_EVENT_GROUP.pref),
		pref_locat_prov_gps_wirel(GA_EVENT_GROUP.pref),
		pref_locat_prov_wirel(GA_EVENT_GROUP.pref),
		pref_locat_1min(GA_EVENT_GROUP.pref),
		pref_locat_2min(GA_EVENT_GROUP.pref),
		pref_locat_5min(GA_EVENT_GROUP.pref),
		pref_locat_10min(GA_EVENT_GROUP.pref),
		pref_locat_15min(GA_EVENT_GROUP.pref),
		pref_locat_30min(GA_EVENT_GROUP.pref),
		pref_pin_protection(GA_EVENT_GROUP.pref),
		pref_start_at_boot(GA_EVENT_GROUP.pref),
		tags_back_to_main(GA_EVENT_GROUP.tags),
		tags_delete(GA_EVENT_GROUP.tags),
		tags_edit(GA_EVENT_GROUP.tags),
		tags_insert(GA_EVENT_GROUP.tags),
        tags_fly_tag(GA_EVENT_GROUP.tags),

		main_orientation_landscape(GA_EVENT_GROUP.main),
        main_orientation_portrait(GA_EVENT_GROUP.main),
        pref_review_on_google_play(GA_EVENT_GROUP.pref),
        pref_send_email_feedback(GA_EVENT_GROUP.pref);

		enum GA_EVENT_GROUP { // groups
			inou,
			main,
			menu,
			pref,
			tags
		}

		final GA_EVENT_GROUP group;

		GA_EVENT(GA_EVENT_GROUP group) {
			this.group = group;
		}
	}

	static void start() {
		if (isInit()) {
			EasyTracker.getInstance(mContext).activityStart(mParent);
		}
	}

	static void stop() {
		if (isInit()) {
			EasyTracker.getInstance(mContext).activityStop(mParent);
		}
	}

	/**
	 * Example: main_zoom_in is sent with category "ui_action", action "main", label "main_zoom_in"
	 * and no value.
	 */
	public static void logUIAction(GA_EVENT name) {
		if (mContext != null) {
			EasyTracker e = EasyTracker.getInstance(mContext);
			if (e != null) {
				String nameType = name.group.toString();
				String action = name.toString();

				e.send(MapBuilder
						.createEvent("ui_action",     // Event category (required)
								nameType,  // Event action (required)
								action,   // Event label
								null)            // Event value
								.build()
						);

			}
		}
	}

	/**
	 * The interval is in milliseconds and the name is the GA_TIMING constant name; the category is
	 * always "resources".
	 */
	private static void gALogTiming(long timing, String name) {
		if (mContext != null) {
			EasyTracker e = EasyTracker.getInstance(mContext);
			if (e != null) {
				e.send(MapBuilder
						.createTiming("resources",     // Timing category (required)
								timing,  // Timing interval in milliseconds (required)
								name,       // Timing name
								null)            // Timing label
								.build()
						);
			}
		}
	}

	public enum GA_TIMING {
		APP_START_STOP,
		SEEKBAR,
		INOUT_LIST,
		TAGS_LIST
	}

	public enum GA_TIMINGS_ACTIONS {
		START,
		STOP
	}

	/**
	 * Holds one Entry per GA_TIMING constant, added in values() order so that each list index
	 * equals its constant's ordinal. setTime and getTime rely on this to find a slot with
	 * get(ordinal). A time of 0 marks a slot as not running.
	 */
	class TimingsClass extends ArrayList<TimingsClass.Entry> {
        private static final long serialVersionUID = 1L;

        class Entry {
			long mTime = 0;
			GA_TIMING mName = null;
			public Entry(GA_TIMING name) {
				mName = name;
				mTime = 0;
			}
		}

		public TimingsClass() {
			for (GA_TIMING name : GA_TIMING.values()) {
				add(new Entry(name));
			}
		}

		void setTime(GA_TIMING t, long time) {
			get(t.ordinal()).mTime = time;
		}

		long getTime(GA_TIMING t) {
			return get(t.ordinal()).mTime;
		}

		void reset(GA_TIMING name) {
			setTime(name, 0);
		}

	}

	/**
	 * Shared by all callers and assigned by the constructor, so a second instance replaces the
	 * table and drops any running timers.
	 */
	static TimingsClass mTimings = null;

	/**
	 * Slots never started or already stopped hold 0 and are skipped by logTiming, so only running
	 * timers are sent.
	 */
	public static void stopAllTiming() {
		for (TimingsClass.Entry e: mTimings) {
			logTiming(e.mName, GA_TIMINGS_ACTIONS.STOP);
		}

	}

	/**
	 * A second START on a running slot overwrites its time, so only the latest start is measured.
	 */
	public static void logTiming(GA_TIMING name, GA_TIMINGS_ACTIONS action) {
		long timeStart = 0;
		long deltaTime = 0;
		switch (action) {
		case START :
			mTimings.setTime(name, System.currentTimeMillis());
			break;
		case STOP :
			timeStart = mTimings.getTime(name);
			// The slot must have been started, and its time must not lie ahead of the clock, for
			// example after the clock was set back. Otherwise nothing is sent and the slot keeps
			// its value. Example: START at 10,000 and STOP at 12,500 sends 2,500 ms and resets the
			// slot to 0.
			if (timeStart != 0 && timeStart <= System.currentTimeMillis()) {
				deltaTime = System.currentTimeMillis() - mTimings.getTime(name);
				gALogTiming(deltaTime, name.toString());
				mTimings.reset(name);
			}

			break;
		}
	}

}
