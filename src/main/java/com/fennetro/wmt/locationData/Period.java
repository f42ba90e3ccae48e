/*
 * Represents a time span as a start and end Calendar, where either bound may be null to mean open,
 * and a null bound reads as the current time wherever getStart(true) or getEnd(true) is used.
 * getPeriod builds day, week, month or custom spans counted back from the present. trimBoundaries
 * snaps both bounds to multiples of an interval in local wall-clock time. toString and valueOf
 * convert to and from a bracketed text form through one static formatter.
 */
package com.fennetro.wmt.locationData;

import com.fennetro.wmt.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Period {

	public enum Width { DAY, WEEK, MONTH, FROM_TO };
	
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "Prd";
	
	private static final String SEPARATOR = ",";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";
	/**
	 * Shared by every instance for both toString and stringToCalendar, so the written text and the
	 * parsed text always use the same pattern, including the zone offset.
	 */
	private static final SimpleDateFormat mDateProcessor = new SimpleDateFormat(DATE_FORMAT, Locale.US);

	/**
	 * Null means an open bound; getStart(true) and getEnd(true) substitute the current time
	 * without storing it.
	 */
	private Calendar mStart;
	private Calendar mEnd;
	
	public static final long MILLIS_IN_A_DAY = 86400000l;
	
	/**
	 * timeStepsBack 0 selects the current span. For a past step the end is the start of the next
	 * more recent step, so consecutive steps share a boundary. For FROM_TO, fromTo must be
	 * non-null with both bounds set; both bounds move back by whole span lengths, e.g. a 3-day
	 * span with timeStepsBack 2 moves 6 days earlier.
	 */
	public static Period getPeriod(Width width, Period fromTo, int timeStepsBack) {
		Calendar start = null;
		Calendar end = null;
		switch (width) {
		// DAY, WEEK and MONTH start at midnight; the current one has no end
		case DAY:
			start = Util.getDateMidnightOfDaysBack(timeStepsBack);
			if (timeStepsBack > 0)
				end   = Util.getDateMidnightOfDaysBack(timeStepsBack - 1);
			break;
		case WEEK:
			start = Util.getDateMidnightOfWeeksBack(timeStepsBack);
			if (timeStepsBack > 0)
				end   = Util.getDateMidnightOfWeeksBack(timeStepsBack - 1);
			break;
		case MONTH:
			start = Util.getDateMidnightOfMonthsBack(timeStepsBack);
			if (timeStepsBack > 0)
				end   = Util.getDateMidnightOfMonthsBack(timeStepsBack - 1);
			break;
		case FROM_TO:
			// The product with timeStepsBack is computed in long because delta is long.
			long delta = fromTo.getEnd().getTimeInMillis() - fromTo.getStart().getTimeInMillis();
			start = (Calendar) fromTo.getStart().clone();
			end   = (Calendar) fromTo.getEnd().clone();
			start.setTimeInMillis(start.getTimeInMillis() - timeStepsBack * delta);
			end.setTimeInMillis(end.getTimeInMillis() - timeStepsBack * delta);
			break;
		}
		return new Period(start, end);
	}
	
	public Period(long start_millis, long end_millis) {
		// Two getInstance calls give two separate objects, so setting the end does not also move
		// the start.
		this(Calendar.getInstance(), Calendar.getInstance());
		mStart.setTimeInMillis(start_millis);
		mEnd.setTimeInMillis(end_millis);
	}
	
	public Period(Calendar start, Calendar end) {
		mStart = start;
		mEnd   = end;
	}
	
	/**
	 * the end is now
	 * @param start
	 */
	public Period(Calendar start) {
		this(start, Calendar.getInstance());
	}
	
	public Period(Period period) {
		this(period, false);
	}
	
	public Period(Period p, boolean setIfNull) {
		// Both Calendars are cloned, so changes to the copy never reach p; with setIfNull true, a
		// null bound becomes the current time in the copy.
		this(clone(p.getStart(setIfNull)), clone(p.getEnd(setIfNull)));
	}
	
	public void set(Period p) {
		Period p1 = new Period(p); // copy, so that p may also be "this"
		mStart = p1.mStart;
		mEnd   = p1.mEnd;
	}
	
	public Calendar getStart() {
		return getStart(false);
	}
	
	public Calendar getStart(boolean setIfNull) {
		return mStart == null && setIfNull ? Calendar.getInstance() : mStart;
	}
	
	public Calendar getEnd() {
		return getEnd(false);
	}
	
	public Calendar getEnd(boolean setIfNull) {
		return mEnd == null && setIfNull ? Calendar.getInstance() : mEnd;
	}
	
	/**
	 * Trim boundaries to multiples of roundAt in local time.
	 * @param roundAt rounding interval
	 */
	public void trimBoundaries(long roundAt, boolean inclusiveEnd) {
		long t;
		
		// trim start (to round earlier)
		t = getLocaleTimeInMillis(mStart);
		t = t / roundAt * roundAt;
		setLocaleTimeInMillis(mStart, t);
		
		// trim end (to round later)
		t = getLocaleTimeInMillis(mEnd);
		if (inclusiveEnd)
			t = (t - 1) / roundAt * roundAt + roundAt - 1l;
		else
			t = (t + roundAt - 1) / roundAt * roundAt;
		setLocaleTimeInMillis(mEnd, t);
	}
	
	public boolean isOnBoundaries(long roundAt) {
		// Works on a copy so this period is unchanged; the result is true only when exclusive
		// trimming moves neither bound.
		Period p = new Period(this);
		p.trimBoundaries(roundAt, false);
		return equals(p);
	}
	
	/**
	 * Reads the "[start,end]" form that toString writes: two DATE_FORMAT strings split at the first
	 * SEPARATOR.
	 */
	public static Period valueOf(String string) throws ParseException {
		if (string == null)
			throw new ParseException("null string", 0);
		// The brackets are optional; a bare "start,end" is accepted too.
		if (string.startsWith("[") && string.endsWith("]"))
			string = string.substring(1, string.length() - 1);

		// The date pattern contains no comma, so the first comma is the one that toString wrote.
		int p = string.indexOf(SEPARATOR);
		if (p < 0)
			throw new ParseException("missing separator '" + SEPARATOR + "'", 0);

		String fromStr = string.substring(0, p);
		String toStr   = string.substring(p + SEPARATOR.length());
		return new Period(stringToCalendar(fromStr),
						  stringToCalendar(toStr));
	}
	
	@Override
	public String toString() {
		return toString(mDateProcessor);
	}

	public String toString(DateFormat dateFormat) {
		// Null bounds are written as the current time, so valueOf on the result gives a closed
		// period.
		return "[" + dateFormat.format(getStart(true).getTime()) + SEPARATOR + dateFormat.format(getEnd(true).getTime()) + "]";
	}
	
	@Override
	public boolean equals(Object obj) {
		Period p2 = (Period) obj;
		// Calendar.equals also compares calendar settings such as the time zone, not only the
		// instant.
		return    this.getStart().equals(p2.getStart())
			   && this.getEnd()  .equals(p2.getEnd());
	}

	private static Calendar stringToCalendar(String string) throws ParseException {
		if (string == null)
			throw new ParseException("null string", 0);

		Date date = mDateProcessor.parse(string);
		Calendar res = Calendar.getInstance();
		res.setTime(date);
		return res;
	}
	
    @Override
    public Object clone() {
   		return new Period(this);
    }
    
    private static Calendar clone(Calendar c) {
    	return c != null ? (Calendar) c.clone() : c;
    }
    
    /**
     * Timezone offset + DST offset
     */
    private static long getLocaleOffsetInMillis(Calendar c) {
    	// Both offsets are taken at the calendar's current instant.
    	return c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
    }
    
    private static long getLocaleTimeInMillis(Calendar c) {
    	return c.getTimeInMillis() + getLocaleOffsetInMillis(c);
    }

    private static void setLocaleTimeInMillis(Calendar c, long millis) {
    	// The offset is read before the new time is set, so it belongs to the old instant.
    	c.setTimeInMillis(millis - getLocaleOffsetInMillis(c));
    }
}
