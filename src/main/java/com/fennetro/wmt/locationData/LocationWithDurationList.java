/*
 * Wraps a list of stays together with a running total of their durations. addNew stores a copy and
 * adds its duration to the total, and clear resets both. Subclasses use addToTotalDuration to add
 * the durations of stays they merge into existing entries. remove takes an entry out without
 * touching the total, and the two sorts order the entries in place by duration.
 */
package com.fennetro.wmt.locationData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocationWithDurationList {
	private static String LOG_TAG = "LWDL";
	private List<LocationWithDuration> loc;
	private long totalDuration=0;
	
	private static final boolean USE_SEMITIME=false;
	
	public LocationWithDurationList() {
		loc = new ArrayList<LocationWithDuration>();
	}

	private class AscComparator implements Comparator<LocationWithDuration>{
		public int compare(LocationWithDuration o1, LocationWithDuration o2){
			
			long deltaDuration = o1.getDuration() - o2.getDuration();
			long delta;
			// With USE_SEMITIME false, entries compare by duration alone.
			if(USE_SEMITIME) {
				long deltaTimeOut = o1.getTimeOut() - o2.getTimeOut();
				delta = deltaDuration * deltaTimeOut;
			}else{
				delta = deltaDuration;
			}
			
			if(delta < 0) {
				return -1;
			}else if(delta > 0) {
				return 1;
			}
			return 0;
		}
	}
	
	public void sortByDurationAscending() {
		Collections.sort(loc, new AscComparator());
	}
	
	private class DescComparator implements Comparator<LocationWithDuration>{
		public int compare(LocationWithDuration o1, LocationWithDuration o2){
			
			long deltaDuration = o1.getDuration() - o2.getDuration();
			long delta;
			if(USE_SEMITIME) {
				long deltaTimeOut = (o1.getTimeOut() ) - (o2.getTimeOut() );
				delta = deltaDuration * deltaTimeOut;
			}else{
				delta = deltaDuration;
			}
			
			// The signs are swapped against AscComparator, so the longest stay comes first.
			if(delta > 0) {
				return -1;
			}else if(delta < 0) {
				return 1;
			}
			return 0;
		}
	}
	
	public void sortByDurationDecending() {
		Collections.sort(loc, new DescComparator());
	}
	
	public void addNew(LocationWithDuration l) {
		// Later clustering changes this copy, so the caller's object keeps its own position and
		// times.
		LocationWithDuration lnew = new LocationWithDuration(l);
		loc.add(lnew);
		addToTotalDuration(lnew.getDuration());
	}
	
	
	public LocationWithDuration get(int i){
		return loc.get(i);
	}
	
	public void clear() {
		loc.clear();
		totalDuration = 0;
	}
	
	public long getTotalDuration() {
		return totalDuration;
	}
	
	public long addToTotalDuration(long d) {
		totalDuration += d;
		return totalDuration;
	}
	
	public long removeFromTotalDuration(long d) {
		totalDuration -= d;
		return totalDuration;
	}

	public int size() {
		return loc.size();
	}


	public LocationWithDuration remove(int i) {
		LocationWithDuration l = loc.remove(i);
		return l;
	}

	protected List<LocationWithDuration> getList() {
		// Gives subclasses the live list; changes made through it bypass the total.
		return loc;
	}
	
}
