/*
 * Draws the selected time period's clustered locations on the map, each as a circle sized by its
 * share of the time, plus the current position, or the tags instead when tag drawing is on. The
 * constructor binds to LocationTrackingService. Once it connects, the DB constants are read and
 * the start view (day period, bar reset, data load) is set up. The period buttons step
 * mTimeStepsBack, and loadSelectedPeriodWidthData turns it into period bounds through
 * CurrentPeriod and loads points from the service on an AsyncTask. The size bar sets the
 * clustering meters. mLocData is the lock shared by drawing, the background load and the bar
 * listener.
 */
package com.fennetro.wmt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;
import com.fennetro.wmt.locationData.CurrentPeriod;
import com.fennetro.wmt.locationData.LocationData;
import com.fennetro.wmt.locationData.LocationWithDuration;
import com.fennetro.wmt.locationData.Period;
import com.fennetro.wmt.locationData.TagsData;
import com.fennetro.wmt.ui.DetachableProgressDialog;
import com.fennetro.wmt.ui.LongClickDriver;
import com.fennetro.wmt.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MapLocationOverlay extends MyLocationOverlay {
  private static final String LOG_TAG = "LocOvl";  // NOTE: 23 characters is max tag length
  /**
   * Zoom level applied when zooming to a single location, or as a floor when zooming only in.
   */
  private static final int MIN_ZOOM_LEVEL_POSITION = 15;
  /**
   * Upper zoom cap after fitting all points, so points close together do not zoom the map in too
   * far.
   */
  private static final int MIN_ZOOM_LEVEL_ALL_POINTS = 14;
  private final Fennetro mParent;
  private ZoomMapView mMapView;
  private Projection mProjection;
  /**
   * Circles for locations where isPalla is true: their radius comes from duration and they carry
   * text. Rebuilt on each draw and kept so a long click can hit-test their text.
   */
  private Balls mBallsPalle;
  /**
   * Circles for the remaining locations, always drawn at the minimum radius and without text.
   */
  private Balls mBallsPalline;
  private static final float CONVERT_METERS_TO_MILES = 0.000621371f;
  private static final float FEET_IN_A_MILE = 5280;
  private static final long PERIOD_LONG_CLICK_DELAY_MILLIS = 500;  // Delay in milliseconds before repetitions of prev/next action starts
  private static final long PERIOD_LONG_CLICK_REPEAT_MILLIS = 100;  // Interval in milliseconds between prev/next actions done on prev/next button long click
  /**
   * Example: a 480x800 map gives 0.15 * 384000 = 57600 square pixels for a location holding all
   * the time.
   */
  private static final float SIZE_OF_MAX_AREA_PPC = (float) 0.15;  // Max percentage (value between 0 and 1) of map area occupied by max location at max zoom level
  private static final float SIZE_OF_MIN_RADIUS_MM = (float) 0.5;  // Min radius in millimeters
  /**
   * Set once in the constructor from the display density.
   */
  int mSizeOfMinRadius_pix;  // Min radius in pixels, taking in account display density
  /**
   * Refreshed at the start of each draw from the bar interpolator.
   */
  boolean mIsInSimulationMode;
  private static final int TEXT_SIZE_PER_WIDTH = 20;  // A smaller number produces a larger font; result = min(displayWidth, displayHeight) / TEXT_SIZE_PER_WIDTH (NOTE: pixels, not millimeters, so only works well if display density is uniform)
  BarInterpolator mBarInterpolator;
  /**
   * Number of periods back from the current one; 0 is the current period and next stops there.
   */
  private int mTimeStepsBack;
  /**
   * Value before the last step, restored if the new period starts before the DB's first data.
   */
  private int mTimeStepsBackOld;
  /**
   * Last text written to the calendar label, so the TextView is touched only when the text
   * changes.
   */
  private String mLastPeriodString = null;
  LocationDataAndSettings mLocData = new LocationDataAndSettings();
  /**
   * Last scale text written, used the same way as mLastPeriodString.
   */
  private String mLastScaleString = null;
  
  /**
   * Null until the binding connects and again after a disconnect or destroy; drawing, centering
   * and loading check it.
   */
  LocationTrackingService mService = null;
  private ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      Log.i(LOG_TAG, "Bound to service");
      LocationTrackingService.LocalBinder binder = (LocationTrackingService.LocalBinder) service;  // We've bound to LocalService, cast the IBinder and get LocalService instance
      mService = binder.getService();
      // DBConsts reads through mService, so it can only be built after mService is assigned above.
      mLocData.loadDbConsts();
      // The first data load and start view wait for the connection, because loading needs the
      // service.
      setStartView(true);
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      Log.i(LOG_TAG, "Service disconnected");
      mService = null;
    }
  };
  /**
   * When true, draw shows only the tags; setTagsVisibility sets it only while in/outs and tags are
   * enabled.
   */
  public boolean mDrawTags = false;
  public boolean mInOutsAndTagsEnabled = false;
  private String lastMapLayer = null;
  private SeekBar mSizeBar;
  /**
   * Holds the result of mBarInterpolator.getPosition(...).intValue(), used directly as a seek bar
   * progress; null means no value, so the bar goes to half of its max.
   */
  private Integer mDefaultBarMeters = null;
  
  
  // Constructor
  public MapLocationOverlay(Fennetro parent) {
    // The map view is looked up from parent, because fields cannot be used before super returns.
    super(parent, (MapView) parent.findViewById(R.id.main_map));
    
    //
    // Abstract inner classes
    //
    abstract class PrevNextLongClickDriver extends LongClickDriver {
      public PrevNextLongClickDriver(View v) {
        super(v, PERIOD_LONG_CLICK_DELAY_MILLIS, PERIOD_LONG_CLICK_REPEAT_MILLIS);
      }
      abstract boolean updatePeriod();
      @Override
      public boolean onLongClickRepeat() {
        // A false result means no step was taken (limit reached), so the label is left alone.
        if (!updatePeriod())
          return false;
        mParent.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            updateCalendarInfo();
          }
        });
        return true;
      }
      @Override
      public void onLongClickStop() {
        mParent.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            applySelectedPeriod(); 
          }
        });
      }
    }
    
    mParent = parent;
    mMapView = (ZoomMapView) mParent.findViewById(R.id.main_map);
    // The built-in location dot and compass are turned off; drawCurrentPosition draws the position
    // from the service's last location.
    disableMyLocation();
    disableCompass();
    mMapView.getOverlays().add(this);
    mMapView.getController().setZoom(MIN_ZOOM_LEVEL_POSITION);
    mMapView.setClickable(true);
    mMapView.setEnabled(true);
    mMapView.setBuiltInZoomControls(false);
    // The projection is cached once and used for every location-to-pixel conversion while drawing.
    mProjection = mMapView.getProjection();
    mMapView.setOnZoomListener(new ZoomMapView.MapInterface() {
      @Override
      public void onZoomChange() {
      }
      @Override
      public void onLongClick(int x, int y) {
        // Finds the big circle whose text lies under the touch. An existing high-value tag is
        // edited; otherwise a new place tag is offered for that location, with the current cluster
        // meters and the period bounds.
        if (isInDayPeriodMode()) {  // Tags can be edited only in day period mode
          if (mBallsPalle != null) {
            Balls.Ball swipedBall = mBallsPalle.findTextFromCoordinates(x, y);
            if (swipedBall != null) {
              TagsData.Tag tag = swipedBall.getParentLocationWithDuration().getTag();
              if (tag != null && tag.isHighValueTag())
                mParent.mTags.editTagDialog(tag);
              else
                mParent.mTags.insertTagDialog(
                    TagsData.TagType.PLACE,
                    swipedBall.getParentLocationWithDuration(), 
                    getCurrentClustLocMeters(),
                    CurrentPeriod.getPeriod().getStart().getTimeInMillis(),
                    CurrentPeriod.getPeriod().getEnd(true).getTimeInMillis());
            }
          }
        }
      }
    });
    View v = mParent.findViewById(R.id.prev_period_button);
    new PrevNextLongClickDriver(v) {
      @Override
      boolean updatePeriod() {
        // False here keeps repeated long-click steps from opening the buy dialog that
        // switchToPrevPeriod can show.
        return selectPrevPeriod(false);
      }
    };
    v = mParent.findViewById(R.id.next_period_button);
    new PrevNextLongClickDriver(v) {
      @Override
      boolean updatePeriod() {
        return selectNextPeriod();
      }
    };
    
    DisplayMetrics metrics = new DisplayMetrics();
    parent.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // Example: density 2.0 gives 320 / 25.4 ≈ 12.6 px per mm, so the 0.5 mm minimum radius becomes
    // (int) 6.3 = 6 px.
    float pixPerMillimeter = (metrics.density * 160) / 25.4f;  // Density is referred to a 160dpi screen, and there are 25.4 millimeters in an inch 
    mSizeOfMinRadius_pix = (int) (SIZE_OF_MIN_RADIUS_MM * pixPerMillimeter);  // Min radius in pixels
    
    mSizeBar = (SeekBar) mParent.findViewById(R.id.size_bar_slider);
    // Bar moves change only the clustering distance and redraw; the in/out list is refreshed when
    // the user lets go.
    mSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.main_seekbar_touch);
        GoogleAnalytics.logTiming(GoogleAnalytics.GA_TIMING.SEEKBAR, GoogleAnalytics.GA_TIMINGS_ACTIONS.START);
      }
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        GoogleAnalytics.logTiming(GoogleAnalytics.GA_TIMING.SEEKBAR, GoogleAnalytics.GA_TIMINGS_ACTIONS.STOP);
        mParent.updateIoList();
        if (mSizeBar.getProgress() == 0) {
          GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.main_seekbar_all_left);
        }
      }
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made before the service connects, including those from resetBarAtMiddlePosition,
        // are ignored.
        if (mService != null) {  // Only once the service is connected
          // The seek bar and map passed here are not used; the meters come from mBarInterpolator.
          float f = calcMetersFromProgress(seekBar, (MapView) mParent.findViewById(R.id.main_map));
          // Same lock as draw and the background load, so clustering is not changed mid-draw or
          // mid-load.
          synchronized (mLocData) {
            mLocData.setClustMeters(f);
            if (mInOutsAndTagsEnabled)
              mLocData.applyTags();
          }
          // Redraw only; changing the clustering distance does not reload period data.
          invalidate(false);
        }
      }
    });
    
    Log.d(LOG_TAG, "Binding to service");
    // Binding completes later on the main thread, so mService is still null when the constructor
    // returns.
    mParent.bindService(new Intent(mParent, LocationTrackingService.class), mConnection, Context.BIND_AUTO_CREATE);

    // Created after the listener is set; the listener reads it only once mService is set, which
    // happens after this constructor.
    mBarInterpolator = new BarInterpolator(mSizeBar, mMapView);
  }
  
  
  void destroy() {
    // The constructor's binding is released even when the service has not connected yet or has
    // disconnected; the activity calls this once, from onDestroy.
    Log.d(LOG_TAG, "Unbinding from service");
    mParent.unbindService(mConnection);
    mService = null;
  }


  //
  // Methods
  //
  
  @Override
  public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
    super.draw(canvas, mapView, shadow, when);  // Notifies to myLocationOverlay that it is to be drawn, so that it will update it's needed data
      
    // Holding mLocData keeps the background load from swapping the data while circles are built.
    synchronized (mLocData) {
      return drawLocData(canvas, mapView, shadow, when);
    }
  }
  
  
  public boolean drawLocData(Canvas canvas, MapView mapView, boolean shadow, long when) {
	  // Nothing is drawn until the service is bound. The method always returns false, so the
	  // overlay does not ask to be redrawn right away.
	  if (mService != null) {
		  // While the bar interpolator simulates, radii and the scale label are scaled by pNorm
		  // and no text is drawn.
		  mIsInSimulationMode = isBarInSimultationMode();
		  final float pNorm = mBarInterpolator.getSimulationProgressPPC();
		  setMapLayer();
		  updateCalendarInfo();

		  // In simulation the label shows the scaled distance, matching the scaled circles.
		  String s = formatRange(mIsInSimulationMode ? (mLocData.getClustMeters() * pNorm) : mLocData.getClustMeters()); 
		  if (!s.equals(mLastScaleString)) {
			  mLastScaleString = s;
			  TextView t = (TextView) mParent.findViewById(R.id.map_scale_desc);
			  t.setText("time in " + s);
		  }

		  Paint paintText = new Paint();
		  paintText.setAntiAlias(true);
		  paintText.setAlpha(255);
		  paintText.setColor(Color.WHITE);
		  paintText.setTextAlign(Paint.Align.CENTER);
		  Display display = mParent.getWindowManager().getDefaultDisplay(); 
		  // Example: a 480x800 display gives 480 / 20 = 24 px text.
		  paintText.setTextSize(Math.min(display.getWidth(), display.getHeight()) / TEXT_SIZE_PER_WIDTH); 

		  // o and p are the two text lines placed in each big circle.
		  String o = new String();
		  String p = new String();
		  // Both collections are rebuilt from scratch on every draw.
		  mBallsPalle = new Balls(this, canvas);
		  mBallsPalline = new Balls(this, canvas);
		  for (int i = 0; i < mLocData.getClustLocSize(); i++) {
			  Point p1 = new Point();
			  LocationWithDuration l = mLocData.getClustLoc(i);
			  long tPpc = mLocData.getTimePPC(l);
			  mProjection.toPixels(l.toGeoPoint(), p1);
			  float mMaxArea = mapView.getWidth() * mapView.getHeight() * SIZE_OF_MAX_AREA_PPC; 
			  if (!mLocData.isPalla(l)) {
				  mBallsPalline.add(mBallsPalline.new Ball(p1.x, p1.y, l, mSizeOfMinRadius_pix));
			  } else {  
				  final float correctedDuration;
				  if (mIsInSimulationMode)
					  correctedDuration = pNorm * l.getDuration();
				  else
					  correctedDuration = (float) l.getDuration();
				  // The circle's area is mMaxArea times its share of total duration, and the
				  // minimum radius is added. Example: 57600 px² and a 25% share give sqrt(14400 /
				  // π) ≈ 67.7, plus 6 = 73 px after the int cast.
				  final float areaFactor = correctedDuration / ((float) mLocData.getClustLocTotalDuration());
				  final float radius_pix = (float) Math.sqrt(1 / (float) Math.PI * mMaxArea * areaFactor) + mSizeOfMinRadius_pix;

				  Balls.Ball mBallPalla = mBallsPalle.new Ball(p1.x, p1.y, l, (int) radius_pix);
				  if (!mIsInSimulationMode) {
					  // With tags enabled, a tagged location shows its name, then percentage and
					  // duration; otherwise it shows percentage, then duration.
					  if (mInOutsAndTagsEnabled && l.hasTag()) {
						  o = l.getTag().getName();  
						  p = String.format(Locale.getDefault(), "%d%%", tPpc) + " " + Util.formatTimeHMPrime(l.getDuration());
					  } else {						
						  o = String.format(Locale.getDefault(), "%d%%", tPpc);
						  p = Util.formatTimeHMPrime(l.getDuration());
					  }
					  mBallPalla.addText(mBallPalla.new TextItem(paintText, o));
					  mBallPalla.addText(mBallPalla.new TextItem(paintText, p));
				  }
				  mBallsPalle.add(mBallPalla);
			  }
		  }
		  // Order: small circles, then big circles sorted by ascending radius, then the current
		  // position, then the big circles' text after a descending sort.
		  if (!mDrawTags) {
			  mBallsPalline.drawCircles();
			  mBallsPalle.sortByRadiusAscending();
			  mBallsPalle.drawCircles();
			  drawCurrentPosition(canvas, defaultPaint());
			  mBallsPalle.sortByRadiusDecending();			
			  mBallsPalle.drawText();
		  }
		  // In tag mode only the tags are drawn; no circles or current position.
		  if (mDrawTags)
			  mLocData.getTags().drawTags(mProjection, canvas, mSizeOfMinRadius_pix, defaultPaint());
	  }

	  return false;
  }
  
  
  protected boolean isInDayPeriodMode() {
    return CurrentPeriod.getPeriodWidth() == Period.Width.DAY;
  }
  
  
  /**
   * Four concentric filled circles: dark, white, dark, yellow. Example: a 6 px min radius gives
   * radii 12, 10.8, 7.2 and 6. The caller has already checked mService.
   */
  private void drawCurrentPosition(Canvas canvas, Paint paint) {
    if (mService.getLastLoc() != null) {
      final LocationWithDuration l = new LocationWithDuration(mService.getLastLoc());
      Point p1 = new Point();
      mProjection.toPixels(l.toGeoPoint(), p1);
      final float outerRadius = mSizeOfMinRadius_pix * 2.0f;
      final float r1 = outerRadius * 0.9f;
      final float r2 = outerRadius * 0.6f;
      final float r3 = outerRadius * 0.5f;
      final int darkGrey = Color.rgb(32, 32, 32);
      paint.setAlpha(255);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(darkGrey);
      canvas.drawCircle(p1.x, p1.y, outerRadius, paint);
      paint.setColor(Color.rgb(255, 255, 255));
      canvas.drawCircle(p1.x, p1.y, r1, paint);
      paint.setColor(darkGrey);
      canvas.drawCircle(p1.x, p1.y, r2, paint);
      paint.setColor(Color.rgb(255, 255, 0));
      canvas.drawCircle(p1.x, p1.y, r3, paint);
    }
  }
  

  protected boolean isBarToMin() {
    return mSizeBar.getProgress() == 0;
  }
  
  
  protected boolean isBarInSimultationMode() {
    return mBarInterpolator.isSimulating();
  }
  
  
  /**
   * The metric preference value selects km/m; any other value selects mi/ft.
   */
  private String formatRange(float meters) {
    return Preferences.getStringDI(mParent, R.string.pref_metrics_key, R.string.pref_metrics_def).equals(mParent.getString(R.string.pref_metrics_v_metric)) ?
      formatInMeters(meters) :
      formatInMiles(meters);
  }
  
  
  /**
   * Example: 500 m is 0.31 mi, which is 1640.4 ft. That is below 5280, so feet are used and
   * mkMeasureString yields "1600 ft".
   */
  private String formatInMiles(float meters) {
    float miles = meters * CONVERT_METERS_TO_MILES;
    float feet = miles * FEET_IN_A_MILE;
    float val;
    String unit;    
    if (feet >= FEET_IN_A_MILE) {
      val = miles;
      unit = "mi";
    } else {
      val = feet;
      unit = "ft";
    }
    return mkMeasureString(val, unit);     
  }
  
  
  /**
   * Example: 2500 m gives "2.5 km"; 350 m stays in meters and gives "350 m".
   */
  private String formatInMeters(float meters) {
    float val;
    String unit;    
    if (meters >= 1000) {
      val = meters / 1000;
      unit = "km";
    } else {
      val = meters;
      unit = "m";
    }
    return mkMeasureString(val, unit);
  }
  
  
  /**
   * Below 0.1 no decimals are shown (0.05 gives "0"). Below 10 one decimal is shown. From 10 up,
   * two significant digits are kept and zeros are padded.
   */
  private String mkMeasureString(float val, String unit) {
    String format;
    if (val < 0.1f) {
      format = "%.0f";
    } else if (val < 1.0) {
      format = "%.1f";
    } else if (val < 10) {
      format = "%.1f";
    } else {
      String padding = "";
      // Each pass divides by 10, rounds, and appends a literal 0 to the format. Example: 12345
      // gives 1235, then 124, then 12, with format "%.0f000", so "12000".
      while (val >= 100) {
        padding += "0";
        val = Math.round(val / 10.0);
      }
      format = "%.0f" + padding;
    }
    return String.format(Locale.getDefault(), format + " " + unit, val);
  }
  
  
  private void setMapLayer() {
    String mapLayer = Preferences.getStringDI(mParent, R.string.pref_map_view_key, R.string.pref_map_view_def);
    // The map mode is switched only when the preference value differs from the one seen at the
    // last draw.
    if (!mapLayer.equals(lastMapLayer)) {
      lastMapLayer = mapLayer; 
      if (mapLayer.equals(mParent.getString(R.string.pref_map_view_v_map)))
        mMapView.setSatellite(false);
      else
        mMapView.setSatellite(true);
    }
  }
  
  
  @Override
  public void onLocationChanged(Location location) {
    super.onLocationChanged(location);
    // The map follows new positions only if the centering preference is on.
    if (Preferences.getBooleanDI(mParent, R.string.pref_center_on_cur_pos_key, R.string.pref_center_on_cur_pos_def)) {
      LocationWithDuration lwd = new LocationWithDuration(location);
      mMapView.getController().animateTo(lwd.toGeoPoint());
    }
  }
  
  
  private String buildStringPeriod() {
    try {
      // An empty string is returned when there is no period or bound, and also after any
      // exception.
      if (CurrentPeriod.getPeriod() == null)
        return "";
      Calendar dateStart = CurrentPeriod.getPeriod().getStart();
      Calendar dateEnd = CurrentPeriod.getPeriod().getEnd(true);
      if (dateStart == null || dateEnd == null)
        return "";
      switch (CurrentPeriod.getPeriodWidth()) {
      case DAY:
        final DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
        return df.format(Long.valueOf(dateStart.getTimeInMillis()));
      case WEEK:
        final DateFormat df1 = DateFormat.getDateInstance();
        final String start = df1.format(Long.valueOf(dateStart.getTimeInMillis()));
        // The end is shifted back one millisecond, so an end lying exactly at midnight is shown as
        // the previous day.
        final String end = df1.format(Long.valueOf(dateEnd.getTimeInMillis() - 1));
        return start + " - " + end;
      case MONTH:
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM y", Locale.getDefault());
        return sdf.format(Long.valueOf(dateStart.getTimeInMillis()));
      case FROM_TO:
        // Dates alone are shown only when both bounds fall on day boundaries, otherwise date and
        // time are shown.
        if (CurrentPeriod.getPeriodFromTo().isOnBoundaries(Period.MILLIS_IN_A_DAY)) {
          final DateFormat df3 = DateFormat.getDateInstance();
          final String start1 = df3.format(Long.valueOf(dateStart.getTimeInMillis()));
          final String end1 = df3.format(Long.valueOf(dateEnd.getTimeInMillis() - 1));
          return start1 + " - " + end1;
        } else {
          final DateFormat df4 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
          final String start1 = df4.format(Long.valueOf(dateStart.getTimeInMillis()));
          final String end1 = df4.format(Long.valueOf(dateEnd.getTimeInMillis() - 1));
          return start1 + " - " + end1;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }


  /**
   * Runs on every draw. With onlyDates true it recomputes only the period bounds, not the points,
   * then updates the label if the text changed.
   */
  void updateCalendarInfo() {
    loadSelectedPeriodWidthData(true);
    String s = buildStringPeriod();
    if (!s.equals(mLastPeriodString)) {
      mLastPeriodString = s;
      TextView t = (TextView) mParent.findViewById(R.id.calendar_info);
      t.setText(s);
      t.invalidate();
    }
  }
  
  
  //
  // Calls below this point can be done when no data are available (e.g. when signal is lost), like
  // a "Next period" action done once with empty data and the out again in signal.
  //
  
  /**
   * @param reset Zero period index
   * @param centerAllPoints
   */
  public void loadPeriodData(boolean reset, final boolean centerAllPoints) {
    if (reset) {
      // Both indices are reset, so the DB-start check can only fall back to the current period.
      mTimeStepsBackOld = 0;  // Current period
      mTimeStepsBack = 0;
    }
    // Background: wait for the service and load. UI thread afterwards: centering, enabling tags
    // and in/outs, bar reset, list refresh.
    new AsyncTask<Void, Void, Void> () {
      DetachableProgressDialog mDialog;
      @Override
      protected void onPreExecute() {
      }

      @Override
      protected Void doInBackground(Void... params) {
        int timeOut = 50;
        // Up to 50 waits of 100 ms (5 s). An interrupt stops waiting early. The load runs even if
        // the service is still missing, and then load skips the service query.
        while (timeOut > 0 && (mService == null || mService.getLastLoc() == null)) {  // Wait for the location service for up to 5 seconds
          try {
            Thread.sleep(100);
            timeOut--;
          } catch (InterruptedException e) {
            break;
          }
        }
        loadSelectedPeriodWidthData();
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        handleDimmedButtons();
        if (centerAllPoints) centerAllPoints();
        // Tags and in/outs are enabled in every period width if the config allows it, otherwise
        // only in day periods.
        if (Cfg.Tags.ENABLE_TAGS_AND_INOUTS_ONLY_IN_DAY_PERIOD == Cfg.Tags.EnableTagsAndInOutsOnlyInDayPeriod.NO ||
            isInDayPeriodMode())
          enableInOutsAndTags();
        else
          disableInOutsAndTags();
        // A bar the user left at 0 stays there; any other position goes back to the default.
        resetBarAtMiddlePositionIfBarNotAtMin(ResetBarMode.DEFAULT);
        mParent.updateIoList();
      }
    }.execute();
  }
  
  
  private void disableInOutsAndTags() {
    mInOutsAndTagsEnabled = false;
    mParent.mInOuts.disable();
    mParent.mTags.disable();
    ImageView inOutsButton = (ImageView) mParent.findViewById(R.id.button_list_inouts);
    inOutsButton.setImageResource(R.drawable.ic_button_list_dimmed);
    inOutsButton.setEnabled(false);
    ImageView tagsButton = (ImageView) mParent.findViewById(R.id.button_list_tags);
    tagsButton.setImageResource(R.drawable.ic_button_tag1_dimmed);
    tagsButton.setEnabled(false);  
  }
  
  
  private void enableInOutsAndTags() {
    mInOutsAndTagsEnabled = true;
    ImageView inOutsButton = (ImageView) mParent.findViewById(R.id.button_list_inouts);
    inOutsButton.setImageResource(R.drawable.ic_button_list);
    inOutsButton.setEnabled(true);
    ImageView tagsButton = (ImageView) mParent.findViewById(R.id.button_list_tags);
    tagsButton.setImageResource(R.drawable.ic_button_tag1);
    tagsButton.setEnabled(true);  
  }
  
  
  private void loadSelectedPeriodWidthData() {
    loadSelectedPeriodWidthData(false);
  }
  
  
  /**
   * @param onlyDates If true, then only the initial and final dates of the
   * period are loaded, to update the bar and calendar info...
   */
  private void loadSelectedPeriodWidthData(boolean onlyDates) {
    // Bounds are computed first so the DB-start check below can see them. If the check fails, the
    // previous step index is restored and the bounds are recomputed before loading.
    // The UI thread's redraw and the background load both run this, so all of it holds the lock.
    synchronized (mLocData) {
      CurrentPeriod.setPeriod(mTimeStepsBack);  // Compute time period bounds
      if (mLocData.currentPeriodIsBeforeDBStart()) {  // If the DB start is reached, go back to the previous period
        mTimeStepsBack = mTimeStepsBackOld;
        CurrentPeriod.setPeriod(mTimeStepsBack);
      }
      // setPeriod is called again for its return value, the Period handed to load.
      mLocData.load(CurrentPeriod.setPeriod(mTimeStepsBack), onlyDates);  // Load points data for new period from db
    }
  }
  
  
  /**
   * The label updates at once; data loads in the background and the map is then recentered on it.
   */
  void applySelectedPeriod() {
    updateCalendarInfo();
    loadPeriodData(false, true);  // We MUST then recenter the view to the updated data position!!!
  }

  
  // Handles some cases in which buttons would be gray
  private void handleDimmedButtons() {
  }


  public void centerToPosition() {
    if (mService != null && mService.getLastLoc() != null)
      zoomToLocation(mService.getLastLoc());
  }
  
  
  public void zoomToLocation(Location location) {
    zoomToLocation(location, false);
  }
  
  
  /**
   * The map is always centered. Zoom is set to 15 unless zoomOnlyInCaseOfZoomIn is true and the
   * map is already at 15 or closer.
   */
  public void zoomToLocation(Location location, boolean zoomOnlyInCaseOfZoomIn) {
    if (location != null) {
      final GeoPoint p = new LocationWithDuration(location).toGeoPoint();
      mMapView.getController().animateTo(p);
      final int zoomCurrent = mMapView.getZoomLevel();
      if (!zoomOnlyInCaseOfZoomIn || MIN_ZOOM_LEVEL_POSITION > zoomCurrent)
        zoomToLevel(MIN_ZOOM_LEVEL_POSITION);
    }
  }
  
  boolean switchToPrevPeriod() {
    boolean res = selectPrevPeriod(true);
    if (res) applySelectedPeriod();
    return res;
  }
  
  boolean switchToNextPeriod() {
    boolean res = selectNextPeriod();
    if (res) applySelectedPeriod();
    return res;
  }
  
  /**
   * Without pro, week allows steps 0 and 1, while month and from-to allow only step 0; day has no
   * limit. Example: week at step 1 is refused, and the buy dialog opens only when withBuyDialog is
   * true.
   */
  boolean selectPrevPeriod(boolean withBuyDialog) {
    Boolean onlyForPro = false;
    if (!mParent.isPro()) {
      switch (CurrentPeriod.getPeriodWidth()) {
      case WEEK:
        if (mTimeStepsBack >= 1) {  // Only one week back allowed by default
          onlyForPro = true;
        	GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.main_prev_week_buy_pro);
        }
        break;
      case MONTH:
        if (mTimeStepsBack >= 0) {  // Only current month allowed by default
          onlyForPro = true;
        	GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.main_prev_month_buy_pro);
        }
        break;
      case FROM_TO:
        if (mTimeStepsBack >= 0)  // Only current period allowed by default
          onlyForPro = true;
        break;
      }
    }
    if (onlyForPro) {
      if (withBuyDialog) mParent.dialogBuy(mParent.getString(R.string.dia_buy_pro_text));
      return false;
    }
    // The step is not checked against the DB start here; loadSelectedPeriodWidthData undoes it
    // using mTimeStepsBackOld.
    mTimeStepsBackOld = mTimeStepsBack;  // For possible DB start detection
    mTimeStepsBack++;
    return true;
  }

  boolean selectNextPeriod() {
    boolean moved = true;
    // At the current period there is nothing newer, so false ends a long-click repeat.
    if (mTimeStepsBack == 0)
      moved = false;
    else {
      mTimeStepsBackOld = mTimeStepsBack;
      mTimeStepsBack--;
    }
    return moved;
  }

  
  void centerAllPoints() {
    if (mService != null) {
      LocationData.CoordLimits cl;
      synchronized (mLocData) {
        cl = mLocData.getCoordLimits();
      }
      // Degrees become microdegrees. Example: 45.0 to 45.01 gives 45000000 to 45010000, a span of
      // 10000.
      int minLat = (int) (cl.minLat * 1E6);
      int maxLat = (int) (cl.maxLat * 1E6);
      int minLon = (int) (cl.minLon * 1E6);
      int maxLon = (int) (cl.maxLon * 1E6);
      // All-zero limits are taken as no data, so the view falls back to the last known location.
      if (minLat == 0 && maxLat == 0 && minLon == 0 && maxLon == 0)
        zoomToLocation(mService.getLastLoc());
      else {
        mMapView.getController().zoomToSpan(Math.abs(maxLat - minLat), Math.abs(maxLon - minLon));
        LocationWithDuration lCenter = new LocationWithDuration((minLat + maxLat) / 2, (minLon + maxLon) / 2, 0, 0);
        mMapView.getController().animateTo(lCenter.toGeoPoint());
        // One level out leaves a margin around the fitted span before the cap at 14 is checked.
        mMapView.getController().setZoom(mMapView.getZoomLevel() - 1);
        if (getZoomToLevel() > MIN_ZOOM_LEVEL_ALL_POINTS)  // Avoid too much zoom if there are points nearby
          zoomToLevel(MIN_ZOOM_LEVEL_ALL_POINTS);
        mMapView.getController().animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
      }    
    }
  }
  
  
  private void zoomToLevel(int level) {
    mMapView.getController().setZoom(level);
  }
  
  
  private int getZoomToLevel() {
    return mMapView.getZoomLevel();
  }
  
  
  /**
   * The bar is reset before data exists; the listener ignores it until mService is set.
   * centerAllPoints here runs right away, before the background load ends, so it uses the data
   * mLocData holds now.
   */
  private void setStartView(boolean force) {
    resetBarAtMiddlePosition(ResetBarMode.DEFAULT);
    boolean periodWasChanged = CurrentPeriod.setPeriodWidth(Period.Width.DAY);
    loadPeriodData(true, true);
    if (periodWasChanged || (mTimeStepsBack == 0 && force))
      centerAllPoints();
  }
  
  
  public enum ResetBarMode {
    DEFAULT,
    ONLY_IF_NOT_IN_INOUT_MODE
  }
  
  
  /**
   * With the config flag set, loadDefaultBarMeters refreshes mDefaultBarMeters first.
   * ONLY_IF_NOT_IN_INOUT_MODE leaves the bar alone while the parent shows in/outs.
   */
  void resetBarAtMiddlePosition(ResetBarMode mode) {
    if (Cfg.Tags.SET_BAR_ACCORDING_TO_TAGS == Cfg.Tags.SetBarAccordingToTags.YES)
      mLocData.loadDefaultBarMeters();
    if (mode != ResetBarMode.ONLY_IF_NOT_IN_INOUT_MODE || !mParent.isInOutsEnabled()) {
      if (mDefaultBarMeters != null) {
        mSizeBar.setProgress(mDefaultBarMeters - 1);  // Step off the target first so that the listener fires even if the value is unchanged
        mSizeBar.setProgress(mDefaultBarMeters);
      } else {
        // As above, moving to max first makes the half-way value a real change. Example: max 100
        // gives 100, then 50.
        mSizeBar.setProgress(mSizeBar.getMax());
        mSizeBar.setProgress(mSizeBar.getMax() / 2);     
      }
    }
  }
  
  
  private void resetBarAtMiddlePositionIfBarNotAtMin(ResetBarMode mode) {
    if (mSizeBar.getProgress() > 0)
      resetBarAtMiddlePosition(mode);
  }
  
  
  private float calcMetersFromProgress(SeekBar seekBar, MapView mapView) {
    return mBarInterpolator.getMeters();
  }
  
  
  void invalidate() {
    invalidate(true);
  }
  
  
  /**
   * The redraw is requested at once, while a reload finishes later in the background.
   */
  void invalidate(boolean reloadData) {
    if (reloadData)
      loadPeriodData(false, false);
    mMapView.invalidate();
  }


  public LocationDataAndSettings getData() {
    return mLocData;
  }

  
  /**
   * An inner class, so it can reach the overlay's service, bar interpolator and default bar field.
   */
  public class LocationDataAndSettings extends LocationData {  // All data and settings needed by overlay to draw locations
    public DBConsts dbConsts;
    
    /**
     * A copy of the period becomes current. Points are fetched from the service only on a full
     * load with the service bound.
     */
    public void load(Period period, boolean onlyDates) {
      CurrentPeriod.setCurrentPeriod(new Period(period));
      if (mService != null  && !onlyDates)
        mService.loadLocationData(this, CurrentPeriod.getPeriod());
    }
    
    /**
     * A synchronized method locks this object, which is mLocData, the same monitor as the
     * synchronized(mLocData) blocks.
     */
    synchronized void loadDefaultBarMeters() {
      Float f = getTags().getClustLocMetersWithSpecificPeriod(TagsData.GetMetersType.MINIMUM);
      if (f != null)
        mDefaultBarMeters = mBarInterpolator.getPosition(f).intValue();
      else
        mDefaultBarMeters = null; 
    }
    
    /**
     * Reads through mService, so it must run only while the service is bound.
     */
    public synchronized void loadDbConsts() {
      dbConsts = new DBConsts();
    }
    
    private boolean hasEnoughData() {
    	return dbConsts != null && dbConsts.getTotalTime() >= Cfg.Db.MIN_ENOUGH_DATA;  
    }
    
    /**
     * True when there are no DB constants or the min time is 0. Otherwise the period start and the
     * DB's first time are truncated to the same day, week or month and compared. Example: data
     * starting on a Wednesday still allows that whole week. From-to is never before the start.
     */
    private boolean currentPeriodIsBeforeDBStart() {
      boolean beforeDbStart = true;
      if (dbConsts == null || dbConsts.getMinTime() == 0) 
        beforeDbStart = true;
      else {
        final long initialDBTime = mLocData.dbConsts.getMinTime();
        long periodStartTime = CurrentPeriod.getPeriod().getStart().getTimeInMillis();
        Period.Width width = CurrentPeriod.getPeriodWidth();
        switch (width) {
          case DAY:
            if (Util.getDateMidnightOfDaysBack(0, periodStartTime).getTimeInMillis() >= 
              Util.getDateMidnightOfDaysBack(0, initialDBTime).getTimeInMillis())
              beforeDbStart = false;
            break;
          case WEEK:
            if (Util.getDateMidnightOfWeeksBack(0, periodStartTime).getTimeInMillis() >= 
              Util.getDateMidnightOfWeeksBack(0, initialDBTime).getTimeInMillis())
              beforeDbStart = false;
            break;
          case MONTH:
            if (Util.getDateMidnightOfMonthsBack(0, periodStartTime).getTimeInMillis() >= 
              Util.getDateMidnightOfMonthsBack(0, initialDBTime).getTimeInMillis())
              beforeDbStart = false;
            break;
          case FROM_TO:
            beforeDbStart = false;
            break;
        }        
      }
      return beforeDbStart;
    }
    
    
    /**
     * Switches to a from-to period, back at step 0, reloads and recenters. Returns what
     * CurrentPeriod.setPeriodWidth returns.
     */
    public boolean setPeriodWidthAndLoadData(Period fromTo) {
      boolean ret = CurrentPeriod.setPeriodWidth(fromTo);
      loadPeriodData(true, true);
      return ret;
    }

    
    /**
     * Same as above for a fixed width such as DAY, WEEK or MONTH.
     */
    public boolean setPeriodWidthAndLoadData(Period.Width width) {
      boolean ret = CurrentPeriod.setPeriodWidth(width);
      loadPeriodData(true, true);
      return ret;
    }
    
    // DB constants, read from the service's DB helper
    class DBConsts {
      private long minTime;
      private long totalTime;
      
      public DBConsts() {
        this.minTime = mService.mDbHelper.getMinTime();
        this.totalTime = mService.mDbHelper.getTotalTime();
      }
      
      long getTotalTime() {
        return totalTime;
      }
      long getMinTime() {
        return minTime;
      }
    }
  }


  public float getCurrentClustLocMeters() {
    return mLocData.getClustMeters();
  }
  
  boolean zoomIn() {
    return mMapView.getController().zoomIn();
  }
  
  boolean zoomOut() {
    return mMapView.getController().zoomOut();
  }
  
  /**
   * Tags can be shown only while in/outs and tags are enabled. Hiding them recenters on all
   * points, and the map is then redrawn without a reload.
   */
  void setTagsVisibility(boolean showTags) {
    mDrawTags = showTags && mInOutsAndTagsEnabled;
    if (!showTags) 
      centerAllPoints();
    invalidate(false);
  }
  

  boolean isSatellite() {
    return mMapView == null ? false : mMapView.isSatellite();  // It may have not yet been initiated (also in onCreate())
  }
  
  
  /**
   * A new Paint on each call, because callers such as drawCurrentPosition change its color and
   * alpha.
   */
  Paint defaultPaint() {
    Paint paint = new Paint();
    paint.setDither(true);
    paint.setAntiAlias(true);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(5);
    paint.setStyle(Paint.Style.FILL);
    return paint;
  }
}
