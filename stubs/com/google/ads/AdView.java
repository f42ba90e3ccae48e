// Stand-in for AdMob (com.google.ads): an ad view that shows nothing and loads nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		// Always hidden and never loads, unlike AdMob's AdView.
		setVisibility(View.GONE);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
