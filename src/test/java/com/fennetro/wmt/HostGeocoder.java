/*
 * A Robolectric shadow for Geocoder that answers reverse-geocoding lookups from a list of places
 * that tests add. Its state is static, so the setters and addPlace affect every Geocoder the app
 * creates, and they last until reset is called. getFromLocation applies the offline and no-service
 * switches first, and only then filters and sorts by distance.
 */
package com.fennetro.wmt;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's geocoding service: answers with the known places within 200 m of a point, nearest
 * first, or fails as the platform does when the network is down, or answers null as it does
 * when it has no backend service.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
	/**
	 * Static, so places added before the app builds its Geocoder are still seen by it; the list is
	 * shared by every test in the JVM.
	 */
	private static final List<Address> sPlaces = new ArrayList<Address>();
	private static boolean sOffline = false;
	private static boolean sNoService = false;

	public static void addPlace(double lat, double lon, String street, String locality, String country) {
		// Only the position, street, locality and country are set; every other Address field keeps
		// its default.
		Address a = new Address(java.util.Locale.getDefault());
		a.setLatitude(lat);
		a.setLongitude(lon);
		a.setThoroughfare(street);
		a.setLocality(locality);
		a.setCountryName(country);
		sPlaces.add(a);
	}

	public static void setOffline(boolean offline) {
		sOffline = offline;
	}

	public static void setNoService(boolean noService) {
		sNoService = noService;
	}

	/** Tests call this when they end, since Robolectric resets only its own shadows. */
	public static void reset() {
		sPlaces.clear();
		sOffline = false;
		sNoService = false;
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		// The offline check comes first, so when both switches are on, the exception wins over the
		// null answer.
		if (sOffline) {
			throw new IOException("Service not Available");
		}
		if (sNoService) {
			return null;
		}
		List<Address> result = new ArrayList<Address>();
		for (Address a : sPlaces) {
			if (distance(a, latitude, longitude) <= 200) {
				result.add(a);
			}
		}
		// Nearest first; each comparison computes both distances again.
		result.sort((a, b) -> Float.compare(distance(a, latitude, longitude), distance(b, latitude, longitude)));
		// A maxResults larger than the number of matches returns every match; the list returned is
		// a subList view of the new result list.
		return result.subList(0, Math.min(maxResults, result.size()));
	}

	private static float distance(Address a, double latitude, double longitude) {
		float[] d = new float[1];
		// distanceBetween writes the distance in metres into d[0].
		Location.distanceBetween(a.getLatitude(), a.getLongitude(), latitude, longitude, d);
		return d[0];
	}
}
