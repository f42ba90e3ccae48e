/*
 * Keeps named map tags in a list whose order is always by period start, newest first, and links
 * them to the clustered locations supplied by LocationData. Adding a tag narrows the match ranges
 * of both that tag and the tags around it. applyTagsOnClustLocData then clears and rebuilds a
 * one-to-one, two-way mapping. The tag side is in mMappedLocation and the location side is set
 * through setTag. drawTags renders each tag and its range. getClustLocMetersWithSpecificPeriod
 * aggregates the meter values of tags that lie inside the current day period.
 */
package com.fennetro.wmt.locationData;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.Projection;
import com.fennetro.wmt.Cfg;
import com.fennetro.wmt.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressWarnings("serial")
public class TagsData extends ArrayList<TagsData.Tag> {
	
	public enum GetMetersType {
		AVERAGE,
		MINIMUM
	}
	
	/**
	 * How much percentage of the distance between two tags to consider the tags 
	 * to be associated with each other, and set the max range as this half distance.
	 */
	private static final float RANGE_FACTOR = 0.5f;
	/**
	 * To not collide with ranges of near yet different tags, set minimum distance.
	 * It is also used to set radius when UseFixedRange is YES.
	 */
	private static final int MIN_RANGE_DIST = 100;

	// Source of the clustered locations the tags are applied to.
	private LocationData mLocationData;
	
	
	public TagsData(LocationData locationData) {
		this.mLocationData = locationData;
	}


	/**
	 * Draw tag markers and their ranges in view.
	 * @param mProjection
	 * @param canvas
	 * @param size
	 */
	public void drawTags(Projection mProjection, Canvas canvas, float size, Paint paint) {
		
		Point p = new Point();
		Paint solidPaint = new Paint(paint);
		solidPaint.setColor(Color.RED);
		solidPaint.setAlpha(255); //solid
		solidPaint.setStrokeWidth(5);
		solidPaint.setStyle(Style.FILL);
		Paint fillPaint = new Paint(paint);
		fillPaint.setColor(Color.RED);
		fillPaint.setAlpha(16); //mostly transparent
		fillPaint.setStrokeWidth(1);
		fillPaint.setStyle(Style.FILL);

		for (Tag t : this) {
			LocationWithDuration l = t.mLocation;
            mProjection.toPixels(l.toGeoPoint(), p);
            // metersToEquatorPixels scales at the equator; dividing by cos(latitude) enlarges the
            // circle for the map projection, e.g. doubling it at 60 degrees.
            float radius_pix = mProjection.metersToEquatorPixels(t.mMaxRange) * (1.0f / (float) Math.cos(Math.toRadians(t.mLocation.getLatitude())));
            canvas.drawCircle(p.x, p.y, radius_pix, fillPaint);
            // Drawn after the faint range circle so the solid marker stays visible on top of it.
            canvas.drawCircle(p.x, p.y, size, solidPaint);
		}
	}

	
	private void clearMappingToPalle() {
		// Clears only the tag side; applyTagsOnClustLocData clears the location side separately.
		for (Tag t : this)
			t.mMappedLocation = null;
	}
	
	private void sortByClustLocMetersAscending() {
		Collections.sort(this, new ComparatorClustLocMetersAsc());
	}
	private void sortByNameAscending() {
		Collections.sort(this, new ComparatorNameAsc());
	}
	
	private void sortByDateStartAsc() {
		Collections.sort(this, new ComparatorDateStartAsc());
	}
	
	private void sortByDateStartDesc() {
		Collections.sort(this, new ComparatorDateStartDesc());
	}
	
	private class ComparatorClustLocMetersAsc implements Comparator<Tag> {
		public int compare(Tag o1, Tag o2) {
			// Casting to long drops fractions, so 1.4 and 1.9 compare equal; the sign is returned
			// instead of casting the long difference to int.
			long delta = (long) o1.mClustLocMeters - (long) o2.mClustLocMeters;
			return delta < 0 ? -1 : delta > 0 ? + 1 : 0;
		}
	}
	
	private class ComparatorNameAsc implements Comparator<Tag> {
		public int compare(Tag o1, Tag o2) {
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
	}
	
	private class ComparatorDateStartAsc implements Comparator<Tag> {
		public int compare(Tag o1, Tag o2) {
			long delta = o1.getPeriod().getStart().getTimeInMillis() - o2.getPeriod().getStart().getTimeInMillis();
			return delta < 0 ? -1 : delta > 0 ? + 1 : 0;
		}
	}

