/*
 * A shadow of LocationManager that keeps its own list of GpsStatus listeners, so that registering
 * one always succeeds. Adding, removing and reading are all synchronized on the shadow instance,
 * and reading returns a copy of the list.
 */
package com.fennetro.wmt;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's location manager, as Android 15 is for an app that targets SDK 22: it still takes
 * GpsStatus listeners (the platform refuses them only to apps that target SDK 31 or later), where
 * Robolectric's own shadow refuses them on every app above SDK 30.
 */
@Implements(LocationManager.class)
public class HostLocationManager extends ShadowLocationManager {
	/**
	 * Guarded by the synchronized methods below, since listeners may be added from a different
	 * thread than the one reading them.
	 */
	private final List<GpsStatus.Listener> mGpsStatusListeners = new ArrayList<GpsStatus.Listener>();

	@Implementation
	@Override
	protected synchronized boolean addGpsStatusListener(GpsStatus.Listener listener) {
		mGpsStatusListeners.add(listener);
		// Always accepts, with no check of the target SDK.
		return true;
	}

	@Implementation
	@Override
	protected synchronized void removeGpsStatusListener(GpsStatus.Listener listener) {
		mGpsStatusListeners.remove(listener);
	}

	@Override
	public synchronized List<GpsStatus.Listener> getGpsStatusListeners() {
		// A copy, so that a caller iterating over it is not affected by later adds or removes.
		return new ArrayList<GpsStatus.Listener>(mGpsStatusListeners);
	}
}
