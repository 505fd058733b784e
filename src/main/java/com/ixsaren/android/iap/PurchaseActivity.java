package com.ixsaren.android.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixsaren.android.iap.util.IabHelper;
import com.ixsaren.android.iap.util.IabResult;
import com.ixsaren.android.iap.util.Purchase;
import com.unity3d.player.UnityPlayer;

public class PurchaseActivity extends Activity 
{

	// Debugging
	static final String TAG = "PurchaseActivity";

	public boolean g_debugOutput;

	// Must hang onto the activity
	public Activity g_activity = null;
	
	// Must hang onto the product we are processing
	public String g_productId = ""; 
	
	// Is this product consumable?
	public boolean g_isConsumable = false;

	// The helper object
	public IabHelper mHelper;

	static final int RC_REQUEST = 10001; // arbitrary code for the purchase
	// dialog

	// Listener that's called when we finish initating the Store setup
	IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			Debug("PurchaseActivity: Setup finished.");

			if (!result.isSuccess()) {
				// Oh noes, there was a problem.
				Debug("Problem setting up in-app billing: " + result);
				finish();
				return;
			} else {
				
				Debug("Setup successful, purchasing product");
			
				// Now that we are set up, we can make a purchase
				PurchaseProduct(g_activity, g_productId);
			
			}
		}
	};


	/*************************************************************************************************************************************
	 * 
	 * Function:	onCreate
	 * 
	 * Purpose:		Activity Override, reads the purchase request from the intent extras
	 * 
	 *************************************************************************************************************************************/	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	Debug("PurchaseActivity: Entering onCreate...");
    	
		// Call the original version of Create
		super.onCreate(savedInstanceState);
		
		// Get the Intent which contains the purchase request
		Intent cIntent = getIntent();
		Bundle curBundle = cIntent.getExtras();
		
		if (curBundle != null) {
			
			String base64EncodedPublicKey = curBundle.getString("googlePlayPublicKey");
			String productID = curBundle.getString("productId");
			g_debugOutput = curBundle.getBoolean("debugOutput");
			g_isConsumable = curBundle.getBoolean("isConsumable");
			
		
			// Initialize Product
			if (productID != null) {
				g_activity = this;
				g_productId = productID;
				
				Debug(String.format("Starting purchase: %s (consume:%s)", g_productId, g_isConsumable ? "yes" : "no"));
				
				InitiatePurchase(base64EncodedPublicKey);
			} 
		}
    }
    
    /*************************************************************************************************************************************
	 * 
	 * Function:	onDestroy()
	 * 
	 * Purpose:		Activity Override, disposes the helper
	 * 
	 *************************************************************************************************************************************/	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Debug("PurchaseActivity: Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}
	
	/*************************************************************************************************************************************
	 * 
	 * Function:	Override - onActivityResult
	 * 
	 * Purpose:		Google Play Store Purchase Closeout Event
	 * 
	 * 
	 * Arguments:	requestCode - request code of the finished activity
	 * 				resultCode - result code of the finished activity
	 * 				data - result data
	 * 
	 * Returns:		NONE
	 * 
	 *************************************************************************************************************************************/	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {        
		Debug("PurchaseActivity: onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling a purchase response
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Debug("onActivityResult handled by IABUtil.");
		}
    }
    
    // Listener that's called when a product purchase is completed
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Debug("Purchase finished: " + result + ", purchase: " + purchase);

			// Is it a failure?
			if (result.isFailure()) {
				Debug("Purchase failed (" + g_productId + ")");
				
				// Purchase failed, let's send details to Unity
				String purchaseFailXml = convertFailureToXML(g_productId, result.getMessage());
				UnityPlayer.UnitySendMessage("InAppPurchaseManager", "cbProductPurchaseFailure", purchaseFailXml);
				
				// And get out of here
				finish();
				return;
			}

			// If we were successful
			Debug("Purchase successful.");
			
			// Then we want to consume what we have purchased, if this was a consumable product
			if (g_isConsumable) {
				Debug("PurchaseActivity: Consuming Purchase...");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} else {
				// If not a consumable, well then the purchase is complete so notify Unity and exit the activity
				Debug("PurchaseActivity: Consumption not required, finishing purchase...");
				UnityPlayer.UnitySendMessage("InAppPurchaseManager", "cbProductPurchaseSuccess", purchase.getSku());
				finish();
			}
		}
	};
	
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Debug("Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				Debug("Consumption successful. Provisioning.");
								
				// Successfully Consumed an item, now we send the SKU to Unity so it can update the local store status
				UnityPlayer.UnitySendMessage("InAppPurchaseManager", "cbProductPurchaseSuccess", purchase.getSku());
				
			} else {
				String purchaseFailXml = convertFailureToXML(g_productId, result.getMessage());
				UnityPlayer.UnitySendMessage("InAppPurchaseManager", "cbProductPurchaseFailure", purchaseFailXml);
			}
			
			// Now that we've processed the consumption request, we can quit this activity
			finish();	
		}
	};
    
	/*************************************************************************************************************************************
	 * 
	 * Function:	InitiatePurchase
	 * 
	 * Purpose:		Create the store helper and start its setup; the purchase is launched once setup completes
	 * 
	 * 
	 * Arguments:	pubKey - public key for store products
	 * 
	 *************************************************************************************************************************************/
	public void InitiatePurchase(String pubKey)
	{
		// Setup Required Globals to Pass Into Function
		String base64EncodedPublicKey = pubKey;

		// Send a Loading string to update Unity
		Debug("Initiating Purchase...");
		
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);
		
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Debug("Starting setup.");
		mHelper.startSetup(mSetupFinishedListener);
	}
    
	public void PurchaseProduct(Activity hostActivity, String productID)
	{
		Debug("PurchaseProduct: Enteirng, productId = " + productID);
		
		// Get out if the host activity is null
		if (hostActivity == null) {
			Debug("PurchaseProduct: Activity is null, exiting early...");
			finish();
		} else {
			// Ok, we have a host activity registerted, lets launch the purchase flow, the finish listener will take care of this getting handled
			mHelper.launchPurchaseFlow(hostActivity, productID, RC_REQUEST, mPurchaseFinishedListener);
		}
	}

	
	/*
	 * Format: <purchasefailure><productid>%s</productid><errormsg>%s</errormsg></purchasefailure>
	 */
	public String convertFailureToXML(String productID, String errorMessage)
	{
		if (productID == null || errorMessage == null) {
			return "";
		}
		
		String productInfoRaw = String.format("<purchasefailure><productid>%s</productid><errormsg>%s</errormsg></purchasefailure>", productID, errorMessage);
		
		return productInfoRaw;
	}
	
	// Send some simple debug messages
	void Debug(String DebugOuput)
	{
		if (g_debugOutput)
			Log.d(TAG, DebugOuput);
	}
}
