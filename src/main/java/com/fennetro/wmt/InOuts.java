/*
 * Builds a scrollable list of visits ("in-outs") within the clustered locations that the map
 * overlay's data marks with isPalla. For each such cluster it reloads the stored records inside
 * the cluster's time span and radius, then merges them into visits that break on gaps over 15
 * minutes or on a change of day. It stores each visit through addInOut, with the cluster as its
 * parent. refresh runs this work, plus reverse geocoding of each cluster, on an AsyncTask behind a
 * progress dialog. It then rebuilds the rows on the UI thread, sorted by visit time. All state is
 * shared through mData, the overlay's data object, which each calculation clears first.
 */
package com.fennetro.wmt;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fennetro.wmt.db.DatabaseHelper;
import com.fennetro.wmt.locationData.ClustLocationData;
import com.fennetro.wmt.locationData.InOutsData;
import com.fennetro.wmt.locationData.LocationData;
import com.fennetro.wmt.locationData.LocationWithDuration;
import com.fennetro.wmt.locationData.TagsData;
import com.fennetro.wmt.ui.DetachableProgressDialog;
import com.fennetro.wmt.ui.HalfScreenScrollView;
import com.fennetro.wmt.util.Util;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class InOuts extends HalfScreenScrollView{
	
	/**
	 * A record whose time-in falls within 900,000 ms (15 minutes) after the current visit's
	 * time-out is merged into that visit; a longer gap starts a new in-out.
	 */
	private final static int MIN_MILLIS_TO_INTERRUPT_INOUTS = 900_000; // 15 minutes
	
	// Interface for the filling of the clustered locations base using the DB
	public interface IoListInterface{
		/**
		 * Called by addInOuts with an empty ClustLocationData, which it fills for one cluster's
		 * time span and coordinate box; with a null implementation the data stays empty and no
		 * in-outs are produced.
		 */
		void loadClustLocBase(ClustLocationData clustLocData, long startTime, long endTime, DatabaseHelper.LoadOrder loadOrder, 
				DatabaseHelper.CoordLimits coordLimit, ClustLocationData.AddType type);
	}

	
	private MapLocationOverlay mMapLocationOverlay;
	/**
	 * Fetched once in the constructor; holds the clustered locations, the clustering radius and
	 * the in-out list that this view both fills and renders.
	 */
	private MapLocationOverlay.LocationDataAndSettings mData;
	private IoListInterface mIoListInterface;
	
	public InOuts(Fennetro mParent, ScrollView mScrollView, UiInterface mHalfScreenScrollViewListener,
			MapLocationOverlay mMapLocationOverlay, IoListInterface mIoListInterface) {
		super(mParent, mScrollView, mHalfScreenScrollViewListener);
		
		this.mMapLocationOverlay = mMapLocationOverlay;
		this.mIoListInterface = mIoListInterface;
		this.mData = mMapLocationOverlay.getData();
	}

	/**
	 * Always reports content; the empty case is signalled instead through notifyEmptyList when the
	 * rows are built.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * synchronized covers only creating and starting the task; the calculation itself runs after
	 * this method returns.
	 */
	@Override
	public synchronized void refresh() {
		
		// Calculates the in-outs off the UI thread while a progress dialog is shown
		final AsyncTask<Void, Void, Void> mInoutCalculator = new AsyncTask<Void, Void, Void>(){
			
				@Override
				protected void onPreExecute() {
					mDialog = new DetachableProgressDialog(mParent);
					mDialog.setMessage(mParent.getString(R.string.progress_text_timesheet));
					mParent.getActiveDialogs().show(mDialog);
				}
				@Override
				protected Void doInBackground(Void... params) {
					// Runs off the UI thread because it does database loads and network geocoding.
					calculateInOuts();
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					// Old rows go first, so repeated refreshes don't stack duplicate rows; view
					// changes here run on the UI thread.
					mLinearLayout.removeAllViews();
					addLinesInterruptionTimeInAscending();
					mScrollView.fullScroll(ScrollView.FOCUS_UP);
					mParent.getActiveDialogs().dismiss(mDialog);
				}
			DetachableProgressDialog mDialog;
		};		
		
		mInoutCalculator.execute();
	}

	
	/**
	 * Renders one two-line row per in-out, with optional day headers; every text in a row zooms
	 * the map to the visit's parent cluster when tapped.
	 */
	private void addLinesInterruptionTimeInAscending(){

		// Show alternate string for empty list in portrait and landscape
		if(!mData.hasInOuts()){
			if(mHalfScreenScrollViewListener!=null) 
				mHalfScreenScrollViewListener.notifyEmptyList();
			return;
		}
		
		final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		final SimpleDateFormat sdfutc = new SimpleDateFormat("HH:mm", Locale.getDefault()); sdfutc.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Remembers the last day header shown, so a header is added only when the formatted date
		// changes.
		String header = new String();
		
		InOutsData mInOuts = mData.getInOuts();
		// Sorts the shared list in place before iterating, so consecutive entries of the same day
		// share one header.
		mInOuts.sortByInterruptionTimeInAscending();
		
		LayoutInflater layoutInflater = LayoutInflater.from(mParent);

		DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
		
		for(InOutsData.Entry mio : mInOuts){

			// Copied into finals for the click listener below; afterwards, when the configuration
			// asks for it, entries whose interruption is under the minimum duration are skipped.
			final LocationWithDuration parentFinal = mio.getParent();
			final MapLocationOverlay mapLocOverlayFinal = mMapLocationOverlay;


			///
			/// Each InOut consists of 2 lines of displayed text: a time and an address
			/// Each click on lines belonging to a group zooms to its parent
			/// 
			
			if(Cfg.Visualization.INOUTS_AND_PALLE_ONLY_IF_ABOVE_MINIMUM_DURATION==Cfg.Visualization.InOutsAndPalleOnlyIfAboveMinimumDuration.YES
					&& !mio.getInterruption().isAboveMinimumDuration()
			) continue;

			// Outside day period mode a day header is shown whenever the day changes
			if(!mMapLocationOverlay.isInDayPeriodMode()){
				
				// The header is keyed on the visit's time-in; for example, three visits on one
				// date produce one header followed by three rows.
				String currentHeader = df.format(mio.getInterruption().getTimeIn());
				if(!header.equals(currentHeader)){
					header = currentHeader;
					View io = layoutInflater.inflate(R.layout.inout_header_day, null);
					io.setClickable(false);
					io.setLongClickable(false);
					io.setEnabled(false);
					TextView tv = (TextView)io.findViewById(R.id.inout_day);
					tv.setText(header);
					addSeparator(mLinearLayout, layoutInflater, tv, false);
					mLinearLayout.addView(io);
				}
			}
			
			layoutInflater = LayoutInflater.from(mParent);
			View io = layoutInflater.inflate(R.layout.inout_line, null);
			// The row itself takes no clicks; each text gets the zoom listener through setText
			// instead.
			io.setClickable(false);
			io.setLongClickable(false);
			io.setEnabled(false);

			///
			/// Zoom to the parent of one InOut
			/// 
			View.OnClickListener listener = new View.OnClickListener(){
				@Override 
				public void onClick(View v) {
					mapLocOverlayFinal.zoomToLocation(parentFinal, true);
					GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.inou_fly_inout);
				}
			};

			LocationWithDuration lwdInt = mio.getInterruption();
			LocationWithDuration lwdParent = mio.getParent();
			
			// The start and the end go through the local-time HH:mm format and are joined by "-",
			// as in 09:05-17:30; the end passes through Util.trimMidnight first.
			setText(io, R.id.inout_time1, 
					new StringBuilder(sdf.format(lwdInt.getTimeIn())).append("-").
						append(sdf.format(Util.trimMidnight(lwdInt.getTimeOut()))).toString(), 
					listener, null);
			setText(io, R.id.inout_time2, Util.formatTimeHMPrime(lwdInt.getDuration()), listener, null);

			AddressHelper a = new AddressHelper(lwdParent.getAddress());

			TagsData.Tag tag = lwdParent.getTag();
			
			// A tagged parent shows its tag name, coloured by whether it is a high-value tag, with
			// locality and country below.
			if(tag != null){
				if(tag.isHighValueTag()){
					setText(io, R.id.inout_addr1, lwdParent.getTag().getName(), listener, Cfg.ColorOfHighValueTagsText);
				}else{
					setText(io, R.id.inout_addr1, lwdParent.getTag().getName(), listener, Cfg.ColorOfLowValueTagsText);
				}
				setText(io, R.id.inout_addr2, a.getAddressStringSub2(), listener, null);
			}else{
				// With a clustering radius over 10,000 m the street is dropped: locality and
				// country fill the first line and the second is blank.
				if(mData.getClustMeters()>10_000){
					setText(io, R.id.inout_addr1, a.getAddressStringSub2(), listener, null);
					setText(io, R.id.inout_addr2, "", listener, null);
				}else{
					setText(io, R.id.inout_addr1, a.getAddressStringSub1(), listener, null);
					setText(io, R.id.inout_addr2, a.getAddressStringSub2(), listener, null);
				}
			}

			// The add-tag button's container is hidden, so these rows offer no tagging.
			LinearLayout ib_ll = (LinearLayout) ((ImageButton)io.findViewById(R.id.button_add_tag)).getParent();
			ib_ll.setVisibility(View.GONE);
			addSeparator(mLinearLayout, layoutInflater, (TextView) io.findViewById(R.id.inout_time1), true);
			mLinearLayout.addView(io);
			
		}
	}

	
	
	/**
	 * Clears the in-out list and rebuilds it. It stops at the first IOException from geocoding and
	 * clears the partial list, so the rows then report an empty list.
	 */
	private void calculateInOuts(){

		mData.clearInOuts();
		
		for(int i=0; i<mData.getClustLocSize(); ++i){
			LocationWithDuration l = mData.getClustLoc(i);
			if(mData.isPalla(l)){
				addInOuts(mData, l);
				
				try{
					getGeoLocation(l);
				}catch (IOException e){
					if(mHalfScreenScrollViewListener!=null)
						mHalfScreenScrollViewListener.notifyNoNetworkConnection();
					mData.clearInOuts();
					return;
				}
			}
		}
	}



	private void getGeoLocation(LocationWithDuration l) throws IOException{
		
		// Geocoding needs the network; an IOException is thrown when it is not available
		Geocoder gc = new Geocoder(mParent.getApplicationContext(), Locale.getDefault());

		// Only the first result is requested; an empty or null result (no match, or no backend
		// service) stores a null address, which AddressHelper renders as "".
		List<Address> addresses = gc.getFromLocation(l.getLatitude(), l.getLongitude(), 1); // from coordinates
		
		if(addresses != null && addresses.size()>0)
			l.setAddress(addresses.get(0));
		else
			l.setAddress(null);
	}
	
	
	/**
	 * Formats parts of a geocoded Address; with a null address every getter returns "". Parts are
	 * joined with ", ", so locality "B" and country "C" give "B, C".
	 */
	private class AddressHelper{
		private android.location.Address mAddress;
		public AddressHelper(android.location.Address address){
			this.mAddress = address;
		}

		/**
		 * Returns whether text was appended, which tells the caller whether a separator is needed.
		 */
		private boolean addThoroughfare(StringBuilder s){
			boolean doAddSep = false;
			if(mAddress!=null)
				if(!Util.isEmpty(mAddress.getThoroughfare())){
					s.append(mAddress.getThoroughfare());
					doAddSep = true;
				}
			return doAddSep;
		}
		
		private boolean addLocality(StringBuilder s){
			boolean doAddSep = false;
			if(mAddress!=null)
				if(!Util.isEmpty(mAddress.getLocality())){
					s.append(mAddress.getLocality());
					doAddSep = true;
				}
			return doAddSep;
		}
		
		private boolean addCountryName(StringBuilder s){
			boolean doAddSep = false;
			if(mAddress!=null)
				if(!Util.isEmpty(mAddress.getCountryName())){
					s.append(mAddress.getCountryName());
					doAddSep = true;
				}
			return doAddSep;
		}
		
		private void addSeparator(StringBuilder s, boolean doit){
			if(doit)
				s.append(", ");
		}
		
		public String getAddressString(){
			String s;
			if(mAddress==null)					s = "";
			else{
				StringBuilder s1 = new StringBuilder();
				boolean doAddSep = addThoroughfare(s1); addSeparator(s1, doAddSep);
				doAddSep = addLocality(s1); addSeparator(s1, doAddSep);
				addCountryName(s1);
				s = s1.toString();
			}
			return s;
		}
		
		/**
		 * Street only, used for the first line when the clustering radius is at most 10,000 m.
		 */
		public String getAddressStringSub1(){
			String s;
			if(mAddress==null)					s = "";
			else{
				StringBuilder s1 = new StringBuilder();
				addThoroughfare(s1);
				s = s1.toString();
			}
			return s;
		}
		
		/**
		 * Locality and country, used under tag names, as the second address line, or alone for
		 * wide clusters.
		 */
		public String getAddressStringSub2(){
			String s;
			if(mAddress==null)					s = "";
			else{
				StringBuilder s1 = new StringBuilder();
				boolean doAddSep;
				doAddSep = addLocality(s1); addSeparator(s1, doAddSep);
				addCountryName(s1);
				s = s1.toString();
			}
			return s;
		}
		
	}
	
	/**
	 * Splits one cluster into visits and returns whether at least one was added. It loads the
	 * records in the cluster's time span and coordinate box, keeps those within the clustering
	 * radius, and walks them in time-in order.
	 */
	private boolean addInOuts(LocationData mLocData, LocationWithDuration lwd){
	
		float range = mLocData.getClustMeters();
	
	// When configured, clusters without a time-out read from the database get no in-outs.
	if(Cfg.Visualization.INOUTS_ONLY_IF_TIMEOUT_FROM_DB==Cfg.Visualization.InOutsOnlyIfTimeOutFromDB.YES
			&& !lwd.hasTimeOutFromDB())	return false;	
	
	ClustLocationData d = new ClustLocationData(null);
	if(mIoListInterface!=null) mIoListInterface.loadClustLocBase(d, lwd.getTimeIn(), lwd.getTimeOut(), DatabaseHelper.LoadOrder.TIME_IN, lwd.getCoordLimits(range), 
			ClustLocationData.AddType.ADD_USING_CLUSTERING_ONLY_IF_NEAR_IN_TIME);
	d.removeItemsOutSideCircle(lwd, range);
	if(d.size()!=0){
		LocationWithDuration l = new LocationWithDuration(d.get(0));
		for(int i=1; i<d.size(); ++i){
			LocationWithDuration lNew = new LocationWithDuration(d.get(i));
			// Example: l runs 9:00-9:30 and the next record starts at 9:40, which is no later than
			// 9:45, so on the same day they merge. A later record compares against l's time-out as
			// it stands after earlier merges.
			if((lNew.getTimeIn()<= l.getTimeOut()+MIN_MILLIS_TO_INTERRUPT_INOUTS)&&
					Util.belongToSameDay(l.getTimeIn(), lNew.getTimeIn())) // we have to split InOuts to different days
				l.clusterWith(lNew);
			else{
				mLocData.addInOut(l, lwd);
				l=lNew;
			}
		}
		// Flushes the last visit, which the loop never adds itself.
		mLocData.addInOut(l, lwd);
		return true;
	}
		
	return false;
}


}
