/*
 * Builds the main menu dialog: a period-width radio group (day, week, month, from-to), a map-view
 * radio group and three action buttons. Each choice closes the menu through dismiss with an
 * ActionRequest and, where needed, a value. Button-to-value maps work in both directions, so the
 * current setting can check its button and a value can find its button. Non-pro users get the
 * from-to option disabled, with a scrolling explanatory label. From-to opens DialogFromTo instead
 * of closing: accept closes with the chosen period, and cancel restores the earlier choice or
 * falls back to DAY.
 */
package com.fennetro.wmt;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fennetro.wmt.locationData.CurrentPeriod;
import com.fennetro.wmt.locationData.Period;
import com.fennetro.wmt.ui.CustomMenu;
import com.fennetro.wmt.ui.VirtualRadioGroup;
import com.fennetro.wmt.util.SymmetricHashMap;
import com.fennetro.wmt.util.Util;

import java.util.ArrayList;

public class MenuMain extends CustomMenu {
	
	private final static String LOG_TAG = "MenuMain";
	
	public MenuMain(Fennetro parent) {
		this(parent, null);
	}

	public MenuMain(Fennetro parent, OnCloseListener onCloseListener) {
		super(parent, onCloseListener);
		
		boolean isPro = parent.isPro();
		LayoutInflater layoutInflater = LayoutInflater.from(getParent());
		View layout = layoutInflater.inflate(R.layout.menu_main, null);
		setView(layout);
		
		// Ids are collected first and disabled or hidden only after every listener is attached.
		ArrayList<Integer> hideViewIds = new ArrayList<>();
		ArrayList<Integer> disableViewIds = new ArrayList<>();
		
		mPeriodWidthButtons = new PeriodWidthButtons();
		mPeriodWidthButtons.put((RadioButton) layout.findViewById(R.id.menu_period_width_day), Period.Width.DAY);
		mPeriodWidthButtons.put((RadioButton) layout.findViewById(R.id.menu_period_width_week), Period.Width.WEEK);
		mPeriodWidthButtons.put((RadioButton) layout.findViewById(R.id.menu_period_width_month), Period.Width.MONTH);
		mPeriodWidthButtons.put((RadioButton) layout.findViewById(R.id.menu_period_width_from_to), Period.Width.FROM_TO);

		VirtualRadioGroup periodWidthGroup = new VirtualRadioGroup();
		Period.Width periodWidth = CurrentPeriod.getPeriodWidth();
		// Checks the button whose width equals the current period width, so the menu opens showing
		// the active setting.
		for (RadioButton rb : mPeriodWidthButtons.keySet()){
			periodWidthGroup.add(rb);
			if (mPeriodWidthButtons.get(rb) == periodWidth){
				rb.toggle();
			}
		}
		periodWidthGroup.setOnClickListener(
			new VirtualRadioGroup.OnClickListener() {
				@Override
				public void onClick(VirtualRadioGroup group, int checkedId) {
					RadioButton rb = group.getRadioButton(checkedId);
					switch (mPeriodWidthButtons.get(rb)){
					case DAY:
						GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.menu_period_day);
						periodWidth_onClick(group.getRadioButton(checkedId));
						break;
					case WEEK:
						GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.menu_period_week);
						periodWidth_onClick(group.getRadioButton(checkedId));
						break;
					case MONTH:
						GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.menu_period_month);
						periodWidth_onClick(group.getRadioButton(checkedId));
						break;
					case FROM_TO:
						GoogleAnalytics.logUIAction(GoogleAnalytics.GA_EVENT.menu_period_from_to);
						// A negative previous id means no button was checked before; cancel then
						// has nothing to restore.
						int prevCheckedId = group.getPrevCheckedRadioButtonId();
						RadioButton prevRb;
						if (prevCheckedId < 0) {
							prevRb = null;
						} else {
							prevRb = group.getRadioButton(prevCheckedId);
						}
						fromToDialog(rb, prevRb);
						break;
					default:
					}
				}
			}
		);
		
		if (!isPro){
			disableViewIds.add(R.id.menu_period_width_from_to_box);
			TextView tv = (TextView)layout.findViewById(R.id.menu_period_width_from_to_label);
			tv.setText(R.string.menu_period_width_from_to_non_pro);
			tv.setEllipsize(TextUtils.TruncateAt.MARQUEE); 
			tv.setHorizontallyScrolling(true);
			// A repeat limit of -1 makes the marquee run indefinitely; a marquee scrolls only
			// while its view is focused, hence the focusable calls.
			tv.setMarqueeRepeatLimit(-1);
			tv.setSingleLine();
			tv.setFocusable(true);
			tv.setFocusableInTouchMode(true);
		}
		
		mMapViewButtons = new MapViewButtons();
		mMapViewButtons.put((RadioButton) layout.findViewById(R.id.menu_map_view_map), 
				getParent().getString(R.string.pref_map_view_v_map));
		mMapViewButtons.put((RadioButton) layout.findViewById(R.id.menu_map_view_satellite), 
				getParent().getString(R.string.pref_map_view_v_satellite));

		VirtualRadioGroup mapViewGroup = new VirtualRadioGroup();
		// The stored preference string is compared with each button's value string to pick the
		// checked map view.
		String mapView = 
			Preferences.getStringDI(getParent(), R.string.pref_map_view_key, R.string.pref_map_view_def);
		for (RadioButton rb : mMapViewButtons.keySet()){
			mapViewGroup.add(rb);
			if (mMapViewButtons.get(rb).equals(mapView)){
				rb.toggle();
			}
		}
		mapViewGroup.setOnClickListener(
			new VirtualRadioGroup.OnClickListener() {
				@Override
				public void onClick(VirtualRadioGroup group, int checkedId) {
					mapView_onClick(group.getRadioButton(checkedId));
				}
			}
		);
		
		// INVISIBLE keeps the space in the layout while hiding and disabling these views.
		hideViewIds.add(R.id.menu_map_view_avail1);
		hideViewIds.add(R.id.menu_map_view_avail2);
		
		SparseArray<Fennetro.ActionRequest> buttons = new SparseArray<Fennetro.ActionRequest>();
		buttons.put(R.id.menu_share_screen, Fennetro.ActionRequest.SHARE_SCREEN);
		buttons.put(R.id.menu_preferences, Fennetro.ActionRequest.SHOW_PREFERENCES);
		buttons.put(R.id.menu_shutdown, Fennetro.ActionRequest.SHUTDOWN);
		
		// Each action button closes the menu with its own request, captured per iteration by the
		// listener.
		for (int idx = 0; idx < buttons.size(); idx++){
			View v = layout.findViewById(buttons.keyAt(idx));
			Fennetro.ActionRequest actionRequest = buttons.valueAt(idx);
			v.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {dismiss(actionRequest);}
				}
			);
		}
			
		for (Integer id : hideViewIds){
			View v = layout.findViewById(id);
			v.setVisibility(View.INVISIBLE);
			v.setEnabled(false);
		}
			
		// Disables every view found under each container, so its children are disabled as well.
		for (Integer id : disableViewIds){
			for (View v : Util.findAllViews(layout.findViewById(id))){
				v.setEnabled(false);
			}
		}

		createDialog(R.id.menu_period_width_header);
	}
	
	/**
	 * Called from the group listener and from the from-to cancel fallback; it toggles the button,
	 * then closes the menu with the matching width.
	 */
	public void periodWidth_onClick(View v){
		RadioButton rb = (RadioButton) v;
		Period.Width periodWidth = mPeriodWidthButtons.get(rb);
		rb.toggle();
		dismiss(Fennetro.ActionRequest.SET_PERIOD_WIDTH, periodWidth);
	}
	
	public void mapView_onClick(View v){
		RadioButton rb = (RadioButton) v;
		String mapView = mMapViewButtons.get(rb);
		rb.toggle();
		dismiss(Fennetro.ActionRequest.SET_MAP_VIEW, mapView);
	}
	
	PeriodWidthButtons mPeriodWidthButtons = null;
	MapViewButtons mMapViewButtons = null;
	
	/**
	 * The dialog is tracked in the activity's active dialogs while it is open, and each outcome
	 * removes it from them.
	 */
	private void fromToDialog(final RadioButton thisRb, final RadioButton prevRb){
		DialogFromTo fromToDialog = new DialogFromTo(getParent(), new DialogFromTo.Listener(){
			@Override
			public void onAccept(DialogFromTo dialog) {
				Fennetro wmt = (Fennetro)dialog.getParent();
				wmt.mActiveDialogs.remove(dialog);
				
				thisRb.toggle();
				dismiss(Fennetro.ActionRequest.SET_PERIOD_WIDTH_FROM_TO, dialog.getPeriod());
			}
			@Override
			public void onCancel(DialogFromTo dialog, boolean noSelection){
				Fennetro wmt = (Fennetro)dialog.getParent();
				wmt.mActiveDialogs.remove(dialog);
				
				// Cancel re-toggles the earlier button. With none, and no selection made, it
				// selects DAY and applies it, which closes the menu.
				if (prevRb != null) {
					prevRb.toggle();
				} else {
					if (noSelection) {
						RadioButton rb = mPeriodWidthButtons.getKey(Period.Width.DAY);
						rb.toggle();
						periodWidth_onClick(rb);
					}
				}
			}
		});
		Fennetro wmt = (Fennetro)getParent();
		wmt.mActiveDialogs.show(fromToDialog);
	}
	
	
	/* ----------------------------------------
	 * P r i v a t e   c l a s s e s
	 * ----------------------------------------
	 */
	private class PeriodWidthButtons extends SymmetricHashMap<RadioButton, Period.Width>{};
	/**
	 * SymmetricHashMap provides getKey, the reverse lookup from a value to its button.
	 */
	private class MapViewButtons extends SymmetricHashMap<RadioButton, String>{};
}
