/*
 * Keeps a list of entries, each pairing an interruption stay with its parent stay, and sorts them
 * in place by the interruption's time in, the parent's time in or the parent's duration. Each
 * comparator maps the sign of a long difference to -1, 0 or 1.
 */
package com.fennetro.wmt.locationData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class InOutsData extends ArrayList<InOutsData.Entry> {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Entry is an inner class, so instances are created through a list, as in mInOuts.new
	 * Entry(...).
	 */
	public class Entry {
		LocationWithDuration mInterruption;
		LocationWithDuration mParent;
	    public Entry(LocationWithDuration interruption, LocationWithDuration parent){
	    	mInterruption = interruption;
	    	mParent = parent;
	    }
		public LocationWithDuration  getInterruption() {
			return mInterruption;
		}
		public LocationWithDuration  getParent() {
			return mParent;
		}
	}
	
	private class ComparatorInterruptionTimeInAsc implements Comparator<InOutsData.Entry>{
		public int compare(Entry o1, Entry o2){
			long delta = o1.mInterruption.getTimeIn() - o2.mInterruption.getTimeIn();
			// Testing the sign instead of returning the difference avoids truncating a long to
			// int; a difference of 2^32 ms would otherwise cast to 0 and read as equal.
			if(delta < 0) {
				return -1;
			}else if(delta > 0) {
				return 1;
			}
			return 0;
		}
	}
	
	public void sortByInterruptionTimeInAscending() {
		Collections.sort(this, new ComparatorInterruptionTimeInAsc());
	}
	
	
	private class ComparatorParentTimeInAsc implements Comparator<InOutsData.Entry>{
		public int compare(Entry o1, Entry o2){
			long delta = o1.mParent.getTimeIn() - o2.mParent.getTimeIn();
			if(delta < 0) {
				return -1;
			}else if(delta > 0) {
				return 1;
			}
			return 0;
		}
	}
	
	public void sortByParentTimeInAscending() {
		Collections.sort(this, new ComparatorParentTimeInAsc());
	}
	
	private class ComparatorParentDurationAsc implements Comparator<InOutsData.Entry>{
		public int compare(Entry o1, Entry o2){
			long delta = o1.mParent.getDuration() - o2.mParent.getDuration();
			if(delta < 0) {
				return -1;
			}else if(delta > 0) {
				return 1;
			}
			return 0;
		}
	}
	
	public void sortByParentDurationAscending() {
		Collections.sort(this, new ComparatorParentDurationAsc());
	}
	
	private class ComparatorParentDurationDesc implements Comparator<InOutsData.Entry>{
		public int compare(Entry o1, Entry o2){
			long delta = o1.mParent.getDuration() - o2.mParent.getDuration();
			// The signs are swapped against the ascending comparator, so longer parents come
			// first; equal durations keep their relative order because Collections.sort is stable.
			if(delta > 0) {
				return -1;
			}else if(delta < 0) {
				return 1;
			}
			return 0;
		}
	}
	
	public void sortByParentDurationDesending() {
		Collections.sort(this, new ComparatorParentDurationDesc());
	}
	
	
}
