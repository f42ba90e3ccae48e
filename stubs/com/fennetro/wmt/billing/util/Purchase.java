// Stand-in for the in-app billing helper (see IabHelper): an item that the user owns.
package com.fennetro.wmt.billing.util;

public class Purchase {
	private final String mSku;

	/**
	 * Built from a bare SKU in this stub, unlike Play's helper, which parses the store's purchase
	 * JSON.
	 */
	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return "Purchase: " + mSku;
	}
}
