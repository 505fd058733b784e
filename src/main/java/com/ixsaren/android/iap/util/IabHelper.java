/*
 * Connects to the billing service and turns its Bundle answers into IabResult, Purchase,
 * SkuDetails and Inventory objects. startSetup must connect first, because every other call uses
 * `mService`. Queries and consumption go through startAsync and endAsync, which count running
 * operations so that dispose() can wait for them. A purchase is split across launchPurchaseFlow,
 * which records the request code and listener, and handleActivityResult, which matches and clears
 * them. All purchase data goes through verifiedPurchase, whether from the purchase screen or from
 * each page of owned items.
 */
package com.ixsaren.android.iap.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3) for in-app products. Queries and consumption
 * run on a worker thread and call their listener on the main thread; purchase data counts only when its
 * signature verifies against the public key given to the constructor.
 */
public class IabHelper {

	// Response codes of the billing service
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// IabHelper's own error codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Negative, so they never equal a service code; IabResult.isSuccess counts any code but 0 as
	 * failure, e.g. "Signature verification failed. (response: -1003)".
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	/**
	 * The only item type sent to the service and stored in every Purchase;
	 * Inventory.getAllOwnedSkus filters on it.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";

	Context mContext;
	/**
	 * Base64 of an X.509-encoded RSA public key; verifiedPurchase decodes it again on every check.
	 */
	String mSignatureBase64;
	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";

	/**
	 * Set in onServiceConnected and cleared on disconnect or dispose(); the purchase, consume and
	 * query calls rely on setup having connected.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so async listeners run on the main thread whichever worker
	 * finished.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	// Operations still running, and whether dispose() waits for them
	int mAsyncOperations = 0;
	/**
	 * Set when dispose() has to wait; each endAsync checks it after its callback.
	 */
	boolean mDisposeAfterAsync = false;

	/**
	 * Request code of the purchase in progress; handleActivityResult answers only this one.
	 */
	int mRequestCode;
	/**
	 * Only one purchase listener is held, so a second launch replaces the first; it is cleared
	 * once used or on dispose().
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// Binding through the application context ties it to no activity: InAppPurchaseTest sees
		// the connection outlive RestoreActivity's destroy until the query ends.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	// Binds the billing service; the listener hears whether it supports in-app products
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Stays 3 when asInterface returns null, so setup then reports failure.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// IabResult appends the code, e.g. "Setup successful. (response: 0)".
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Error checking for billing v3 support."));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricts the implicit bind intent to that one package.
		serviceIntent.setPackage("com.android.vending");
		// When binding is refused the listener is called at once, from within startSetup;
		// otherwise it is called later from onServiceConnected.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	// Unbinds the billing service, once the operations still running are done
	public void dispose() {
		// Example: with two queries running, dispose() only sets the flag; the first endAsync
		// calls it again with one still counted, and the second unbinds.
		if (mAsyncOperations > 0) {
			mDisposeAfterAsync = true;
			return;
		}
		logDebug("Disposing.");
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	// Opens the Play Store's purchase screen for sku; its answer comes back through handleActivityResult
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		logDebug("Constructing buy intent for " + sku);
		try {
			// The last argument is an empty developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			// A missing code reads as 0, which counts as OK.
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the screen opens so that handleActivityResult can recognise its
			// answer.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The answer arrives in the activity's onActivityResult, which has to pass it to
			// handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	// Turns the purchase screen's answer into the purchase listener's call; false when it is not that answer
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Also false once the listener has been used, so a repeated answer is left to the caller.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so each purchase is reported once.
		mPurchaseListener = null;

		// An answer without a code counts as OK unless the result code says otherwise.
		int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// Example: RESULT_CANCELED with no code gives 0, turned into 1, reported as "Problem
		// purchasing item. (response: 1)".
		if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		}
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
			return true;
		}

		Purchase purchase = null;
		try {
			// Missing extras make verification fail and return null, which is reported as -1003.
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		} catch (JSONException e) {
			// Reached only when the signature verifies but the data is not a JSON object.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			return true;
		}
		if (purchase == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		return true;
	}

	// Finds the owned purchases and, when asked, the details of them and of moreSkus
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		startAsync(new Runnable() {
			public void run() {
				// The listener gets `inv` even on failure; it may hold purchases from pages read
				// before the error.
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
					// Details are asked for only after the purchases are read, because the id list
					// starts from the owned products.
					if (result.isSuccess() && querySkuDetails) {
						result = querySkuDetails(inv, moreSkus);
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				endAsync(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		startAsync(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The token comes from the purchase JSON's purchaseToken and is empty when the
					// JSON has none.
					int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
					// E.g. "Successful consume of sku gems (response: 0)".
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
				}
				final IabResult finalResult = result;
				endAsync(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		});
	}

	void startAsync(Runnable work) {
		// Counted on the caller's thread before the worker starts, so a dispose() right after this
		// sees the operation as pending.
		mAsyncOperations++;
		new Thread(work).start();
	}

	// Runs the listener's call on the main thread, then the dispose() that waited for it
	void endAsync(final Runnable callback) {
		mHandler.post(new Runnable() {
			public void run() {
				// Decremented before the callback, so a dispose() made inside the callback can
				// unbind at once when nothing else is running.
				mAsyncOperations--;
				callback.run();
				if (mDisposeAfterAsync) {
					dispose();
				}
			}
		});
	}

	IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			// Each call fetches one page; the first page is asked for with a null token.
			Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = ownedItems.getInt("RESPONSE_CODE");
			// Returns early, leaving purchases from earlier pages in `inv`.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are paired by index.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				Purchase purchase = verifiedPurchase(purchaseDataList.get(i), signatureList.get(i));
				if (purchase != null) {
					// Keyed by product id, so a later purchase with the same id replaces the
					// earlier one.
					inv.mPurchaseMap.put(purchase.getSku(), purchase);
				} else {
					logDebug("Purchase signature verification FAILED, not adding item: " + purchaseDataList.get(i));
				}
			}
			// A null or empty token ends the loop after this page.
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	IabResult querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus(ITEM_TYPE_INAPP));
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				// Example: owned [gems] with moreSkus [noads, gems, unknown] asks for [gems,
				// noads, unknown].
				if (!skuList.contains(sku)) skuList.add(sku);
			}
		}
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		int response = skuDetails.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying prices of items).");
		}
		// Only the ids the service returns get details; InAppPurchaseTest expects no product entry
		// for "unknown".
		for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
			SkuDetails d = new SkuDetails(json);
			inv.mSkuMap.put(d.getSku(), d);
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	// The purchase, when signature is the SHA1withRSA signature of purchaseData under the public key; else null
	Purchase verifiedPurchase(String purchaseData, String signature) throws JSONException {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// X509EncodedKeySpec takes the encoding that getEncoded gives for an RSA public key,
			// which is how the tests build the key string.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) return null;
		} catch (Exception e) {
			logDebug("Purchase signature could not be verified: " + e);
			return null;
		}
		// Parsing comes only after verification; a JSONException from it reaches the caller.
		return new Purchase(ITEM_TYPE_INAPP, purchaseData);
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}
}
