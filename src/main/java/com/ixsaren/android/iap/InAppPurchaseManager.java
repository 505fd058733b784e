package com.ixsaren.android.iap;

import android.app.Activity;
import android.util.Log;

import com.ixsaren.android.iap.util.IabHelper;
import com.ixsaren.android.iap.util.IabResult;
import com.ixsaren.android.iap.util.Inventory;
import com.ixsaren.android.iap.util.Purchase;
import com.ixsaren.android.iap.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchaseManager {

	// Debugging
	static final String TAG = "InAppPurchaseManager";

	public boolean g_debugOutput;

	// I Need to Know My Activity - Set in Constructor
	public Activity g_Activity = null;
        
    // List of Products that are to be consumed
    public static List<String> g_ConsumeProductIds = null;
    
    // List of Products that are NOT to be consumed
    public static List<String> g_NonConsumeProductIds = null;
    
    // List of ALL Products
    public static List<String> g_AllProductIds = null;

	// The helper object
	public IabHelper mHelper;

	static final int RC_REQUEST = 10001; // arbitrary code for the purchase
	// dialog

	// Listener that's called when we finish initating the Store setup
	IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			Debug("Setup finished.");

			if (!result.isSuccess()) {
				// Oh noes, there was a problem.
				Debug("Problem setting up in-app billing: " + result);
				return;
			}

			// IAB is fully set up. Now, let's get an inventory of stuff we own.
			Debug("Setup successful. Querying inventory.");
			mHelper.queryInventoryAsync(true, g_AllProductIds, mGotInventoryListener);
		}
	};

	// Listener that's called when we finish querying the items and subscriptions we
	// own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Debug("Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
			    Debug("Failed to query inventory: " + result);
			    return;
			}

			Debug("Query inventory was successful.");
			
			String productXML = "<products>";
			
			for( String sku : g_AllProductIds ) {
			    SkuDetails skuDetails = inventory.getSkuDetails(sku);
			    if (skuDetails != null)
			    {			    					    
				    Debug(String.format("Item Found: sku: %s, title: %s, description: %s, price: %s", skuDetails.getSku(), skuDetails.getTitle(), skuDetails.getDescription(), skuDetails.getPrice()));
				    String productInfoRaw = convertProductToXML(skuDetails);

				    productXML += productInfoRaw;
			    }
			    else
			    {
				    Debug("Details are null for " + sku);
			    }
			}
			
			productXML += "</products>";

			// Now we send the returned info to Unity for processing
			UnityPlayer.UnitySendMessage("InAppPurchaseManager", "cbProductRequestResponse", productXML);
			
			// Check if any product that needs to be consumed has not been consumed, if not - process it
			for( String sku : g_ConsumeProductIds ) {
			    if (inventory.hasPurchase(sku)) {
			        Debug(String.format("Load Store found product (%s) not consumed yet, attempting to consume", sku));
		            mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
			    }
			}
			
			// Inform Unity that we are finished
			UnityPlayer.UnitySendMessage("InAppPurchaseManager", "cbProductRequestResponseComplete", "");
		
			Debug("Initial inventory query finished; enabling main UI.");
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Debug("Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				Debug("Consumption successful. Provisioning.");
			
				// Successfully Consumed an item, now we send the SKU to Unity so it can update the local store status
				UnityPlayer.UnitySendMessage("InAppPurchaseManager", "cbAndroidProductConsumeSuccess", purchase.getSku());
				
			} else {
				UnityPlayer.UnitySendMessage("InAppPurchaseManager", "cbAndroidProductConsumeFailure", purchase.getSku());
			}
		}
	};

	// Handle Restore Setup completion
	IabHelper.OnIabSetupFinishedListener mRestoreSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener()
	{
		public void onIabSetupFinished(IabResult result)
		{
			Debug("mRestoreSetupFinishedListener:onIabSetupFinished START.");
			
		    if (!result.isSuccess())
		    {
		        // there was some error, so log it
		        Debug("mRestoreSetupFinishedListener:onIabSetupFinished Unable to init mHelper for RESTORE: " + result);
		        
		        return;
		    }

		    // Now we can query the inventory, we EXCLUDE getting details since only the owned sku's are needed
		    mHelper.queryInventoryAsync(false, null, mRestoreInventoryListener);
		}
	};

	// Handle Restore Inventory 
	IabHelper.QueryInventoryFinishedListener mRestoreInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Debug("mRestoreInventoryListener:onQueryInventoryFinished START");
			for( String sku : inventory.getAllOwnedSkus("inapp") ) {
				Debug("mRestoreInventoryListener:onQueryInventoryFinished received sku:" + sku);
				UnityPlayer.UnitySendMessage("InAppPurchaseManager", "cbProductPurchaseSuccess", sku);
			}

			Debug("mRestoreInventoryListener:onQueryInventoryFinished END");
		}
	};

	/*************************************************************************************************************************************
	 * 
	 * Function:	Constructor
	 * 
	 * Purpose:		Store the Unity activity and create the product lists
	 * 
	 * 
	 * Arguments:		contextActivity - activity from unity
	 * 
	 *************************************************************************************************************************************/
	public InAppPurchaseManager(Activity contextActivity)
	{
		// Debug
		Debug("Constructed...");
		
		// Save the Activity
		g_Activity = contextActivity;
        
		// Create the lists of Product ID's
        g_ConsumeProductIds = new ArrayList<String>();
        g_NonConsumeProductIds = new ArrayList<String>();
        g_AllProductIds = new ArrayList<String>();
	}

	// Public Helper Functions for Unity
	/*************************************************************************************************************************************
	 * 
	 * Function:	LoadStore
	 * 
	 * Purpose:		Called from Unity to set up the store and query the product list
	 * 
	 * 
	 * Arguments:		cActivity - unity contect activity
	 * 					pubKey - public key for store products
	 * 					consumeProductTokens - product ID's that are consumed after purchase
	 * 					nonConsumeProductTokens - product ID's that are not consumed
	 *					bDebug - If we want to enable debugging or not
	 * 
	 *************************************************************************************************************************************/
	public void LoadStore(Activity cActivity, String pubKey, List<String> consumeProductTokens, List<String> nonConsumeProductTokens, boolean bDebug)
	{
		// Setup Required Globals to Pass Into Function
		String base64EncodedPublicKey = pubKey;

		// Set the debugging mode based on input from Unity		
		g_debugOutput = bDebug;
		
		// Send a Loading string to update Unity
		Debug("Loading Store...");
		
		// Save the list of Product ID's
        g_ConsumeProductIds.clear();
        g_ConsumeProductIds.addAll(consumeProductTokens);
        
        g_NonConsumeProductIds.clear();
        g_NonConsumeProductIds.addAll(nonConsumeProductTokens);
        
        g_AllProductIds.clear();
        g_AllProductIds.addAll(consumeProductTokens);
        g_AllProductIds.addAll(nonConsumeProductTokens);
	
        Debug(String.format("Total Products Requested = %d, Consume(%d), Non-Consume(%d)", g_AllProductIds.size(), g_ConsumeProductIds.size(), g_NonConsumeProductIds.size()));
		
		// Create the Store helper
		Debug("Creating IAB helper.");
		mHelper = new IabHelper(g_Activity, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);
		
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Debug("Starting setup.");
		mHelper.startSetup(mSetupFinishedListener);
	}
	
	/*************************************************************************************************************************************
	 * 
	 * Function:	RestorePurchases
	 * 
	 * Purpose:		Called from Unity to report already owned products
	 * 
	 * 
	 * Arguments:		cActivity - unity contect activity
	 * 					pubKey - public key for store products
	 *					bDebug - If we want to enable debugging or not
	 * 
	 * 
	 *************************************************************************************************************************************/
	public void RestorePurchases(Activity cActivity, String pubKey, boolean bDebug)
	{
		// Setup Required Globals to Pass Into Function
		String base64EncodedPublicKey = pubKey;
		g_debugOutput = bDebug;
		
		Debug("InAppPurchaseManager::RestorePurchases START");
	
		// Create the Helper for Restore
		mHelper = new IabHelper(g_Activity, base64EncodedPublicKey);
		
		// Enable Debug Logging Based on bDebug
		mHelper.enableDebugLogging(bDebug);
	
		// Start Restore Setup, this will query for existing purchases, then call the restore inventory listener above
		mHelper.startSetup(mRestoreSetupFinishedListener);		
	}
	
	public String convertProductToXML(SkuDetails skuProduct)
	{
		if (skuProduct == null) {
			return "";
		}
		
		String xmlStatement = String.format("<product><title>%s</title><description>%s</description><price>%s</price><id>%s</id></product>", skuProduct.getTitle(), skuProduct.getDescription(), skuProduct.getPrice(), skuProduct.getSku());
		
		return xmlStatement;
	}

	// Send some simple debug messages
	void Debug(String DebugOuput)
	{
		if (g_debugOutput)
			Log.d(TAG, DebugOuput);
	}
}
