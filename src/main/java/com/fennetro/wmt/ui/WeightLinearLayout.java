/*
 * Extends LinearLayout so that it sizes itself to give every weighted child at least its measured
 * length, then lays the children out end to end along the orientation axis. Fixed children get
 * their measured size, and the remaining space is split among weighted children by weight.
 * onMeasure relies on super.onMeasure for the child sizes and stores mNonWeightedSize and
 * mTotalWeight, which onLayout reuses, so a layout pass must follow a measure pass. Everything
 * specific to one axis goes through a Measures pair: the primary DirectionMeasures for the
 * orientation axis and the other one for the cross axis.
 */
package com.fennetro.wmt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class WeightLinearLayout extends LinearLayout {
	
	private static final String LOG_TAG = "Wll";

	/**
	 * Chosen once in init, so changing the orientation after construction does not swap the axes.
	 */
	private Measures mMeasures = null;
	private float mTotalWeight = 0;
	/**
	 * Sum of every child's margins along the main axis, plus the measured sizes of the children
	 * that have no positive weight.
	 */
	private int mNonWeightedSize = 0;
	
	private class Rectangle {
		private Point mStart;
		private Point mEnd;
		public Rectangle() {
			this(new Point(), new Point());
		}
		public Rectangle(int left, int top, int right, int bottom) {
			mStart = new Point(left, top);
			mEnd = new Point(right, bottom);
		}
		public Rectangle(Point start, Point end) {
			this(start.x(), start.y(), end.x(), end.y());
		}
		public Point start() { return mStart; }
		public Point end() { return mEnd; }
		public void set(int left, int top, int right, int bottom) {
			mStart.set(left, top);
			mEnd.set(right, bottom);
		}
	}
	
	/**
	 * Scratch rectangle reused by onLayout. Its start advances along the main axis as each child
	 * is placed.
	 */
	Rectangle mLayoutRect = new Rectangle();

	public WeightLinearLayout(Context context) {
		super(context);
		init();
	}
	
	public WeightLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/*
	 * Set the Measures object used to handle the width/height, margins and
	 * coordinate calculations according to horizontal/vertical orientation.
	 */
	private void init() {
		DirectionMeasures hMeasures = new DirectionMeasures() {

			@Override
			public int getSize(View v) {
				return v.getMeasuredWidth();
			}

			@Override
			protected int getStartMargin(LinearLayout.LayoutParams lp) {
				return lp.leftMargin;
			}

			@Override
			protected int getEndMargin(LinearLayout.LayoutParams lp) {
				return lp.rightMargin;
			}

			@Override
			public int getCoordinate(Point p) {
				return p.x();
			}

			@Override
			public void setCoordinate(Point p, int value) {
				p.x(value);
			}

			@Override
			public int getX(int self, int other) {
				return self;
			}

			@Override
			public int getY(int self, int other) {
				return other;
			}

		};

		DirectionMeasures vMeasures = new DirectionMeasures() {

			@Override
			public int getSize(View v) {
				return v.getMeasuredHeight();
			}

			@Override
			protected int getStartMargin(LinearLayout.LayoutParams lp) {
				return lp.topMargin;
			}

			@Override
			protected int getEndMargin(LinearLayout.LayoutParams lp) {
				return lp.bottomMargin;
			}

			@Override
			public int getCoordinate(Point p) {
				return p.y();
			}

			@Override
			public void setCoordinate(Point p, int value) {
				p.y(value);
			}

			@Override
			public int getX(int self, int other) {
				return other;
			}

			@Override
			public int getY(int self, int other) {
				return self;
			}

		};
		
		// init runs after the super constructor, so an orientation set from XML attributes is
		// already visible here.
		if (getOrientation() == HORIZONTAL) {
			mMeasures = new Measures(hMeasures, vMeasures);
		} else {
			mMeasures = new Measures(vMeasures, hMeasures);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures the children first, so their measured width and height are ready below, and
        // sets this view's cross-axis size, which other.getSize(this) reads.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int totalSize;
		float maxWeightedSize = 0;
		
		mNonWeightedSize = 0;
		mTotalWeight = 0;
		
		DirectionMeasures primary = mMeasures.getPrimary();
		DirectionMeasures other = mMeasures.getOther();
		
		// Worked example. A fixed child of 100 with 10 of margins, a weight-1 child measured at 50
		// and a weight-2 child measured at 60 give weighted sizes of 50 and 30. So totalSize =
		// ceil(110 + 3 × 50) = 260, and onLayout later gives the two weighted children 50 and 100.
		for (int childIdx = 0; childIdx < getChildCount(); childIdx++) {
			View child = getChildAt(childIdx);
			float weight = mMeasures.getWeight(child);
			int size = primary.getSize(child);
			int margin = primary.getMarginBefore(child) + primary.getMarginAfter(child);
			
			mNonWeightedSize += margin;
			
			// Children whose params are not LinearLayout.LayoutParams land here too, because
			// getWeight returns 0 for them.
			if (weight <= 0) {
				mNonWeightedSize += size;
			} else {
				//calculate the size as if a weight were 1
				float weightedSize = size / weight;
				
				//the maximum weightedSize reflects the minimum *total* size of the
				//linear layout so that this child will fit and the proportion
				//for all the remaining views will not significantly change
				maxWeightedSize = Math.max(maxWeightedSize, weightedSize);
				
				mTotalWeight += weight;
			}
		}
		
		//calculate a totalSize that can encompass the weighted and
		//non-weighted (fixed) views and their margins
		totalSize = (int) Math.ceil(mNonWeightedSize + mTotalWeight * maxWeightedSize);
		
		int totalOtherSize = other.getSize(this); 
		
		// getX and getY put the main-axis total and the cross-axis size on the right dimension,
		// then clamp each to its MeasureSpec.
		int width = primary.getX(totalSize,
				                 totalOtherSize,
				                 widthMeasureSpec);
		int height = primary.getY(totalSize,
				                  totalOtherSize,
				                  heightMeasureSpec);
		
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onLayout(boolean changed,
		        	int l,
		        	int t,
		        	int r,
		        	int b)
	{
		int childMeasuredSize;
		int weightedMeasuredSize;
		
		// Coordinates are relative to this view, so the rectangle runs from 0,0 to the view's
		// width and height.
		mLayoutRect.set(0, 0, r - l, b - t);

		DirectionMeasures primary = mMeasures.getPrimary();
		DirectionMeasures other = mMeasures.getOther();
		
		// Space left for the weighted children after fixed sizes and all margins. It grows when an
		// EXACTLY spec gave more than onMeasure asked for, and shrinks when a spec cut the size.
		weightedMeasuredSize = primary.getSize(mLayoutRect) - mNonWeightedSize;
		
		for (int childIdx = 0; childIdx < getChildCount(); childIdx++) {
			View child = getChildAt(childIdx);
			float weight = mMeasures.getWeight(child);
			int size = primary.getSize(child);
			int marginStart = primary.getMarginBefore(child);
			int marginEnd = primary.getMarginAfter(child);
			
			//calculate the size given to this child, adding the weighted portion
			if (weight <= 0) {
				childMeasuredSize = size;
			} else {
				// mTotalWeight is positive here, since onMeasure added this child's positive
				// weight to it. Each share is rounded on its own, so the shares can sum to a pixel
				// more or less than weightedMeasuredSize. For example, 150 split by weights 1 and
				// 2 gives 50 and 100.
				childMeasuredSize = Math.round(weightedMeasuredSize * weight / mTotalWeight);
			}
			
			primary.incCoordinate(mLayoutRect.start(), marginStart);
			int childStart = primary.getCoordinate(mLayoutRect.start());
			int childEnd = childStart + childMeasuredSize; 
			// Across the axis, every child fills the full extent minus its own cross-axis margins;
			// its measured cross-axis size is not used.
			int childOtherStart = other.getCoordinate(mLayoutRect.start()) + other.getMarginBefore(child);
			int childOtherEnd =  other.getCoordinate(mLayoutRect.end()) - other.getMarginAfter(child);
					
			// getX and getY turn (main, cross) pairs back into x and y, so this one call serves
			// both orientations.
			child.layout(primary.getX(childStart, childOtherStart),
					     primary.getY(childStart, childOtherStart),
					     primary.getX(childEnd, childOtherEnd),
					     primary.getY(childEnd, childOtherEnd));
			
			// Moves past the child and its trailing margin; the leading margin was already added
			// before childStart was read.
			primary.incCoordinate(mLayoutRect.start(), childMeasuredSize + marginEnd);
		}
	}
	
	private static class Point {
		private int mX;
		private int mY;
		
		public Point() {
			this(0, 0);
		}
		public Point(int x, int y) {
			x(x);
			y(y);
		}
		public int x() { return mX; }
		public int y() { return mY; }
		public void x(int x) { mX = x; }
		public void y(int y) { mY = y; }
		public void set(int x, int y) {
			x(x);
			y(y);
		}
	}
	
	/**
	 * Accessors for one axis. Given a value on this axis (self) and one on the other axis (other),
	 * getX and getY return whichever belongs to x or to y.
	 */
	private abstract static class DirectionMeasures {
	    public abstract int getSize(View v);
	    protected abstract int getStartMargin(LinearLayout.LayoutParams lp);
	    protected abstract int getEndMargin(LinearLayout.LayoutParams lp);
	    public abstract int getCoordinate(Point p);
	    public abstract void setCoordinate(Point p, int value);
	    public abstract int getX(int self, int other);
	    public abstract int getY(int self, int other);
	    
	    public int getMarginBefore(View v) {
	    	int result = 0;
	    	try {
	    	    // A view whose params are another type gets margin 0 through the caught
	    	    // ClassCastException.
	    	    LinearLayout.LayoutParams lp = (LayoutParams) v.getLayoutParams();
	    	    result = getStartMargin(lp);
	    	} catch (ClassCastException e) {
	    	}
	    	return result;
	    }
	    public int getMarginAfter(View v) {
	    	int result = 0;
	    	try {
	    	    LinearLayout.LayoutParams lp = (LayoutParams) v.getLayoutParams();
	    	    result = getEndMargin(lp);
	    	} catch (ClassCastException e) {
	    	}
	    	return result;
	    }

	    public void incCoordinate(Point p, int diff) {
	    	int value = getCoordinate(p) + diff;
	    	setCoordinate(p, value);
	    }
	    
	    public int getSize(Rectangle r) {
			return getCoordinate(r.end()) - getCoordinate(r.start());
	    }
	    
	    public int getX(int self, int other, int measureSpec) {
	    	return trimToMeasureSpec(getX(self, other), measureSpec);
	    }
	    
	    public int getY(int self, int other, int measureSpec) {
	    	return trimToMeasureSpec(getY(self, other), measureSpec);
	    }
	    
		/**
		 * EXACTLY forces the spec size, AT_MOST caps the value at it, and UNSPECIFIED keeps it.
		 * For example, 260 under AT_MOST 200 becomes 200.
		 */
		public int trimToMeasureSpec(int v, int measureSpec) {
			switch (MeasureSpec.getMode(measureSpec)) {
			case MeasureSpec.EXACTLY:
				v = MeasureSpec.getSize(measureSpec);
				break;
				
			case MeasureSpec.AT_MOST:
				v = Math.min(v, MeasureSpec.getSize(measureSpec));
				break;
				
			case MeasureSpec.UNSPECIFIED:
			default:
				break;
			}
			return v;
		}
	}
	
	private static class Measures {
		private DirectionMeasures mPrimary;
		private DirectionMeasures mOther;
		public Measures(DirectionMeasures primary, DirectionMeasures other) {
			mPrimary = primary;
			mOther = other;
		}
		public DirectionMeasures getPrimary() { return mPrimary; }
		public DirectionMeasures getOther() { return mOther; }
		
	    /**
	     * Children without LinearLayout.LayoutParams count as weight 0, so they are laid out at
	     * their fixed measured size.
	     */
	    public float getWeight(View v) {
	    	float result = 0;
	    	try {
	    	    LinearLayout.LayoutParams lp = (LayoutParams) v.getLayoutParams();
	    	    result = lp.weight;
	    	} catch (ClassCastException e) {
	    	}
	    	return result;
	    }
	    
	}
	
}
