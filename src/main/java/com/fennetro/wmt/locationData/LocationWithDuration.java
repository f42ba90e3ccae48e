/*
 * Extends an Android Location with a stay made of a time in, a duration and a time out. The time
 * out normally equals time in plus duration, but it can come from the database. The overridden
 * setTime keeps Location's own time equal to the time in, so getTime and getTimeIn agree.
 * clusterWith merges another stay into this one by moving the position to the duration-weighted
 * mean and widening the time span; the clustering lists rely on it.
 */
package com.fennetro.wmt.locationData;

import android.location.Address;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.fennetro.wmt.db.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class LocationWithDuration extends Location{
	public static final long MINIMUM_DURATION_MS = 10*60*1000;

	private long mTimeIn;
	private long mDuration;
	private long mTimeOut;
	/**
	 * True only when a non-zero time out was passed in; while it is true, setDuration leaves the
	 * time out alone.
	 */
	private  boolean hasTimeOutFromDB;
	@SuppressWarnings("unused")
	private boolean mLocationWasMovedBack;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	private Address address; 
	private TagsData.Tag mTag;
	
	public LocationWithDuration(double lat, double lon, long timeIn, long duration) {
		super("");
		setLatitude(lat);
		setLongitude(lon);
		setTimeIn(timeIn);
		mDuration = duration;
		// Until a database time out is given, the time out is derived as time in plus duration.
		mTimeOut = mTimeIn + mDuration;
		
		mLocationWasMovedBack = false;
		hasTimeOutFromDB = false;
		address = null;
	}
	
	public LocationWithDuration(Location loc) { 
		this(loc, 0); 
	}

	public LocationWithDuration(Location loc, long dur) {
		this(loc.getLatitude(), loc.getLongitude(), loc.getTime(), dur);
	}
	
	public LocationWithDuration(LocationWithDuration lwd) {
		// Goes through the five-argument constructor and then overwrites the flag, so a copy keeps
		// hasTimeOutFromDB even when its time out is zero; the address and tag references are
		// shared with the source.
		this(lwd.getLatitude(), lwd.getLongitude(), lwd.getTimeIn(), lwd.getDuration(), lwd.getTimeOut());
		this.hasTimeOutFromDB = lwd.hasTimeOutFromDB;
		this.address = lwd.address;
		this.mTag = lwd.mTag;
	}

	public LocationWithDuration(double lat, double lon, long timeIn,
			long duration, long timeOut) {
		this(lat, lon, timeIn, duration);
		
		mTimeOut = timeOut;
		// Zero marks a time out that did not come from the database.
		if(mTimeOut == 0) {
			hasTimeOutFromDB = false;  
		}else{
			hasTimeOutFromDB = true;
		}
	}
	

	public boolean hasTimeOutFromDB() {
		return hasTimeOutFromDB;
	}

	public String toString() {
		String res;
		 
		res = "ti="+sdf.format(mTimeIn)+"["+Long.valueOf(mTimeIn).toString()+"]";
		res += ", to="+sdf.format(mTimeOut)+"["+Long.valueOf(mTimeOut).toString()+"]";
		res += ", D="+Long.valueOf(mDuration/1000/60).toString()+"("+Long.valueOf(mDuration).toString()+")";
		res += ", Full="+this.isFull();
		
		res=res + " "+super.toString();
		
		return res;
	}
	
	
	public GeoPoint toGeoPoint() {
		GeoPoint p=new GeoPoint((int)(this.getLatitude()*1E6), (int)(this.getLongitude()*1E6));
		return p;
	}

	public DatabaseHelper.CoordLimits getCoordLimits(float range) {
		double  R = 6378137;
		// Half-widths in degrees for range metres around this point, enlarged by a quarter as
		// margin; R is the WGS84 equatorial radius in metres. For range 1000, dLat is about 0.009
		// degrees, or 0.0112 after the margin, and dLon grows with 1/cos(latitude).
		double dLat = range/R*180/Math.PI * 1.25;
		double dLon = range/(R*Math.cos(this.getLatitude()/180*Math.PI))*180/Math.PI * 1.25;
		return new DatabaseHelper.CoordLimits(this.getLatitude()-dLat,this.getLatitude()+dLat,this.getLongitude()-dLon,this.getLongitude()+dLon);
	}

	public long getDuration() {
		return mDuration;
	}

	public long setDuration(long d) {
		mDuration= d;
		
		// The time out only ever moves later here, so shortening a duration keeps the old time
		// out.
		if(!hasTimeOutFromDB) {
			long toNew = mTimeIn + mDuration ;
			if( toNew > mTimeOut) {
				mTimeOut = toNew;
			}
		}
		return getDuration();
	}
	
	public long getTimeIn() {
		return mTimeIn;
	}
	
	public long getTimeOut() {
		return mTimeOut;
	}
	
	@Override
	public void setTime(long time) {
		mTimeIn = time;
		super.setTime(time);
	}

	public void setTimeIn(long time) {
		setTime(time);
	}

	public void setTimeOut(long to) {
		mTimeOut = to;
	}
		
	public void addDuration(long durToAdd) {
		setDuration(getDuration()+durToAdd);
	}
	
	private boolean isFull() {
		// True while the time out is still exactly time in plus duration.
		return (mTimeIn+mDuration) == mTimeOut;
	}
	
	public void clusterWith(LocationWithDuration loc) {
		double latnew;
		double longnew;
		
		// Duration-weighted mean: 60 min at lat 10 and 30 min at lat 13 give lat 11. If both
		// durations are 0, there is nothing to weigh and this position is kept.
		latnew = (this.getLatitude()*this.getDuration() +
				loc.getLatitude()*loc.getDuration()) / (this.getDuration() + loc.getDuration());
		longnew = (this.getLongitude()*this.getDuration() +
				loc.getLongitude()*loc.getDuration()) / (this.getDuration() + loc.getDuration());
		if(this.getDuration() + loc.getDuration() != 0) {
			setLatitude(latnew);
			setLongitude(longnew);
		}
					
		// The merged stay spans from the earlier time in to the later time out, and it keeps a
		// database time out only if both sides had one.
		long minTimeIn = Math.min(getTime(), loc.getTime());
		long maxTimeOut = Math.max(getTimeOut(), loc.getTimeOut());
		setTime(minTimeIn);
		setTimeOut(maxTimeOut);  
		hasTimeOutFromDB =  hasTimeOutFromDB && loc.hasTimeOutFromDB;
		
		// Adding the duration last lets setDuration push the time out further when the summed
		// duration reaches past it.
		addDuration(loc.getDuration());
	}


	public LocationWithDuration moveBackInTime(long delta) {
		setTime(getTime() - delta);
		setTimeOut(getTimeOut() - delta);
		mLocationWasMovedBack = true;
		
		return this;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public Address getAddress() {
		return address;
	}
	
	public boolean isAboveMinimumDuration() {
		return getDuration() >= MINIMUM_DURATION_MS;
	}

	public void setTag(TagsData.Tag tag) {
		mTag = tag;
	}

	public TagsData.Tag getTag() {
		return mTag;
	}

	public boolean hasTag() {
		return getTag() != null;
	}
	
}
