/*
 * Gathers the data behind one view of locations: a base list of clustered stays, a second
 * clustered list rebuilt from the base at an adjustable radius, the base list's bounding box,
 * in-out pairs and tags. The second list's constructor links it to the base, so recluster and
 * setClustMeters always rebuild from whatever the base holds. getTimePPC gives a stay's share of
 * the second list's total duration, and isPalla uses that share to decide whether a stay counts.
 * addTag and deleteTag reapply every tag to the clustered data, while clearTags does not.
 */
package com.fennetro.wmt.locationData;

import android.location.Location;

import com.fennetro.wmt.Cfg;

public class LocationData {
	public static final int MAX_INITIAL_LOCATIONS = 600;
	public static final long PERIOD_LENGTH_MS = 60*60*1000;
	public static final long IS_PALLA_OVER_THIS_PPC = 1;
    
	public boolean isLastLocAdded;
	private CoordLimits mCoordLimits;
	private ClustLocationData mClustLocBase;
	private ClustLocationData mClustLoc; 
	private InOutsData mInOuts;
	private TagsData mTags;
	
	public LocationData() {
		mCoordLimits = new CoordLimits();
		// With no source list, the base is filled only by its own adds and is never rebuilt.
		mClustLocBase = new ClustLocationData(null);
		mClustLoc = new ClustLocationData(mClustLocBase);
		mInOuts = new InOutsData(); 
		mTags = new TagsData(this); 
	}
	
	public void clear() {
		mClustLocBase.clear();
		mClustLoc.clear();
		mCoordLimits.clear();
		mInOuts.clear();
		mTags.clear();

		isLastLocAdded=false;
	}
	
	public void updateCoordLimits() {
		// Only widens the current box, so bounds from earlier data stay unless clear ran first.
		for(int i=0; i<mClustLocBase.size(); i++) {
			mCoordLimits.update(mClustLocBase.get(i));
		}
	}

	public CoordLimits getCoordLimits() {
		return mCoordLimits;
	}
	
	public class CoordLimits {
		public double maxLon=0;
		public double minLon=0;
		public double maxLat=0;
		public double minLat=0;
		private boolean justCleared=true;
		
		public CoordLimits() {
			clear();
		}
		
		public void clear() {
			maxLon=0;
			minLon=0;
			minLat=0;
			maxLat=0;
			justCleared = true;
		}
		
		/**
		 * The first point after clear sets both bounds, so the zeros written by clear never enter
		 * the box.
		 */
		protected void update(Location l) {
			double lat = l.getLatitude();
			double lon = l.getLongitude();
			
			if(justCleared) {
				mCoordLimits.minLat = mCoordLimits.maxLat = lat;
				mCoordLimits.minLon = mCoordLimits.maxLon = lon;				
				justCleared = false;
			}else{
				mCoordLimits.maxLat=Math.max(mCoordLimits.maxLat, lat);				
				mCoordLimits.minLat=Math.min(mCoordLimits.minLat, lat);
				
				mCoordLimits.maxLon=Math.max(mCoordLimits.maxLon, lon);
				mCoordLimits.minLon=Math.min(mCoordLimits.minLon, lon);
			}
		}
	}
	
	public ClustLocationData getClustLocBase() {
		return mClustLocBase;
	}

	public int getClustLocSize() {
		return mClustLoc.size();
	}
	
	public LocationWithDuration getClustLoc(int i) {
		return mClustLoc.get(i);
	}
	
	public long getClustLocTotalDuration(){
		return mClustLoc.getTotalDuration();
	}
	
	public void setClustMeters(float m) {
		mClustLoc.setClustMeters(m);
		
		mClustLoc.sortByDurationDecending();
	}

	public float getClustMeters() {
		return mClustLoc.getClustMeters();
	}

	public int sizeBaseClustLoc() {
		return mClustLocBase.size();
	}

	public void compactClustLoc() {
		// No band scan: setClustMeters leaves the entries in duration order, not latitude order.
		mClustLoc.clusterOnAllData(false);
	}
	
	public void refreshClustLoc() {
		mClustLoc.recluster();
	}
	
	/**
	 * Gives a percentage share, rounded to per mille and then truncated: 30 min of a 120 min total
	 * gives 250 per mille, then 25. An empty total gives 100.
	 */
	public long getTimePPC(LocationWithDuration l) {
		return (getClustLocTotalDuration() == 0) ? 100 : 
			( (l.getDuration()*1000L + getClustLocTotalDuration()/2)/ getClustLocTotalDuration())/10;
	}
	
	/**
	 * While isLastLocAdded is set, every location counts. Otherwise a location needs a share of
	 * at least IS_PALLA_OVER_THIS_PPC percent, and also the minimum duration if Cfg asks for it.
	 */
	public boolean isPalla(LocationWithDuration lwd) {
		if(!isLastLocAdded) {
			if(Cfg.Visualization.INOUTS_AND_PALLE_ONLY_IF_ABOVE_MINIMUM_DURATION ==
					Cfg.Visualization.InOutsAndPalleOnlyIfAboveMinimumDuration.YES) {
				if( getTimePPC(lwd) >=  LocationData.IS_PALLA_OVER_THIS_PPC && lwd.isAboveMinimumDuration() ) {
					return true;
				}
			}else{	
				if( getTimePPC(lwd) >=  LocationData.IS_PALLA_OVER_THIS_PPC ) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	public void clearInOuts() {
		mInOuts.clear();
	}
	
	public void addInOut(LocationWithDuration l, LocationWithDuration lwd) {
		// Entry is an inner class of InOutsData, hence the qualified new.
		mInOuts.add(mInOuts.new Entry(l, lwd));
	}

	public InOutsData getInOuts() {
		return mInOuts;
	}
	
	public boolean hasInOuts() {
		return (mInOuts != null && mInOuts.size() > 0);
	}

	public TagsData getTags() {
		return mTags;
	}
	
	public void addTag(String nameFinal, TagsData.TagType type,
			LocationWithDuration interruptionFinal, float clustMeterFinal,
			long periodStartFinal, long periodEndFinal) {
		
        mTags.add(mTags.new Tag(nameFinal, type, interruptionFinal,
                    clustMeterFinal, new Period(periodStartFinal, periodEndFinal)));

		applyTags();
	}


	public void deleteTag(TagsData.Tag e) {
		mTags.remove(e);
		applyTags();
	}

	public void clearTags() {
		mTags.clear();
	}
	
	public void applyTags() {
		mTags.applyTagsOnClustLocData();
	}
	
	public ClustLocationData getClustLocData() {
		return mClustLoc;
	}

}
