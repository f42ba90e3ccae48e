/*
 * Static helpers for an Android app. They copy a file stream through channels, truncate calendar
 * times to the start of a day, week, month or hour, and compare times by those periods. They also
 * format durations as hour, minute and second strings, look up values in parallel string arrays or
 * string-array resources by key, and walk a view tree to collect views that pass a selector. The
 * Calendar helpers change the Calendar they are given and return it. The millis overloads first
 * build a fresh Calendar in the default time zone and locale.
 */
package com.fennetro.wmt.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.fennetro.wmt.Preferences;
import com.fennetro.wmt.locationData.Period;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class Util {
	public static void copyFile(FileInputStream from, FileOutputStream to) throws IOException {
		FileChannel fromChannel = null;
		FileChannel toChannel = null;

		try {
			fromChannel = from.getChannel();
			toChannel = to.getChannel();
			fromChannel.transferTo(0, fromChannel.size(), toChannel);
		} finally {
			// The nested try/finally still closes toChannel when closing fromChannel throws.
			try {
				if (fromChannel != null) {
					fromChannel.close();
				}
			} finally {
				if (toChannel != null) {
					toChannel.close();
				}
			}
		}
	}
	
	/**
	 * Check if two dates are in the same period of time of the given width. I.e.
	 * the same day when width==DAY.
	 * @param width
	 * @param t1
	 * @param t2
	 * @return true if they are, otherwise false
	 */
	public static boolean isInSamePeriod(Period.Width width, long t1, long t2) {
		boolean res = false;
		
		switch (width) {
		// FROM_TO counts as a single period that covers every time, so any two times match.
		case FROM_TO:
			res = true;
			break;
		case DAY:
			// Each time is reduced to the start of its period in the default time zone, and the
			// starts are compared.
			res = getDateMidnightOfDaysBack(0, t1).getTimeInMillis() ==
			getDateMidnightOfDaysBack(0, t2).getTimeInMillis();
			break;
		case MONTH:
			res = getDateMidnightOfMonthsBack(0, t1).getTimeInMillis() ==
			getDateMidnightOfMonthsBack(0, t2).getTimeInMillis();
			break;
		case WEEK:
			res = getDateMidnightOfWeeksBack(0, t1).getTimeInMillis() ==
			getDateMidnightOfWeeksBack(0, t2).getTimeInMillis();
			break;
		// Any other width value counts as not the same period.
		default:
			res = false;
		}
		
		return res;
	}
	
	static public Calendar calendarFromMillis(long startingCalendarMillis) {
		Calendar startingCalendar = Calendar.getInstance();
		startingCalendar.setTimeInMillis(startingCalendarMillis);
		return startingCalendar;
	}
	
	/**
	 * A positive delta goes back and a negative one goes forward. For example, delta 1 at 15:30
	 * today gives 00:00 yesterday.
	 */
	static public Calendar getDateMidnightOfDaysBack(int delta) {
		return getDateMidnightOfDaysBack(delta, Calendar.getInstance());
	}
	static public Calendar getDateMidnightOfDaysBack(int delta, Calendar startingCalendar) {
		// The caller's Calendar is changed in place as well as returned.
		setToMidNight(startingCalendar);
	    startingCalendar.add(Calendar.DAY_OF_YEAR, -delta);
	    return startingCalendar;
	}
	static public Calendar getDateMidnightOfDaysBack(int delta, long startingCalendarMillis) {
		return getDateMidnightOfDaysBack(delta, calendarFromMillis(startingCalendarMillis));
	}

	static public Calendar getDateMidnightOfWeeksBack(int delta) {
		return getDateMidnightOfWeeksBack(delta, Calendar.getInstance());
	}
	static public Calendar getDateMidnightOfWeeksBack(int delta, Calendar startingCalendar) {
		setToMidNight(startingCalendar);
		// The first day of the week depends on the locale. With Monday first, a Thursday moves to
		// 00:00 on the Monday of the same week before any whole weeks are subtracted.
		startingCalendar.set(Calendar.DAY_OF_WEEK, startingCalendar.getFirstDayOfWeek());
		startingCalendar.add(Calendar.WEEK_OF_YEAR, -delta);
	    return startingCalendar;
	}
	static public Calendar getDateMidnightOfWeeksBack(int delta, long startingCalendarMillis) {
		return getDateMidnightOfWeeksBack(delta, calendarFromMillis(startingCalendarMillis));
	}

	static public Calendar getDateMidnightOfMonthsBack(int delta) {
		return getDateMidnightOfMonthsBack(delta, Calendar.getInstance());
	}
	static public Calendar getDateMidnightOfMonthsBack(int delta, Calendar startingCalendar) {
		setToMidNight(startingCalendar);
	    // The day is set to 1 before the months are subtracted, so a long month can't spill over.
	    // From 31 March with delta 1, the steps give 1 March and then 1 February.
	    startingCalendar.set(Calendar.DAY_OF_MONTH, 1);
	    startingCalendar.add(Calendar.MONTH, -delta);
	    return startingCalendar;
	}
	static public Calendar getDateMidnightOfMonthsBack(int delta, long startingCalendarMillis) {
		return getDateMidnightOfMonthsBack(delta, calendarFromMillis(startingCalendarMillis));
	}

	/**
	 * Check if two times belong to the same day.
	 */
	static public boolean belongToSameDay(long t1Millis, long t2Millis) {
		Calendar d1 = Calendar.getInstance();
		Calendar d2 = Calendar.getInstance();
		d1.setTimeInMillis(t1Millis);
		d2.setTimeInMillis(t2Millis);
		
		// Both times are truncated to 00:00 of their own day, which gives the same result as
		// isInSamePeriod with DAY.
		setToMidNight(d1);
		setToMidNight(d2);

		return d1.getTimeInMillis() == d2.getTimeInMillis();
	}

	/**
	 * Check if two times belong to the same hour.
	 */
	static public boolean belongToSameHour(long t1Millis, long t2Millis) {
		Calendar d1 = Calendar.getInstance();
		Calendar d2 = Calendar.getInstance();
		d1.setTimeInMillis(t1Millis);
		d2.setTimeInMillis(t2Millis);
		
		setToHourStart(d1);
		setToHourStart(d2);

		return d1.getTimeInMillis() == d2.getTimeInMillis();
	}
	
	static public boolean isMidNight(long timeMillis) {
		Calendar d = Calendar.getInstance();
		d.setTimeInMillis(timeMillis);
		
		// The left operand is read before setToMidNight changes d, so the comparison is between
		// the original time and its own midnight.
		return d.getTimeInMillis() == setToMidNight(d).getTimeInMillis();
	}
	
	/**
	 * If time is midnight, returns one millisecond before.
	 * Otherwise returns the same time.
	 * @param timeMillis
	 * @return adjusted timeMillis
	 */
	static public long trimMidnight(long timeMillis) {
		// An end time at exactly 00:00 becomes 23:59:59.999 of the day before, so it falls in the
		// earlier day.
		return isMidNight(timeMillis) ? timeMillis-1 : timeMillis;
	}
	
	static public Calendar setToMidNight(Calendar d) {
		// Setting AM_PM to AM together with the 12-hour HOUR field to 0 puts the time at 00:00.
		d.set(Calendar.AM_PM, Calendar.AM);
		d.set(Calendar.HOUR, 0);
		d.set(Calendar.MINUTE, 0);
		d.set(Calendar.SECOND, 0);
		d.set(Calendar.MILLISECOND, 0);
		return d;
	}

	static public Calendar setToHourStart(Calendar d) {
		d.set(Calendar.MINUTE, 0);
		d.set(Calendar.SECOND, 0);
		d.set(Calendar.MILLISECOND, 0);
		return d;
	}

	/**
	 * Format hours+minutes pretty.
	 * @param millis
	 * @return "hh:mm"
	 */
	static public String formatTimeHM(long millis) {
		final long millisToM = 60*1000;
		// Adding half a minute rounds to the nearest minute. For example, 5 430 000 ms gives (5
		// 430 000 + 30 000) / 60 000 = 91, which prints as "01:31". Hours have no upper cap.
		final long m = (millis+millisToM/2)/millisToM;
		return String.format(Locale.getDefault(), "%02d:%02d", m/60, m%60);
	}
	
	/**
	 * Format hours+minutes pretty.
	 * @param millis
	 * @return "hhhmm′"
	 */
	static public String formatTimeHMPrime(long millis) {
		final long millisToM = 60*1000;
		final long m = (millis+millisToM/2)/millisToM;
		// The same rounding applies, with an h between hours and minutes and a prime sign after
		// the minutes. For example, 91 minutes prints as "01h31′".
		return String.format(Locale.getDefault(), "%02dh%02d\u2032", m/60, m%60);
	}

	/**
	 * Format hours pretty.
	 * @param millis
	 * @return "hhh"
	 */
	static public String formatTimeH(long millis) {
		final long millisToH = 60*60*1000;
		// Adding half an hour rounds to the nearest hour. For example, 5 400 000 ms gives (5 400
		// 000 + 1 800 000) / 3 600 000 = 2, which prints as "02h".
		final long m = (millis+millisToH/2)/millisToH;
		return String.format(Locale.getDefault(), "%02dh", m);
	}
	
	/**
	 * @param millis - 
	 * @return formatted hours, minutes and seconds: hhhmmmssss
	 */
	static public String formatTimeHMS(long millis) {
		String res = "";
		
		final long millisToS = 1000;
		// Adding 500 ms rounds to the nearest whole second.
		final long s = (millis + millisToS/2) / millisToS;
		
		long s2 = s;
		
		final long h = s2/3600;
		// Hours appear only when they are above zero and are not zero-padded. For example, 3 725
		// 400 ms rounds to 3725 s, which prints as "1h02m05s", while 65 000 ms prints as "01m05s".
		if (h > 0) {
			res += h + "h";
			s2 %= 3600;
		}
		
		final long m = s2/60;
		res += String.format(Locale.getDefault(), "%02dm", m);
		s2 %= 60;

		res += String.format(Locale.getDefault(), "%02ds", s2);
		
		return res;
	}
	
	
	/**
	 * A linear search returns the first matching index. A null key throws NullPointerException
	 * from key.equals.
	 */
	static public int keyIndex(String key, String[] keys) throws IndexOutOfBoundsException {
		for (int idx = 0; idx < keys.length; ++idx) {
			if (key.equals(keys[idx]))
				return idx;
		}
		throw new IndexOutOfBoundsException("keys '" + key + "' not found in " + Arrays.toString(keys));
	}
	static public int keyIndex(Context ctx, String key, int keysId) throws IndexOutOfBoundsException {
        // keysId must name a string-array resource.
        String[] keys = ctx.getResources().getStringArray(keysId);
        return keyIndex(key, keys);
	}

	static public String mapString(String key, String[] keys, String[] values) throws IndexOutOfBoundsException {
		// Mismatched array lengths throw even when the key is present, so keys and values must
		// stay paired index by index.
		if (keys.length != values.length) {
			throw new IndexOutOfBoundsException("keys.length == " + java.lang.Integer.toString(keys.length) + 
					" != values.length == " + java.lang.Integer.toString(values.length));
		}
		return values[keyIndex(key, keys)];
	}

	static public String mapString(Context ctx, String key, int keysId, int valuesId) throws IndexOutOfBoundsException {
        String[] keys = ctx.getResources().getStringArray(keysId);
        String[] values = ctx.getResources().getStringArray(valuesId);
        return mapString(key, keys, values);
	}

	static public String mapString(Context ctx, int keyId, int defKeyId, int keysId, int valuesId) throws IndexOutOfBoundsException {
		// The key is the preference string read through Preferences.getStringDI with keyId and
		// defKeyId, and it is then mapped through the two resource arrays.
		String key = Preferences.getStringDI(ctx, keyId, defKeyId);
        return mapString(ctx, key, keysId, valuesId);
	}
	
	static public String intentKey(Context context, String key) {
		// The package name is used as a prefix. For example, key "x" in package "a.b" becomes
		// "a.b.x".
		return context.getPackageName() + "." + key;
		
	}

	/**
	 * The selector decides whether a visited view is added to the result.
	 */
	static public interface ViewSelector {
		boolean select(View v);
	};

	static public ArrayList<View> findAllViews(View v) {
		return findAllViews(new ArrayList<View>(), v);
	}
	static public ArrayList<View> findAllViews(ArrayList<View> views, View v) {
		return findViews(views, v, new ViewSelector() {
			@Override
			public boolean select(View v) {
				return true;
			}
			
		});
	}

	static public ArrayList<View> findViews(View v, ViewSelector selector) {
		return findViews(new ArrayList<View>(), v, selector);
	}
	/**
	 * The walk is depth-first, and each parent is tested before its children. Matches are appended
	 * to the given list, and that same list is returned.
	 */
	static public ArrayList<View> findViews(ArrayList<View> views, View v, ViewSelector selector) {
		if (selector.select(v))
			views.add(v);
		ViewGroup vg;
		try {
			// The failed cast stops the walk at views that are not containers.
			vg = (ViewGroup)v;
		}
		catch (ClassCastException ex) {
			// not a container, no children to visit
			return views;
		}
		int count = vg.getChildCount();
		for (int i = 0; i < count; ++i) {
			View vi = vg.getChildAt(i);
			findViews(views, vi, selector);
		}
		return views;
	}
	
	static public ArrayList<View> findViewsWithContentDescription(View v, final String contentDescription) {
		return findViews(new ArrayList<View>(), v, new ViewSelector() {
			@Override
			public boolean select(View v) {
				CharSequence cd = v.getContentDescription();
				// A null content description never matches, and any other description matches only
				// when cd.equals returns true for the given string.
				return cd == null ? false : cd.equals(contentDescription);
			}
		});
	}
	
	static public boolean isEmpty(String s) {
		// A string of only whitespace also counts as empty.
		return s == null || s.trim().length() == 0;
	}
}
