/*
 * Stand-in for Google Play's in-app billing (see IabHelper): the purchases that the user owns.
 */
package com.dalvolin.inappbilling;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> owned) {
		purchases = new HashMap<String, Purchase>(owned);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
