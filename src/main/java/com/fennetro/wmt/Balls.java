/*
 * Collects the circles for map locations, draws them on one canvas, and then draws their text
 * labels, skipping a label when it would collide with the label of an earlier ball in the list.
 * Each Ball holds its centre, radius, owning LocationWithDuration and a stack of TextItems. Adding
 * text grows a bounding LimitRect, which is used both for overlap tests between labels and for
 * touch hit-testing. Callers add balls, may sort them by radius, and then call drawCircles and
 * drawText. drawText computes every text position before drawing any text. findTextFromCoordinates
 * only matches balls whose text was drawn.
 */
package com.fennetro.wmt;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fennetro.wmt.locationData.LocationWithDuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Balls {
	
	private static final boolean DRAW_WHITE_BORDER = true;
	Canvas canvas;
	private List<Ball> balls;
	/**
	 * Radius at or below which a ball gets the small-dot colours. It is copied from the overlay
	 * once, in the constructor, so later changes on the overlay are not seen here.
	 */
	private int mMaxRadiusForPalline;	
	/**
	 * When true, drawText leaves out the white ring around each labelled circle.
	 */
	private boolean mIsInSimulationMode;
	private MapLocationOverlay mMapLocationOverlay;

	public Balls(MapLocationOverlay mapLocationOverlay, Canvas canvas) {
		this.balls=new ArrayList<Ball>();
		this.canvas=canvas;
		mMapLocationOverlay = mapLocationOverlay;
		mMaxRadiusForPalline = mapLocationOverlay.mSizeOfMinRadius_pix;
		mIsInSimulationMode = mapLocationOverlay.mIsInSimulationMode;
	}
	
	
	public class Ball {
		private int x;
		private int y;
		private int radius;
		/**
		 * Set by drawText; findTextFromCoordinates skips any ball where this is still false.
		 */
		private boolean isTextDrawn = false;
		private LocationWithDuration mParentLocationWithDuration;
		/**
		 * Running totals kept by addText: the widest text, and the summed height of all items with
		 * each item's pad counted twice.
		 */
		private int textHeightTot=0,textMaxWidth=0;
		private List<TextItem> texts = new ArrayList<TextItem>();; 
		/**
		 * Null until the first addText, so a ball without text never overlaps another ball and is
		 * never hit by a touch.
		 */
		private LimitRect mLimitRect;
		
		public Ball(int x, int y, LocationWithDuration locationWithDuration, int radius) {
			this.x=x;
			this.y=y;
			this.mParentLocationWithDuration = locationWithDuration; 
			this.radius = radius;
		}
		
		public String toString() {
			String s = "[";
			if (texts.size() > 0) {
				s += texts.get(0).s + ", ";
			}
			return s + radius + "]";
		}
		
		/**
		 * True when either label rectangle intersects the other, as tested by LimitRect.isInside
		 * in both directions; false if either ball has no text.
		 */
		private boolean doOverlap(Ball b2) {
			return  mLimitRect != null && 
				b2.mLimitRect != null && 
				(	mLimitRect.isInside(b2.mLimitRect) ||
					b2.mLimitRect.isInside(mLimitRect));
			
		}
		
		public void drawCircle(Canvas canvas) {
			Paint currentPaint = loadCirclesPaint();
			canvas.drawCircle(this.x, this.y, radius, currentPaint);
		}
		
		
		/**
		 * Starts from the overlay's default paint. A radius at or below the threshold gets the
		 * satellite or map dot colour. A larger radius gets a tag-based colour only when the
		 * config flag is YES; otherwise the default paint colour is kept. For example, radius 5
		 * with a threshold of 8 on the satellite view gets the satellite dot colour and alpha.
		 */
		private Paint loadCirclesPaint() {
			Paint paint = mMapLocationOverlay.defaultPaint();
			if (radius <= mMaxRadiusForPalline) {
				if (mMapLocationOverlay.isSatellite()) {
					paint.setColor(Cfg.ColorOfPallineSatellite);
					paint.setAlpha(Cfg.AlphaOfPallineSatellite); //~60%
				}
				else {
					paint.setColor(Cfg.ColorOfPallineMap);
					paint.setAlpha(Cfg.AlphaOfPallineMap); //~14%
				}
			} else if (Cfg.Tags.PALLE_COLOR_DEPENDING_ON_HAVE_TAG == Cfg.Tags.PalleColorDepeningOnHaveTags.YES) {
				if (mParentLocationWithDuration.hasTag()) {
					if (mParentLocationWithDuration.getTag().isHighValueTag()) {
						paint.setColor(Cfg.ColorOfHighValueTagsPalle);
						paint.setAlpha(Cfg.AlphaOfPalle); //~14%
					}
					else {
						paint.setColor(Cfg.ColorOfLowValueTagsPalle);
						paint.setAlpha(Cfg.AlphaOfPalle); //~14%
					}
				}	
				else {
					paint.setColor(Cfg.ColorOfDefaultPalle);
					paint.setAlpha(Cfg.AlphaOfPalle); //~14%
				}
			}
			return paint;
		}

		private void calcTextPosition(Canvas canvas) {
			// calculates the x and y position of each text to draw, centred vertically on the ball
			int currentY = this.y - this.textHeightTot/2;
			
			for(TextItem mTextItem:this.texts) {
				currentY += mTextItem.pad + mTextItem.mRect.height();
				mTextItem.y = currentY;
				// Every item gets the ball's centre x; where the text sits around that x depends
				// on the paint's text alignment.
				mTextItem.x = this.x;
				
			}
		}

		private void setLimitRect(LimitRect limitRect) {
			mLimitRect = limitRect;

		}

		/**
		 * Makes the same tag-based colour choice as loadCirclesPaint, but without the radius or
		 * config checks; a null parent falls back to the default colour.
		 */
		private int calcTextColor() {
			int res;
			if (mParentLocationWithDuration != null && mParentLocationWithDuration.hasTag()) {
				if (mParentLocationWithDuration.getTag().isHighValueTag())
					res = Cfg.ColorOfHighValueTagsPalle;
				else 
					res = Cfg.ColorOfLowValueTagsPalle;
					
			} else
				res = Cfg.ColorOfDefaultPalle;
			return res;
			
		}


		public void addText(TextItem textTi) {
			this.textMaxWidth = Math.max(this.textMaxWidth,textTi.mRect.width() );
			this.textHeightTot += textTi.mRect.height() + textTi.pad*2;
			this.texts.add(textTi);
			
			// The rectangle is rebuilt around the ball centre after each text is added. Example: a
			// ball at (100,100) with one text 40 wide and 10 high, pad 2, gives a total height of
			// 14 and the rect (80,93)-(120,107).
			setLimitRect(new LimitRect( new LimitPoint(x-textMaxWidth/2, y-textHeightTot/2),
										new LimitPoint(x+textMaxWidth/2, y+textHeightTot/2)));
		}
		
		public void drawText(Canvas canvas) {
			// Set before drawing so that hit-testing finds this ball from now on.
			isTextDrawn = true;
			
			if (! mIsInSimulationMode) {
				// white border around the circle
				Paint currentPaint = loadCirclesPaint();
				// Turns the circle paint into an opaque 2px white stroke and draws it over the
				// filled circle as a ring.
				currentPaint.setAlpha(0xFF);
				currentPaint.setStrokeWidth(2.0f);
				currentPaint.setColor(Color.WHITE);
				currentPaint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(this.x, this.y, radius, currentPaint);
			}
			
			int textColor = this.calcTextColor();
			for(TextItem mTextItem:this.texts){
				mTextItem.draw(canvas, textColor);
			}

		}

		
		public LocationWithDuration getParentLocationWithDuration() {
			return this.mParentLocationWithDuration;
		}	

		
		/**
		 * Axis-aligned rectangle normalised so that mLowP holds the minimum corner and mHighP the
		 * maximum, whatever order the two vertices are given in.
		 */
		public class LimitRect {
			private LimitPoint mLowP;
			private LimitPoint mHighP;
			private ArrayList<LimitPoint> mLimits;


			public LimitRect(LimitPoint vertex1, LimitPoint vertex2) {
				
				mLowP = new LimitPoint(Math.min(vertex1.getX(), vertex2.getX()),
										Math.min(vertex1.getY(), vertex2.getY()));
				mHighP = new LimitPoint(Math.max(vertex1.getX(), vertex2.getX()),
										Math.max(vertex1.getY(), vertex2.getY()));
				mLimits = calcLimits();

			}

			private ArrayList<LimitPoint> calcLimits() {
				// The corners are listed in the order low, (lowX, highY), high, (highX, lowY);
				// isInside tests each of them.
				ArrayList<LimitPoint> limits = new ArrayList<Balls.Ball.LimitPoint>();
				limits.add(mLowP);
				limits.add(new LimitPoint(mLowP.getX(),
										mHighP.getY()));
				limits.add(mHighP);
				limits.add(new LimitPoint(mHighP.getX(),
										mLowP.getY()));
				return limits;
			}
			


			/**
			 * Edges count as inside.
			 */
			private boolean isPointInside(LimitPoint p) {
				int x = p.getX();
				int y = p.getY();
				return x >= mLowP.getX() && x <= mHighP.getX() &&
						y >= mLowP.getY() && y <= mHighP.getY();
			}

			public ArrayList<LimitPoint> getLimits() {
				return mLimits;
			}


			/**
			 * Despite its name, this tests intersection, not containment. It returns true when any
			 * corner of this rectangle lies in limit2, or when one rectangle spans the full width
			 * of the other while lying within its height. That second case is a cross shape, where
			 * no corner is contained.
			 */
			public boolean isInside(LimitRect limit2) {
				boolean res = false;
				boolean overlap;
				
				for(LimitPoint e: this.getLimits()) {
					overlap = limit2.isPointInside(e);
					if (overlap) {
						return true;
					}
				}
				// Example of the cross case: this=(0,10)-(100,20) and limit2=(40,0)-(60,30).
				// Neither rectangle has a corner inside the other, but this spans 40..60 and lies
				// within 0..30, so the result is true.
				if (isHorizontalOverlapWithExternalEdges(this,limit2) ||
					isHorizontalOverlapWithExternalEdges(limit2,this)) 
					return true;
				
				
				
				return res;
			}


			private boolean isHorizontalOverlapWithExternalEdges(LimitRect b1,
					LimitRect b2) {
				return 
					(b1.mLowP.x <= b2.mLowP.x &&
					 b1.mHighP.x >= b2.mHighP.x &&
					 b1.mLowP.y >= b2.mLowP.y &&
					 b1.mHighP.y <= b2.mHighP.y);
					 
			}

		}



		public class LimitPoint {

			int x;
			int y;

			public LimitPoint(int x, int y){
				this.x = x;
				this.y = y;
			}
			public int getX() {
				return this.x;
			}
			public int getY() {
				return this.y;
			}
			
		}



		/**
		 * One line of label text, holding its own copy of the paint, its measured bounds, a pad,
		 * and the baseline position set by calcTextPosition.
		 */
		public class TextItem {
			private Rect mRect;
			Paint paint;
			String s;
			private int x;
			private int y;
			private int pad;

			public TextItem(Paint paint, String s) {
				this.mRect = new Rect();
				this.paint = new Paint(paint);
				this.s = s;
				this.calculatePad();
				// The bounds are measured with the caller's paint, which has the same settings as
				// the copy at this moment.
				paint.getTextBounds(s, 0, s.length(), mRect);
			}

			private void calculatePad() {
				Rect mRect = new Rect(); 
				this.paint.getTextBounds("0", 0, 1, mRect);
				
				// The pad is 20% of the height of the "0" glyph, in integer arithmetic; a height
				// of 15 gives 60/20 = 3.
				this.pad = mRect.height()*4/20;
				
			}


			public void draw(Canvas canvas, int textColor) {
				// White is passed as the inner colour and the tag colour as the outline, so the
				// letters are white with a coloured edge that is 4 wider than the base stroke.
				drawTextOutlined(canvas, this.paint, this.s, 
						this.x, this.y, 4, Color.WHITE, textColor);
				
			}
			
		} 
	}
	
	/**
	 * The order of the list matters: it decides which circle paints over which, and which label
	 * wins in isPlottable.
	 */
	public boolean add(Ball b) {
		return this.balls.add(b);
	}
	
		
	/**
	 * The ball at idxToTest is plottable when no earlier ball's label overlaps its own. Index 0 is
	 * always plottable, and an out-of-range index or an empty list gives false. Every earlier ball
	 * counts, whether or not its text was drawn.
	 */
	boolean isPlottable(int idxToTest){
		boolean res =true;
		if (idxToTest <= this.balls.size()-1 && this.balls.size()!=0){
			if (idxToTest != 0 ) {
				for(int i=0;i<idxToTest;i++){
					Ball targetBall = this.balls.get(idxToTest);
					Ball otherBall = this.balls.get(i);
					if(targetBall.doOverlap(otherBall)){
						res = false;
						break;
					}
				}
			}
		} else res=false;
		
		return res;
	}
	
	public void drawText() {
		// Update informations to ball object
		// for all balls calc position
		for (Ball mBall:this.balls) {
			// Every position is computed before any label is drawn.
			mBall.calcTextPosition(this.canvas);
		} 
		// for all balls draw it only if it overlaps no one upper
		for (int i=0; i < balls.size(); i++){
			// When the config flag is NO, every label is drawn regardless of overlap.
			if (Cfg.Visualization.TEXT_ONLY_ON_UPPER_BALL == Cfg.Visualization.TextOnlyOnUpperBall.NO || 
				isPlottable(i)) {

				balls.get(i).drawText(this.canvas);
			}
		}
		
	}
	
	/**
	 * Orders by radius, smallest first, and returns only -1, 0 or 1.
	 */
	private class ComparatorAsc implements  Comparator<Ball>   {
		@Override
		public int compare(Ball o1, Ball o2) {
			long diff = o1.radius - o2.radius;
			return diff < 0 ? -1 : (diff > 0 ? 1 : 0); 
		}
		 
		
	}
	private class ComparatorDesc implements  Comparator<Ball>   {
		@Override
		public int compare(Ball o1, Ball o2) {
			long diff = o1.radius - o2.radius;
			return diff > 0 ? -1 : (diff < 0 ? 1 : 0); 
		}
		 
		
	}
	
	public void sortByRadiusAscending() {
		
		Collections.sort(this.balls, new ComparatorAsc());
	}
	
	/**
	 * Largest first, so larger circles paint under smaller ones, and the labels of larger balls
	 * get priority in isPlottable.
	 */
	public void sortByRadiusDecending() {
		
		Collections.sort(this.balls, new ComparatorDesc());
	}
	
	public void drawCircles() {
		
		for (Ball mBall:this.balls) {
			mBall.drawCircle(this.canvas);
		}
		
	}

	/**
	 * The widened outline stroke is drawn first and the fill second, at the same spot, so the fill
	 * sits on top with the outline showing around it.
	 */
	private void drawTextOutlined(Canvas canvas, Paint basePaint, String str, int x, int y,int border, int innerColor, int outlineColor)
	{
		Paint paintOutline = new Paint(basePaint);
		paintOutline.setStrokeWidth(basePaint.getStrokeWidth()+border);
		paintOutline.setColor(outlineColor);
		paintOutline.setStyle(Paint.Style.STROKE);
		
		Paint paintText = new Paint(basePaint);
		paintText.setColor(innerColor);
		canvas.drawText(str, x, y, paintOutline);
		canvas.drawText(str, x, y, paintText);
	}

	/**
	 * Returns the first ball, in list order, whose drawn label rectangle contains the point, edges
	 * inclusive, or null if none does.
	 */
	public Ball findTextFromCoordinates(int x, int y) {
		Ball mBall;
		Iterator<Ball> i = this.balls.iterator();
		while (i.hasNext()) {
			mBall = i.next();
			if (mBall.isTextDrawn && mBall.mLimitRect != null && 
				mBall.mLimitRect.isPointInside(mBall.new LimitPoint(x, y))) {
				return mBall;	
			}
		}
		return null;		
	}
}
