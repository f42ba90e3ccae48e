/*
 * Merges stays that lie closer together than clustMeters, which is never below 25 m, into single
 * entries, and each entry absorbs the durations of the stays it takes in. Through add, an incoming
 * stay is compared only with the last entry, and one mode also requires both to fall in the same
 * hour. recluster rebuilds the list from the source list by that sequential rule and then runs
 * clusterOnAllData, a pairwise pass that merges any two entries closer than the radius.
 * setClustMeters clamps the radius and triggers that rebuild, so the result reflects the source
 * list as it is at that moment.
 */
package com.fennetro.wmt.locationData;

import android.location.Location;

import com.fennetro.wmt.util.Util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class ClustLocationData extends LocationWithDurationList {
	private static final String LOG_TAG = "CLD";
	public static final float MIN_CLUST_METERS = 25;
	
	private static final double M_PER_LONGITUDE_DEG = 110567;
	private static final double M_PER_LATITUDE_DEG = 111321;
	
	private float clustMeters;
	/**
	 * Source list that updateData rebuilds from; when it is null, recluster keeps the current
	 * entries and only runs the pairwise pass.
	 */
	private LocationWithDurationList srcLocs;
	
	public static enum AddType {
		ADD_USING_CLUSTERING_ONLY_IF_NEAR_IN_TIME,
		ADD_USING_CLUSTERING_WITHOUT_TIME_LIMITS
	}
	
	public void add(LocationWithDuration l, AddType how) {
		switch (how) {
		case ADD_USING_CLUSTERING_ONLY_IF_NEAR_IN_TIME:
			addClusteringOnlyIfNearInTime(l);
			break;	
			
		case ADD_USING_CLUSTERING_WITHOUT_TIME_LIMITS:
			addClusteringWithoutTimeLimits(l);
			break;
		
		}
	}
	
	public ClustLocationData(LocationWithDurationList lwd) {
		super();
		srcLocs = lwd;
		clustMeters = MIN_CLUST_METERS;		
	}

	public void setClustMeters(float m) {
		clustMeters = m;
		if(clustMeters < MIN_CLUST_METERS) {
			clustMeters = MIN_CLUST_METERS;
		}
		recluster();
	}

	protected void recluster() {
		updateData();
		clusterOnAllData(true);
	}

	private void updateData() {
		if(srcLocs != null) {
			// Starting empty also resets the running total, which the following adds rebuild.
			clear();
			
			for(int i=0; i< srcLocs.size(); i++) {
				addClusteringWithoutTimeLimits(srcLocs.get(i));
			}
		}
	}

	private void addClusteringOnlyIfNearInTime(LocationWithDuration l) {
		if(size()==0) {
			addNew(l);
			return;
		}
		
		int lLastIdx = size()-1;
		LocationWithDuration lLast = get(lLastIdx);
		
		float d = l.distanceTo(lLast);
		// Both tests must pass, so a stay 10 m away but in the next hour starts a new entry.
		if(d < clustMeters && Util.belongToSameHour(lLast.getTimeIn(), l.getTimeIn())) {
			addClustered(lLastIdx, l);
		}else{		
			addNew(l);
		}		
	}
	
	private void addClusteringWithoutTimeLimits(LocationWithDuration l) {
		if(size()==0) {
			addNew(l);
			return;
		}
		
		float d = l.distanceTo(get(size()-1));
		if(d < clustMeters) {
			addClustered(size()-1, l);
		}else{		
			addNew(l);
		}		
	}
	

	/**
	 * The absorbed stay's duration is added to the list total because, unlike addNew, no new entry
	 * carries it.
	 */
	private void addClustered(int i, LocationWithDuration newloc) {
		LocationWithDuration l = get(i);
		l.clusterWith(newloc);
		addToTotalDuration(newloc.getDuration());
	}

	public float getClustMeters() {
		return clustMeters;
	}

	/**
	 * Converts a latitude difference to metres; 0.001 degrees gives about 111 m.
	 */
	public static double latDeltraToM(double lat1, double lat2) {
		return (lat2 - lat1)*M_PER_LATITUDE_DEG;
	}

	public static double lonDeltraToM(double lon1, double lon2) {
		return (lon2-lon1)*M_PER_LONGITUDE_DEG;
	}

	public void clusterOnAllData(boolean doFasciatura) {
		for(int i=0; i<size()-1; i++) {
			LocationWithDuration li = get(i);
			for(int j=i+1; j< size(); j++) {
				LocationWithDuration lj = get(j);
				
				// stop scanning once the latitude gap alone exceeds the cluster radius
				if(doFasciatura){
					double dm = latDeltraToM(li.getLatitude(), lj.getLatitude());
					if(dm > clustMeters) {
						break;
					}
				}
				
				float d = li.distanceTo(lj);
				
				if(d < clustMeters) {
					// li absorbs lj, so later tests in this row use the merged position; --j is
					// needed because remove shifts the next entry into index j.
					li.clusterWith(lj);
					remove(j);
					--j;
				}
			}
		}		
	}

	protected void subSample(int step) {
		int i=0;
		do {
			for(int j=0; j<step && i+j<size(); j++) {
				remove(i);
			}
			i++;
		} while(i<size());
	}

	public void removeItemsOutSideCircle(Location l, float range) {
		for(int i=0; i<size(); ) {
			LocationWithDuration a = get(i);
			// The index advances only when the entry is kept, since remove shifts the next entry
			// into place.
			if(a.distanceTo(l) > range) {
				remove(i);
			}else{
				++i;
			}
		}
	}

	public String toString() {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		// UTC formatting makes a millisecond count read as elapsed hours, minutes and seconds,
		// wrapping past 24 hours.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "Size="+size()+", TotD="+sdf.format(getTotalDuration()) +"("+getTotalDuration()+"), CustMtrs="+getClustMeters();
	}

	public void clearMappingToTags() {
		for(LocationWithDuration l : getList()) {
			l.setTag(null);
		}
	}
	
}
