/*
 * Opens the in/out list for the day that AppHost.startAfterADay records, and reads each place
 * line's time range, duration and address. Addresses come from HostGeocoder, which the tests set
 * up with a known place, with no service, or offline. The static state of HostGeocoder is reset
 * after each test.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The in/out list of the places of the period. */
@RunWith(RobolectricTestRunner.class)
public class InOutsTest {

	/**
	 * The scroll view's single child is the list; only children that contain an inout_time1 view
	 * are place lines, and any other child is skipped.
	 */
	private static List<View> lines(Fennetro activity) {
		ScrollView sv = (ScrollView) activity.findViewById(R.id.inouts_main);
		LinearLayout list = (LinearLayout) sv.getChildAt(0);
		List<View> lines = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.inout_time1) != null) {
				lines.add(list.getChildAt(i));
			}
		}
		return lines;
	}

	private static String text(View line, int id) {
		return ((TextView) line.findViewById(id)).getText().toString();
	}

	@After
	public void resetGeocoder() {
		HostGeocoder.reset();
	}

	@Test
	public void listShowsTimeRangesDurationsAndAddressesAndATapZoomsToThePlace() throws Exception {
		// The only known address is at the first place; the second place, at 45.01, 9.01, is more
		// than 200 m away, so it gets no address.
		HostGeocoder.addPlace(45.0, 9.0, "Via Roma", "Milano", "Italia");
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		activity.listInOuts_onClick(null);
		host.settle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.inouts_main).getVisibility());
		List<View> lines = lines(activity);
		assertEquals(2, lines.size());
		assertEquals("02:00-02:30", text(lines.get(0), R.id.inout_time1));
		assertEquals("00h30\u2032", text(lines.get(0), R.id.inout_time2));
		assertEquals("Via Roma", text(lines.get(0), R.id.inout_addr1));
		assertEquals("Milano, Italia", text(lines.get(0), R.id.inout_addr2));
		assertEquals("02:30-02:40", text(lines.get(1), R.id.inout_time1));
		assertEquals("", text(lines.get(1), R.id.inout_addr1));

		ZoomMapView map = (ZoomMapView) activity.findViewById(R.id.main_map);
		// Zoom 5 is set first, so that the jump to 15 after the tap shows the tap really zoomed
		// in.
		map.getController().setZoom(5);
		((View) lines.get(0).findViewById(R.id.inout_time1).getParent()).performClick();
		GeoPoint center = map.getMapCenter();
		// E6 values are degrees × 1 000 000, with a tolerance of 10.
		assertEquals(45000000, center.getLatitudeE6(), 10);
		assertEquals(9000000, center.getLongitudeE6(), 10);
		assertEquals(15, map.getZoomLevel());
	}

	@Test
	public void withNoGeocodingServiceThePlacesAreListedWithoutAddresses() throws Exception {
		// A null answer from the geocoder still lists both places, just with empty addresses.
		HostGeocoder.setNoService(true);
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		activity.listInOuts_onClick(null);
		host.settle();
		List<View> lines = lines(activity);
		assertEquals(2, lines.size());
		assertEquals("", text(lines.get(0), R.id.inout_addr1));
	}

	@Test
	public void withoutNetworkTheListIsEmptyAndAToastSaysWhy() throws Exception {
		// An IOException from the geocoder leaves the list empty and shows the no-network toast
		// instead.
		HostGeocoder.setOffline(true);
		AppHost host = new AppHost();
		Fennetro activity = host.startAfterADay();
		activity.listInOuts_onClick(null);
		host.settle();
		assertTrue(lines(activity).isEmpty());
		assertEquals(activity.getString(R.string.notification_no_network_text), ShadowToast.getTextOfLatestToast());
	}
}
