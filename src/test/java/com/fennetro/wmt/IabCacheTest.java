/*
 * Round-trips the pro status through IabCache.update and get, then feeds hand-built strings to
 * IabCache.Data.valueOf. Those strings have the form "expiry ms|isPro"; entries that are expired,
 * too far ahead or badly formed must come out not valid.
 */
package com.fennetro.wmt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache of the pro status: valid for 30 days, refused when expired or tampered with. */
@RunWith(RobolectricTestRunner.class)
public class IabCacheTest {
	/**
	 * One day in milliseconds.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@Test
	public void aStoredStatusReadsBackValid() {
		IabCache cache = new IabCache();
		cache.update(RuntimeEnvironment.getApplication(), true);
		IabCache.Data data = cache.get(RuntimeEnvironment.getApplication());
		assertTrue(data.valid);
		assertTrue(data.isPro);
		assertFalse(data.tampered);
	}

	@Test
	public void expiredFarFutureAndMalformedEntriesAreNotValid() {
		long now = System.currentTimeMillis();
		// The expiry is a day in the past, so the entry is expired but not tampered.
		IabCache.Data expired = IabCache.Data.valueOf((now - DAY) + "|true");
		assertTrue(expired.expired);
		assertFalse(expired.valid);
		// An expiry 60 days ahead is beyond the 30-day validity, so the entry is taken as tampered
		// with.
		IabCache.Data tooFar = IabCache.Data.valueOf((now + 60 * DAY) + "|true");
		assertTrue(tooFar.tampered);
		assertFalse(tooFar.valid);
		// A missing separator, an expiry that is not a number, and an extra third field all count
		// as tampered.
		assertTrue(IabCache.Data.valueOf("123").tampered);
		assertTrue(IabCache.Data.valueOf("x|true").tampered);
		assertTrue(IabCache.Data.valueOf((now + DAY) + "|true|1").tampered);
	}
}
