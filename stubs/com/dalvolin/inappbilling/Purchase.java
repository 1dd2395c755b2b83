/*
 * Stand-in for Google Play's in-app billing (see IabHelper): one purchase of a SKU.
 */
package com.dalvolin.inappbilling;

public class Purchase {
	private final String sku;
	private final String developerPayload;

	/**
	 * Built straight from a SKU and payload, unlike the sample's Purchase, which parses the
	 * store's JSON.
	 */
	public Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
