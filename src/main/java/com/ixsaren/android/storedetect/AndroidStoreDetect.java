/*
 * Reports whether the Google Play or Amazon Appstore client is installed by looking up each
 * store's package through the PackageManager of a given Activity. Both checks are static and need
 * no instance; an instance only holds the Activity and a debug flag.
 */
package com.ixsaren.android.storedetect;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class AndroidStoreDetect
{

	static final String TAG = "AndroidStoreDetect";
	public boolean g_debugOutput;

	public Activity g_Activity;

	public AndroidStoreDetect(Activity context)
	{
		// g_debugOutput is still false when the constructor runs, so this message is never logged.
		Debug("Constructed...");

		g_Activity = context;
	}

	public static boolean isGooglePlayInstalled(Activity activity)
	{
		PackageManager pm = activity.getPackageManager();
		boolean app_installed = false;
		try
		{
			PackageInfo info = pm.getPackageInfo("com.android.vending",PackageManager.GET_ACTIVITIES);
			String label = (String) info.applicationInfo.loadLabel(pm);
			// A package that is found but labelled exactly "Market" counts as not installed; a
			// missing package goes to the catch and also gives false.
			app_installed = (label != null && !label.equals("Market"));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			app_installed = false;
		}
		return app_installed;
	}
	
	
	public static boolean isAmazonAppstoreInstalled(Activity activity)
	{
		PackageManager pm = activity.getPackageManager();
		boolean app_installed = false;
		try
		{
			PackageInfo info = pm.getPackageInfo("com.amazon.venezia",PackageManager.GET_ACTIVITIES);
			String label = (String) info.applicationInfo.loadLabel(pm);
			app_installed = (label != null);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			app_installed = false;
		}
		return app_installed;
	}
	

	void Debug(String string)
	{
		if (g_debugOutput)
			Log.d(TAG, string);
	}

}
