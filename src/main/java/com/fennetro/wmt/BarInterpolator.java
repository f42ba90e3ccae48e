/*
 * Converts between a SeekBar position and a distance in metres using a piecewise-linear curve. Its
 * breakpoints are fixed percentages of the bar range paired with fixed metre values, plus a final
 * point at (bar max, current map width in metres). Every public method first calls updateData,
 * which re-reads the bar max and re-measures the map, so results follow zoom. Progress below the
 * second breakpoint counts as simulation, where getMeters returns a fixed value. The map width,
 * compared with two derived limits, decides whether the upper part of the curve is one straight
 * line to the end or follows the full table.
 */
package com.fennetro.wmt;

import android.location.Location;
import android.widget.SeekBar;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Arrays;

public class BarInterpolator {

	/**
	 * Index of the simulation breakpoint, 10% of the bar and 25 m.
	 */
	private static final int SIMULATION_INDEX = 1;
	private static final int MID_POINT_INDEX = 3;
	private static final Float MID_POINT_VALUE_X = 50.0f;	
	private static final Float MID_POINT_VALUE_Y = 1524.0f;
	
	/**
	 * Bar positions in percent, paired with y_i in metres. updateData appends the end point to
	 * copies of both, giving six points.
	 */
	final static ArrayList<Float> x_ppc = new ArrayList<Float>(Arrays.asList(0.0f,  10.0f,  25.0f,   MID_POINT_VALUE_X,  75.0f));
	final static ArrayList<Float> y_i = new ArrayList<Float>(Arrays.asList(25.0f, 25.0f, 250.0f, MID_POINT_VALUE_Y, 4000.0f));
	
	float xmax;
	float ymax;
	ArrayList<Float> xi;
	private float mLimitMidPoint;
	ArrayList<Float> yi;
	private float mLimitInterpContinuty;
	private SeekBar seekbar;
	private MapView mMapView;
	
	
	public BarInterpolator(SeekBar seekbar, MapView mapView) {
		this.seekbar = seekbar;
		this.mMapView = mapView;
	}

	private void updateData(MapView mapView) {
		// init here
		this.xmax = this.seekbar.getMax();
		this.ymax = this.calcMaxMeters(mapView);
		
		// The metres a line from the origin through the last point, or through the mid point,
		// would reach at 100%: 4000/0.75 ≈ 5333 and 1524/0.5 = 3048. The check fails if edited
		// tables break that order.
		this.mLimitInterpContinuty = y_i.get(y_i.size()-1) / (x_ppc.get(x_ppc.size()-1)/100.f);
		this.mLimitMidPoint = MID_POINT_VALUE_Y / (MID_POINT_VALUE_X/100.f);
		
		if (!(this.mLimitInterpContinuty > this.mLimitMidPoint)){
			throw new RuntimeException(new Exception("Error creating BarInterpolator: mLimitInterpContinuty must be greater than mLimitMidPoint. Review x_ppc and y_i parameter"));
		}
		// Copied so that the static table is not grown on every call.
		this.yi = new ArrayList<Float>(y_i);
		yi.add(ymax);
		// tranform in coordinates in seekbar
		this.xi = new ArrayList<Float>();
		for(int i=0;i<x_ppc.size();i++ ){
			// Example: a bar max of 200 gives xi = 0, 20, 50, 100, 150, 200.
			this.xi.add(i, x_ppc.get(i)*this.xmax/100.0f);
		}
		this.xi.add(this.xmax);
	}


	public boolean isSimulating(){
		this.updateData(this.mMapView);
		// With a bar max of 200, progress below 20 counts as simulating.
		return (this.seekbar.getProgress() < this.getSimulationX());

	}
	
	public float getSimulationProgressPPC() {
		this.updateData(this.mMapView);
		// The fraction of the simulation range; progress 10 of 200 gives 0.5.
		return this.seekbar.getProgress() / this.getSimulationX();
	
	}
	
	private float getSimulationX() {
		return this.xi.get(SIMULATION_INDEX);
	}
	
	private float getSimulationY() {
		return this.yi.get(SIMULATION_INDEX);
	}
	
	private float getMidPointX() {
		return xi.get(MID_POINT_INDEX);
	}


	private float getMidPointY() {
		return yi.get(MID_POINT_INDEX);
	}
	
	private float getBiggestX() {
		return xi.get(xi.size()-1);
	}
	

	private float getBiggestY() {
		return yi.get(yi.size()-1);
	}
	
	
	private float linear(float x1, float x2, float y1, float y2, float x) {
		return y1 + (x - x1)*(y2-y1)/(x2-x1);
	}
	
