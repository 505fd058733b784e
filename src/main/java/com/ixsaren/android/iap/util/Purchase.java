/*
 * Holds a verified purchase's type, its product id, its token for consumption, and the raw JSON
 * that toString shows; IabHelper builds one only after the signature checks out.
 */
package com.ixsaren.android.iap.util;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase whose data the billing service signed
public class Purchase {
	String mItemType;
	String mOriginalJson;
	String mSku;
	String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		// optString gives "" when a key is missing; only text that is not a JSON object throws.
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() { return mSku; }
	public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
