/*
 * Stand-in for Google Play's in-app billing helper. No store exists here: setup succeeds, the
 * user owns nothing unless a test's own call adds a purchase to OWNED, and a purchase flow only
 * records its request. Its result comes back through handleActivityResult: a Purchase of the
 * recorded SKU and payload for RESULT_OK (which only a test delivers), else a failure.
 * Consuming removes the purchase from OWNED and adds it to CONSUMED.
 */
package com.dalvolin.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	/** The store's side: purchases owned and not yet consumed, by SKU. */
	public static final Map<String, Purchase> OWNED = new HashMap<String, Purchase>();
	/** The store's side: purchases consumed, in order. */
	public static final List<Purchase> CONSUMED = new ArrayList<Purchase>();

	private int requestCode;
	private String sku;
	private String payload;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Both arguments are ignored, unlike the sample billing helper, which keeps the context and
	 * uses the key to verify purchase signatures.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		// Calls back at once on the caller's thread, unlike the real helper, which queries on a
		// background thread and reports on the UI thread.
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Inventory(OWNED));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		this.requestCode = requestCode;
		this.sku = sku;
		this.payload = extraData;
		this.purchaseListener = listener;
	}

	/**
	 * Answers the recorded purchase request; false when the result is not for it.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != this.requestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (resultCode == Activity.RESULT_OK) {
			Purchase purchase = new Purchase(sku, payload);
			OWNED.put(sku, purchase);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK),
					purchase);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED), null);
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		OWNED.remove(purchase.getSku());
		CONSUMED.add(purchase);
		// The listener runs synchronously here, whereas the real consumeAsync works on a
		// background thread.
		listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK));
	}

	public void dispose() {
		purchaseListener = null;
	}
}
