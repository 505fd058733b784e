package com.ixsaren.android.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixsaren.android.iap.util.IabHelper;
import com.ixsaren.android.iap.util.IabResult;
import com.ixsaren.android.iap.util.Inventory;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class RestoreActivity extends Activity {
	
	// Debugging
	static final String TAG = "RestoreActivity";

	public boolean g_debugOutput;

	// Must hang onto the activity
	public Activity g_activity = null;

	// Must hang onto the product we are processing
	public String g_productId = ""; 

	// The helper object
	public IabHelper mHelper;
	
	List<String>  mSKUDetails;
	
	// Listener that's called when we finish initating the Store setup
	IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			Debug("RestoreActivity: Setup finished.");

			if (!result.isSuccess()) {
				// Oh noes, there was a problem.
				Debug("RestoreActivity:Problem setting up, quitting: " + result);
				finish();
				return;
			} else {
				
				Debug("RestoreActivity:Setup successful, beginning restore");
			
				GetInventory();
			
			}
		}
	};
	
	// Some products possibly owned and not resolved - link those to Unity
	IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener()
	{
	    public void onQueryInventoryFinished(IabResult result, Inventory inv)
	    {
	        Debug("RestoreActivity:onQueryInventoryFinished START");
	        
	        for( String sku : inv.getAllOwnedSkus("inapp") ) {
				Debug("RestoreActivity:onQueryInventoryFinished received sku:" + sku);
				UnityPlayer.UnitySendMessage("InAppPurchaseManager", "cbProductPurchaseSuccess", sku);
			}
	        
	        Debug("RestoreActivity:onQueryInventoryFinished END");
	    }
	};
	
	/*************************************************************************************************************************************
	 * 
	 * Function:	onCreate
	 * 
	 * Purpose:		Activity Override, reads the restore request from the intent extras
	 * 
	 *************************************************************************************************************************************/	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	Debug("RestoreActivity: onCreate START");
    	
		// Call the original version of Create
		super.onCreate(savedInstanceState);
		
		// Get the Intent which contains the restore request
		Intent cIntent = getIntent();
		Bundle curBundle = cIntent.getExtras();
		
		if (curBundle != null) {
			
			String base64EncodedPublicKey = curBundle.getString("googlePlayPublicKey");
			g_debugOutput = curBundle.getBoolean("debugOutput");
			
			InitHelper(base64EncodedPublicKey);
				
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
		
		Debug("RestoreActivity: Destroying helper.");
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
		Debug("RestoreActivity: onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling a purchase response
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Debug("RestoreActivityonActivityResult handled by IABUtil.");
		}
    }
	
	// Create Helper if restore is required
	public void InitHelper(String p_pubKey)
	{
		Debug("RestoreActivity::InitHelper START");
		
		mHelper = new IabHelper(this, p_pubKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(g_debugOutput);
		
		Debug("RestoreActivity::InitHelper calling mHelper.startSetup");
		mHelper.startSetup(mSetupFinishedListener);
	}
	
	/*************************************************************************************************************************************
	 * 
	 * Function:	GetInventory
	 * 
	 * Purpose:		Get list of items the user has already purchased from this application, SEND THEM TO UNITY TO BE PROCESSED
	 * 
	 * 
	 * Arguments:		None
	 * 
	 * Returns:			Send the list of purchased items - if any - to Unity for processing.
	 * 
	 *************************************************************************************************************************************/
	public void GetInventory()
	{
		Debug("RestoreActivity:GetPurchases START"); 
		
		// Check the store is initialized
		if (mHelper == null) {
			Debug("RestoreActivityGetPurchases: IABHelper is null, will quit"); 
			finish();
		} else {
			// Skip the SKU details, only the owned SKUs are needed
			mHelper.queryInventoryAsync(false, null, mQueryInventoryFinishedListener);
	    	
	    	Debug("RestoreActivity:GetPurchases COMPLETE");
	    	
			finish();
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
