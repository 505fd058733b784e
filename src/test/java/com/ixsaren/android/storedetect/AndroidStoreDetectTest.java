/*
 * Tests store detection against Robolectric's package manager, into which install() adds a package
 * with a display label. Each test starts from a fresh activity with neither store package
 * installed.
 */
package com.ixsaren.android.storedetect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidStoreDetectTest {

	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// The label is set because detection depends on it, as the "Market" test shows.
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	@Test
	public void googlePlayIsDetectedWhenInstalled() {
		// Nothing is installed at first, so detection must be false before install().
		assertFalse(AndroidStoreDetect.isGooglePlayInstalled(activity));
		install("com.android.vending", "Google Play Store");
		assertTrue(AndroidStoreDetect.isGooglePlayInstalled(activity));
	}

	@Test
	public void googlePlayLabelledMarketIsNotDetected() {
		install("com.android.vending", "Market");
		// The right package under another label is not detected, so detection checks the label as
		// well as the package name.
		assertFalse(AndroidStoreDetect.isGooglePlayInstalled(activity));
	}

	@Test
	public void amazonAppstoreIsDetectedWhenInstalled() {
		assertFalse(AndroidStoreDetect.isAmazonAppstoreInstalled(activity));
		install("com.amazon.venezia", "Amazon Appstore");
		assertTrue(AndroidStoreDetect.isAmazonAppstoreInstalled(activity));
	}
}
