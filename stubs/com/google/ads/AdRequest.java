// Stand-in for AdMob (com.google.ads): a request for an ad, which this stand-in never sends.
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	/**
	 * Ignored here, unlike AdMob, which adds the device to the request's test devices.
	 */
	public AdRequest addTestDevice(String testDevice) {
		return this;
	}
}
