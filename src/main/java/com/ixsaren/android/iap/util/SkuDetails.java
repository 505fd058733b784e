/*
 * Parses one entry of the service's details list into id, title, description and price; IabHelper
 * stores each in Inventory under its id.
 */
package com.ixsaren.android.iap.util;

import org.json.JSONException;
import org.json.JSONObject;

// A product as the billing service lists it
public class SkuDetails {
	String mSku;
	String mTitle;
	String mDescription;
	String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		// Missing fields become "" through optString; only malformed JSON throws.
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
		mPrice = o.optString("price");
	}

	public String getSku() { return mSku; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }
	public String getPrice() { return mPrice; }
}
