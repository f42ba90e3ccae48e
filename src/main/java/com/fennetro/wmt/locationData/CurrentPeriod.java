/*
 * Holds the selected period width, an optional from-to range and the current period computed from
 * them, all in static fields shared by the whole process. setPeriod derives the current period
 * from the width, the range and a count of steps back, while getPeriod hands out a new Period
 * built from the stored one.
 */
package com.fennetro.wmt.locationData;

public class CurrentPeriod {

	protected static Period mCurrentPeriod=null;
	private static Period.Width mPeriodWidth = Period.Width.DAY;
	private static Period mPeriodFromTo = null;

	public static void setCurrentPeriod(Period period) {
		mCurrentPeriod = period;
	}

	public static Period getPeriod() {
		return getPeriod(false);
	}
	
	public static Period getPeriod(boolean setIfNull) {
		return new Period(mCurrentPeriod, setIfNull);
	}
	
	public static Period.Width getPeriodWidth() {
		return mPeriodWidth;
	}
	
	public static Period getPeriodFromTo() {
		return mPeriodFromTo;
	}
	
	public static boolean setPeriodWidth(Period fromTo) {
		return setPeriodWidth(Period.Width.FROM_TO, fromTo);
	}
	
	
	public static boolean setPeriodWidth(Period.Width pw) {
		return setPeriodWidth(pw, null);
	}
	
	/**
	 * Stores both values and returns true only when the width changes, or when the width stays
	 * FROM_TO and the range differs; in that second case fromTo must not be null.
	 */
	public static boolean setPeriodWidth(Period.Width pw, Period fromTo) { 
		boolean updated = false;
		
		if(mPeriodWidth != pw) {
			updated = true;
		}else if(mPeriodWidth == Period.Width.FROM_TO) {
			if(!fromTo.equals(mPeriodFromTo)) {
				updated = true;
			}
		}
		
		if(updated) {
			mPeriodWidth = pw;
			mPeriodFromTo = fromTo;
		}
		
		return updated;
	}
	

	public static Period setPeriod(int timeStepsBack) {
		 mCurrentPeriod = Period.getPeriod(getPeriodWidth(), mPeriodFromTo, timeStepsBack);
		 return mCurrentPeriod;
	}

}
