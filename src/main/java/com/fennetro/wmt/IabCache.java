/*
 * Caches the pro-purchase state in preferences as an encrypted string and reads it back with
 * checks for tampering and age. update builds a Data expiring 30 days from now, serialises it as
 * "expiry|isPro", encrypts it with Crypto to hex and commits it. get decrypts the stored value and
 * parses it with Data.valueOf, which sets at most one of valid, expired or tampered. A missing
 * entry yields a Data with every flag false.
 */
package com.fennetro.wmt;

import android.content.Context;

import com.fennetro.wmt.util.Crypto;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public class IabCache {
	private static final String LOG_TAG = "ic";
	private static final String KEY = "CRYPTO_KEY_PLACEHOLDER";

	public void update(Context ctx, boolean isPro) {
		Data data = new Data();

		data.update(isPro);

		Crypto c = new Crypto(KEY);

		String s = data.toString();
		String encryptedIabCache = null;

		try {
			encryptedIabCache = c.encryptToHexString(s);
		} catch (Exception e) {
			// If encryption throws, the previously cached value stays in preferences unchanged.
			return;
		}

		Preferences.edit(ctx)
		.putStringV(R.string.pref_iab_cache_key, encryptedIabCache)
		.commit();

	}

	public Data get(Context ctx) {
		Data data = new Data();
		String encryptedIabCache = Preferences.getStringDI(ctx,
				R.string.pref_iab_cache_key,
				R.string.pref_iab_cache_def);

		// A stored value equal to the default string means nothing was cached; the result has
		// valid, expired and tampered all false, so it is not mistaken for tampering.
		if (encryptedIabCache.equals(ctx.getString(R.string.pref_iab_cache_def))) {
			return data;
		}

		Crypto c = new Crypto(KEY);
		String decryptedIabCache = null;

		try {
			decryptedIabCache = c.decryptToString(encryptedIabCache);
		} catch (Exception e) {
			// A value that fails to decrypt is reported as tampered rather than as missing.
			Log.w(LOG_TAG, "Tampering, decrypt: " + e.toString());
			data.tampered = true;
			return data;
		}

		data = Data.valueOf(decryptedIabCache);

		return data;

	}





	private static long getNowMillis() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		return cal.getTimeInMillis();

	}

	public static class Data {

		public boolean valid;
		public boolean isPro;
		public long expiryDateMillis;
		public boolean expired;
		public boolean tampered;

		public Data() {
			init();
		}

		private void init() {
			this.valid = false;
			this.expired = false;
			this.tampered = false;
			this.expiryDateMillis = 0;
			this.isPro = false;
		}

		public void update(boolean isPro) {
			init();

			this.isPro = isPro;
			long nowMillis = getNowMillis();
			// 30 days is 2,592,000,000 ms.
			expiryDateMillis =  nowMillis + (30*24*60*60*1000L);
			valid = true;
		}

		private static final String SEPARATOR = "|";

		/**
		 * Example: expiry 1000 and isPro true give "1000|true". The loop puts a separator before
		 * each item and substring drops the leading one. The field order must match what valueOf
		 * reads.
		 */
		public String toString() {
			Vector<String> items = new Vector<String>();

			items.add(Long.toString(expiryDateMillis));
			items.add(Boolean.toString(isPro));

			String res = new String();

			for (String i: items) {
				res += SEPARATOR + i;
			}
			return res.substring(SEPARATOR.length());
		}

		/**
		 * Splits on every separator, so "1000|true" gives two items. An empty string gives one
		 * empty item, which fails Long parsing and is marked tampered.
		 */
		public static Data valueOf(String s) {
			Vector<String> items = new Vector<String>();
			Data res = new Data();

			int p = 0;

			while (true) {
				int p2 = s.indexOf(SEPARATOR, p);
				if (p2 < 0) {
					items.add(s.substring(p));
					break;
				}
				items.add(s.substring(p, p2));
				p = p2 + SEPARATOR.length();
			}

			try {
				String item = items.remove(0);
				res.expiryDateMillis = Long.valueOf(item);

				item = items.remove(0);
				// Boolean.valueOf never throws: any text other than "true", ignoring case, yields
				// false.
				res.isPro = Boolean.valueOf(item);

				// A third item is handled like a missing one: the entry is flagged tampered.
				if (items.size() > 0) {
					throw new ArrayIndexOutOfBoundsException();
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				res.tampered = true;
				return res;
			} catch (NumberFormatException e) {
				res.tampered = true;
				return res;
			}

			// An entry already past its expiry is only marked expired. One more than 45 days
			// (3,888,000,000 ms) ahead is tampered. Only an expiry from now up to that limit is
			// valid.
			long now = getNowMillis();
			if (res.expiryDateMillis < now) {
				res.expired = true;
			} else if ((res.expiryDateMillis - now) > 45*24*60*60*1000L) { // expiry further ahead than any genuine entry
                                res.tampered = true;
			} else {
				res.valid = true;
			}


			return res;
		}

	}
}
