// Stand-in for the in-app billing helper that talks to Play's billing service, which is not
// rebuilt here. Setup succeeds and the inventory query answers with what the user owns: nothing,
// unless a test's own call to ownForTest() says otherwise. A purchase flow never gets paid: it ends
// in a failure result, delivered through handleActivityResult() as the store's answer would be.
package com.fennetro.wmt.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
	private static final String LOG_TAG = "IabHelper";
	private static final Set<String> sOwnedSkus = new HashSet<String>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private boolean mDisposed = false;
	private int mRequestCode = -1;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * The context and key are ignored in this stub, unlike Play's billing helper, which keeps them
	 * to reach the service and check purchases.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/**
	 * For tests only: the user owns these items from the next inventory query on.
	 */
	public static synchronized void ownForTest(String... skus) {
		sOwnedSkus.clear();
		for (String sku : skus) {
			sOwnedSkus.add(sku);
		}
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(LOG_TAG, msg);
		}
	}

	private void post(Runnable r) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed) {
					r.run();
				}
			}
		});
	}

	/**
	 * Setup always succeeds here without binding anything, unlike Play's helper, which binds the
	 * billing service and can fail.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				Inventory inventory = new Inventory();
				synchronized (IabHelper.class) {
					for (String sku : sOwnedSkus) {
						inventory.addPurchase(new Purchase(sku));
					}
				}
				logDebug("Inventory: " + sOwnedSkus);
				listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, final int requestCode, OnIabPurchaseFinishedListener listener) {
		logDebug("Launching purchase flow for " + sku);
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		// No store answers here: the flow comes back as a cancelled one, so nothing is paid.
		post(new Runnable() {
			public void run() {
				handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
			}
		});
	}

	/**
	 * Claims only the result of this helper's own purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode and data are never read in this stub: any result with the matching code is
		// reported as a user cancel.
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid."), null);
		return true;
	}

	public void dispose() {
		mDisposed = true;
		mPurchaseListener = null;
	}
}