	private class ComparatorDateStartDesc implements Comparator<Tag> {
		public int compare(Tag o1, Tag o2) {
			long delta = o1.getPeriod().getStart().getTimeInMillis() - o2.getPeriod().getStart().getTimeInMillis();
			// Signs are swapped relative to the ascending comparator, so later starts sort first.
			return delta > 0 ? -1 : delta < 0 ? + 1 : 0;
		}
	}

	
	@Override
	public boolean add(Tag e) {
		// Runs before e joins the list, so the loop never pairs e with itself; each Tag in the
		// list needs a non-null period start for the sort that follows.
		calculateMaxRanges(e);
		boolean ret = super.add(e);
		sortByDateStartDesc();
		return ret;
	}


	private void calculateMaxRanges(final Tag e) {
		// With fixed ranges every tag keeps MIN_RANGE_DIST from its constructor.
		if (Cfg.Tags.USE_FIXED_RANGE == Cfg.Tags.UseFixedRange.YES)
			return;
		
		for (Tag t : this) {
			if (e.mName.equals(t.mName))
				continue;
			// Half the distance, with a floor: tags 500 m apart cap both ranges at 250, while tags
			// 150 m apart give 75, which is raised to 100. Ranges only ever shrink here, and tags
			// with the same name never limit each other.
			int dist = (int) (e.getLocation().distanceTo(t.getLocation()) * RANGE_FACTOR);
			dist = Math.max(dist, MIN_RANGE_DIST);
			if (dist < e.mMaxRange)
				e.mMaxRange = dist;
			if (dist < t.mMaxRange)
				t.mMaxRange = dist;
		}
	}

	
	// if a Tag has a LocationWithDuration nearby, this is considered a match.
	public void applyTagsOnClustLocData() {
		ClustLocationData mClustLoc = mLocationData.getClustLocData();
		
		// Both sides are cleared so that last run's links do not block new matches.
		clearMappingToPalle();
		mClustLoc.clearMappingToTags();

		// for unmapped high value tags, match to any pallas
		// every time the entire mClustLoc is updated, so needless to consider already mapped pallas, since they will all be re-checked
		findMatchingLWDOfHighValueTags(mClustLoc);

		// for all unmapped pallas, find any tags
		findMatchingTagOfLwd(mClustLoc);
	}

	private void findMatchingLWDOfHighValueTags(ClustLocationData mClustLoc) {
		// Tags are visited in list order, newest start first, so newer high-value tags pick first.
		// Each takes the nearest unlinked location within its own mMaxRange; the strict less-than
		// keeps the first one found on a tie.
		for (Tag t : this) {
			if (t.hasPalla())
				continue;
			if (!t.isHighValueTag())
				continue;
			Float distance = null;
			LocationWithDuration matchingLWD = null;
			for (LocationWithDuration lwd : mClustLoc.getList()) {
				if (lwd.hasTag())
					continue;
				float curDist = lwd.distanceTo(t.getLocation());
				if (   curDist <= t.mMaxRange
					&& (distance == null || curDist < distance)) {
					distance = curDist;
					matchingLWD = lwd;
				}
			}
			if (matchingLWD != null) {
				matchingLWD.setTag(t);
				t.setMappedPalla(matchingLWD);
			}
		}
	}
	
	private void findMatchingTagOfLwd(ClustLocationData mClustLoc) {
		// Second pass: each still-unlinked location takes the nearest unlinked tag of any kind
		// within that tag's range, so no tag and no location is linked twice.
		for (LocationWithDuration lwd : mClustLoc.getList()) {
			if (lwd.hasTag()) // already assigned
				continue;
			
			Float distance = null;
			Tag matchingTag = null;
			for (Tag t : this) {
				if (t.hasPalla())
					continue;
				float curDist = lwd.distanceTo(t.getLocation());
				if (   curDist <= t.mMaxRange
					&& (distance == null || curDist < distance)) {
					distance = curDist;
					matchingTag = t;
				}
			}
			if (matchingTag != null) {
				lwd.setTag(matchingTag);
				matchingTag.setMappedPalla(lwd);
			}
		}
	}
	
	// *** *** *** *** *** *** *** *** *** *** *** *** *** 
	// ***                    TAGS                     ***
	// *** *** *** *** *** *** *** *** *** *** *** *** *** 