	private float linearInverse(float x1, float x2, float y1, float y2, float y) {
		return x1 + (y - y1)*(x2-x1)/(y2-y1);
	}
	
	/**
	 * Finds the segment with x1 <= x < x2 and interpolates on it; returns 1 when no segment
	 * matches, such as at or past the last point.
	 */
	private float interpolated(float x) {
		float x1, x2, y1, y2;
		for(int i=0;i < this.xi.size()-1;i++) {
			x1 = this.xi.get(i);
			x2 = this.xi.get(i+1);
			
			y1 = this.yi.get(i);
			y2 = this.yi.get(i+1);
			
			if (x >= x1 && x < x2) {
				
				return linear(x1, x2, y1, y2, x);
			} 
				
		}
		
		return 1.f;
		
	}
	
	/**
	 * Conversion from interpolation data to X axis
	 * @param y value on the interpolated axis
	 * @return the matching seekbar position, or null
	 */
	public Float getPosition(Float y) {
		Float x;
		float x1, x2, y1, y2;
		this.updateData(this.mMapView);
		
		if (y == null) {
			x=null;
		} else if (y <= this.yi.get(0)) {
			x = this.xi.get(0);
		}
		else if (y >= this.yi.get(this.yi.size() - 1)){
			x = this.xi.get(this.xi.size() - 1);
		} else {
			// Interpolated
			// The inverse of getMeters, on the same line or curve that getMeters uses for this ymax.
			if (this.ymax <= this.mLimitMidPoint) {
				// Inverts the line used by getMeters. Example: ymax 2000 and bar max 200 give a
				// line from (20,25) to (200,2000); y=1000 gives x = 20 + 975*180/1975 ≈ 108.9.
				x = linearInverse(getSimulationX(), getBiggestX(), getSimulationY(), getBiggestY(), y);
			} else if (this.ymax <= this.mLimitInterpContinuty && y >= getMidPointY()) {
				x = linearInverse(getMidPointX(), getBiggestX(), getMidPointY(), getBiggestY(), y);
			} else {
				// Falls back to a search through the table segments, returning null when y lies in
				// no segment.
				for(int i=0; i < this.yi.size() - 1 ;i++) {
					x1 = this.xi.get(i);
					x2 = this.xi.get(i+1);
					
					y1 = this.yi.get(i);
					y2 = this.yi.get(i+1);
					if (y >= y1 && y < y2) {
						return x1 + (y - y1)/(y2 - y1) * (x2 - x1);
					}
					
				}
				x = null;
				
			}
		}
		return x;
	}
	
	public float getMeters() {
		this.updateData(this.mMapView);
		float x = this.seekbar.getProgress();
		// The checks run in order: at or below 0 gives 25, at or beyond the max gives ymax, below
		// the simulation point gives 25, and otherwise the result depends on ymax.
		if (x <= this.xi.get(0)) { // 0
			return yi.get(0);
		}
		else if (x >= this.xi.get(this.xi.size() - 1)){ // xmax
			return getBiggestY();
		} else if (isSimulating())
			return getSimulationY();
		
		//range(xsim,ymax)
		// Interpolated
		else if (this.ymax <= this.mLimitMidPoint) {
			
			// Example: ymax 2000, bar max 200 and progress 110 give 25 + 90*1975/180 = 1012.5.
			return linear(getSimulationX(), getBiggestX() , getSimulationY(), getBiggestY(), x);
		
		} else {
			//range(xMidPoint, ymax)
			if (this.ymax <= this.mLimitInterpContinuty) {
				if (x >= this.getMidPointX()) {
					return linear(getMidPointX(), getBiggestX() , getMidPointY() , getBiggestY(), x);
				} else {
					return interpolated(x);// interpolation (0,xsim,xmidpoint)
				}
			} else {
				// Above about 5333 m the whole table is used, and the last segment rises from 4000
				// m to ymax.
				return interpolated(x);
			}	
		}
	}
	

	private float calcMaxMeters(MapView mv) {
		

		// Measures the ground distance along the map's horizontal centre line, from the left edge
		// to the right edge, converting E6 degrees by dividing by 1E6.
		GeoPoint geoPointCenter0 = mv.getProjection().fromPixels(0, mv.getHeight()/2);
		GeoPoint geoPointCenterW = mv.getProjection().fromPixels(mv.getWidth(), mv.getHeight()/2);
		
		float[] results = new float[1]; 
		Location.distanceBetween(geoPointCenter0.getLatitudeE6()/1E6, geoPointCenter0.getLongitudeE6()/1E6, 
				geoPointCenterW.getLatitudeE6()/1E6, geoPointCenterW.getLongitudeE6()/1E6, results);
		return results[0];
	}
		

}
