/*
 * Stores what IabHelper's queries find: product details and verified purchases, each keyed by
 * product id, so each id has at most one entry.
 */
package com.ixsaren.android.iap.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The products and the owned purchases that a query of the billing service found
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }

	/**
	 * Keeps only purchases of the given type; the order follows the HashMap and is not fixed.
	 */
	public List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<String>();
		for (Purchase p : mPurchaseMap.values()) {
			if (p.mItemType.equals(itemType)) result.add(p.getSku());
		}
		return result;
	}
}
