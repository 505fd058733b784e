/*
 * Stand-in for the Play Store's in-app billing service (version 3), for the start and the tests. It holds the
 * products listed with it and the purchases it owns, and answers unpaid: it owns nothing, and its purchase
 * screen answers "user canceled". Only a test's own call gives it an owned purchase (addPurchase) or lets
 * purchases go through (acceptPayments), with purchase data signed by a key that the test made.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	Context mContext;
	Map<String, String> mProducts = new LinkedHashMap<String, String>();
	// sku -> { purchase data, signature, purchase token }
	Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	PrivateKey mPaymentKey;
	int mOrders = 0;

	public BillingServiceStandIn(Context context) {
		mContext = context;
	}

	public synchronized void addProduct(String sku, String title, String description, String price) throws Exception {
		mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
				.put("title", title).put("description", description).toString());
	}

	public synchronized void addPurchase(String sku, PrivateKey signingKey) throws Exception {
		String token = mContext.getPackageName() + "." + sku + "." + ++mOrders;
		String data = new JSONObject().put("orderId", "order." + mOrders).put("packageName", mContext.getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", "").put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(signingKey);
		signer.update(data.getBytes("UTF-8"));
		mOwned.put(sku, new String[] { data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP), token });
	}

	public synchronized void acceptPayments(PrivateKey signingKey) {
		mPaymentKey = signingKey;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mProducts.containsKey(sku)) details.add(mProducts.get(sku));
		}
		Bundle answer = answer(OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] purchase : mOwned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle answer = answer(OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwned.keySet()));
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	// The buy intent opens the purchase screen; the answer that screen gives rides in its extras
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mProducts.containsKey(sku)) return answer(ITEM_UNAVAILABLE);
		if (mOwned.containsKey(sku)) return answer(ITEM_ALREADY_OWNED);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", USER_CANCELED);
		if (mPaymentKey != null) {
			try {
				addPurchase(sku, mPaymentKey);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			screen.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", mOwned.get(sku)[0])
					.putExtra("INAPP_DATA_SIGNATURE", mOwned.get(sku)[1]);
		}
		Bundle answer = answer(OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> purchase : mOwned.entrySet()) {
			if (purchase.getValue()[2].equals(purchaseToken)) {
				mOwned.remove(purchase.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	Bundle answer(int responseCode) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}
}