	private Float getMinumumClustLocMetersWithSpecificPeriod() {
		// Returns null when no tag is inside the current day period.
		Float minClustMeters = null;
		for (Tag e : this)
			if (e.isSetTheSameDayOfPeriod())
				if (minClustMeters == null || e.mClustLocMeters < minClustMeters)
					minClustMeters = e.mClustLocMeters;
		return minClustMeters;
	}
	
	private Float getAveClustLocMetersWithSpecificPeriod() {
		Float m = null;
		int   n = 0;
		for (Tag e : this)
			if (e.isSetTheSameDayOfPeriod())
				if (m == null) {
					m = e.mClustLocMeters;
					n = 1;
				}
				else {
					m += e.mClustLocMeters;
					n += 1;
				}
		// m is null when nothing was counted, so no division by zero
		return m != null ? m / n : null;
	}

	public synchronized Float getClustLocMetersWithSpecificPeriod(GetMetersType type) {
		Float ret = null;
		switch (type) {
		case MINIMUM: ret = getMinumumClustLocMetersWithSpecificPeriod(); break;
		case AVERAGE: ret = getAveClustLocMetersWithSpecificPeriod(); break;
		}
		return ret;
	}

	public class Tag {
	
		/**
		 * Starting range used when fixed ranges are off; calculateMaxRanges only lowers it.
		 */
		private static final int  MAX_RANGE   = 1500;

		String   mName;
		TagType  mType;
		LocationWithDuration mLocation;
		float    mClustLocMeters;
		Period   mPeriod;
		LocationWithDuration mMappedLocation = null;
		int      mMaxRange;

		public Tag(String name, TagType type, LocationWithDuration loc, float clmeter, Period period) {
			mName   = name;
			mType   = type;
			mLocation      = loc;
			mClustLocMeters = clmeter;
			mPeriod = period;
			
			this.mMaxRange = Cfg.Tags.USE_FIXED_RANGE == Cfg.Tags.UseFixedRange.YES 
					? MIN_RANGE_DIST 
					: MAX_RANGE;
		}
		
		public Location getLocation() {
			return mLocation;
		}
		
		public String getName() {
			return mName;
		}

		public float getRange() {
			// Returns the clustering meter value, not mMaxRange.
			return mClustLocMeters;
		}
		
		public boolean hasPalla() {
			return mMappedLocation != null;
		}
		
		LocationWithDuration getMappedPalla() {
			return mMappedLocation;
		}

		void setMappedPalla(LocationWithDuration lwd) {
			mMappedLocation = lwd;
		}

		@Override
		public String toString() {
			return "["   + mName 
				 + ", " + mMaxRange
				 + ", " + mLocation.getLatitude() + ", " + mLocation.getLongitude() 
				 + ", " + mPeriod.toString()
				 + ", " + super.toString()
				 + "]";
		}

		boolean isSetTheSameDayOfPeriod() {
			// True only when the current width is DAY and this tag's period lies inside the
			// current period; an open current end counts as now. Both bounds of the tag's period
			// must be non-null.
			return    CurrentPeriod.getPeriodWidth() == Period.Width.DAY
				   && mPeriod.getStart().getTimeInMillis() >= CurrentPeriod.getPeriod().getStart().getTimeInMillis()
				   && mPeriod.getEnd().getTimeInMillis() <= CurrentPeriod.getPeriod().getEnd(true).getTimeInMillis();
		}

		/**
		 * Sets the name, ignoring empty values.
		 * @param s
		 */
		public void setName(String s) {
			if (Util.isEmpty(s))
				return;
			mName = s;
		}

		public boolean isHighValueTag() {
			// Same test as isSetTheSameDayOfPeriod, so high-value tags are exactly those that the
			// meter aggregates count.
			return this.isSetTheSameDayOfPeriod();
		}

		public Period getPeriod() {
			return mPeriod;
		}

		private boolean isInsidePeriod(Period currentPeriod) {
			boolean bRet = false;
			// Any exception, such as one from a null bound, leaves the result false.
			try {
				bRet = mPeriod.getStart().getTimeInMillis() >= currentPeriod.getStart().getTimeInMillis()
				    && mPeriod.getEnd().getTimeInMillis() <= currentPeriod.getEnd().getTimeInMillis();
			} catch (Exception e) {
			}
			return bRet;
		}
	}


	public static enum TagType {
		PLACE,
		EVENT,
		UNKNOWN;
	}

}
