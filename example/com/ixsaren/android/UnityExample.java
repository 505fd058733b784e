/*
 * Drives the library's Unity-facing calls from a Robolectric test runner and prints what comes
 * back. It installs two store packages and registers BillingServiceStandIn as the billing service.
 * It then runs, in order: store detection, a web-view login and logout, LoadStore and
 * RestorePurchases, one purchase, and a RestoreActivity. Every later step goes through the same
 * `unity` activity, whose shadow records each activity started so the next step can build it.
 * Asynchronous billing work is let through by settle(), and `printed` makes sure each Unity
 * message is printed once.
 */
package com.ixsaren.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.android.vending.billing.BillingServiceStandIn;
import com.ixsaren.android.iap.InAppPurchaseManager;
import com.ixsaren.android.iap.PurchaseActivity;
import com.ixsaren.android.iap.RestoreActivity;
import com.ixsaren.android.socialshare.SocialShareActivity;
import com.ixsaren.android.socialshare.SocialShareMain;
import com.ixsaren.android.storedetect.AndroidStoreDetect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.List;

/**
 * The start: does Unity's part on an Android that Robolectric hosts, and prints each answer and each
 * message that Unity receives. Run by the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	/**
	 * Host activity for every call; its shadow queues the intents the library starts, which
	 * getNextStartedActivity pops one at a time.
	 */
	Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * How many "Unity" log items are already printed; ShadowLog keeps every item, so printing
	 * resumes from this index.
	 */
	int printed = 0;

	@Test
	public void run() throws Exception {
		// The stores as a device has them installed, the Play Store's billing service among them
		install("com.android.vending", "Google Play Store");
		// With both packages installed, both detection calls below are expected to print true.
		install("com.amazon.venezia", "Amazon Appstore");
		BillingServiceStandIn store = new BillingServiceStandIn(unity);
		store.addProduct("gems", "Gems", "A bag of gems", "$0.99");
		store.addProduct("noads", "No Ads", "Removes the ads", "$2.99");
		// Without this registration no service connects;
		// InAppPurchaseTest.loadStoreWithoutBillingServiceSendsNothing expects LoadStore to send
		// Unity nothing in that case.
		shadowOf(unity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), store);

		System.out.println("isGooglePlayInstalled: " + AndroidStoreDetect.isGooglePlayInstalled(unity));
		System.out.println("isAmazonAppstoreInstalled: " + AndroidStoreDetect.isAmazonAppstoreInstalled(unity));

		SocialShareMain social = new SocialShareMain(unity);
		// Platform 6 with an OAuth URL; the activity this starts is popped and built on the next
		// line.
		social.StartWebView(6, "https://www.facebook.com/dialog/oauth?client_id=1234&response_type=token");
		// Building from the popped intent runs the activity's lifecycle with StartWebView's
		// extras, up to showing the page.
		Activity login = Robolectric.buildActivity(SocialShareActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
		WebView webView = (WebView) login.findViewById(login.getResources().getIdentifier("webView", "id", login.getPackageName()));
		// A cookie is set so the print after Logout shows its effect; SocialShareTest expects
		// Logout to leave no cookie on any host.
		CookieManager.getInstance().setCookie("https://www.facebook.com", "c_user=1234");
		// Calls the web view client directly, as if the page redirected; SocialShareTest expects
		// the fragment after '#' to reach Unity and the activity to finish.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://www.facebook.com/connect/login_success.html#access_token=EXAMPLE&expires_in=3600", null);
		printUnityMessages();
		social.Logout(6);
		System.out.println("cookies after Logout: " + CookieManager.getInstance().getCookie("https://www.facebook.com"));

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		// NO_WRAP base64 of the key's X.509 encoding, the form IabHelper.verifiedPurchase decodes;
		// nothing here signs purchases, so no purchase is accepted below.
		String publicKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
		InAppPurchaseManager manager = new InAppPurchaseManager(unity);
		// Same arguments as InAppPurchaseTest's LoadStore test, which expects owned "gems" to be
		// consumed, "noads" kept, and no product entry for "unknown".
		manager.LoadStore(unity, publicKey, Arrays.asList("gems"), Arrays.asList("noads", "unknown"), false);
		// Billing queries run on worker threads and report through the main looper, so each async
		// call is followed by settle().
		settle();
		manager.RestorePurchases(unity, publicKey, false);
		settle();

		unity.startActivity(new Intent(unity, PurchaseActivity.class).putExtra("googlePlayPublicKey", publicKey)
				.putExtra("productId", "gems").putExtra("debugOutput", false).putExtra("isConsumable", true));
		// Building the activity starts the purchase flow, which IabHelper.launchPurchaseFlow opens
		// with startIntentSenderForResult; the shadow records that request.
		Activity purchase = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
		// The purchase screen answers, and the system hands its answer back to the activity
		ShadowActivity.IntentSenderRequest screen = shadowOf(purchase).getLastIntentSenderRequest();
		Intent answer = shadowOf(((RoboIntentSender) screen.intentSender).getPendingIntent()).getSavedIntent();
		// The request code must be the one recorded by the launch, or
		// IabHelper.handleActivityResult ignores the answer.
		shadowOf(purchase).callOnActivityResult(screen.requestCode, Activity.RESULT_OK, answer);

		unity.startActivity(new Intent(unity, RestoreActivity.class).putExtra("googlePlayPublicKey", publicKey));
		Robolectric.buildActivity(RestoreActivity.class, shadowOf(unity).getNextStartedActivity()).setup();
		settle();
	}

	/**
	 * The label is set as well as the package name, since AndroidStoreDetectTest expects the Play
	 * package labelled "Market" not to be detected.
	 */
	void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(unity.getPackageManager()).installPackage(info);
	}

	// Lets the billing worker threads end and the main looper run what they hand back
	void settle() throws InterruptedException {
		// A fixed wait of 20 rounds of 25 ms, about half a second of sleeping, rather than waiting
		// for a given message.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(25);
			// Runs what is posted to the main looper, such as IabHelper.endAsync's listener calls.
			shadowOf(Looper.getMainLooper()).idle();
		}
		printUnityMessages();
	}

	void printUnityMessages() {
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
		// Starts at `printed`, so a message already printed by an earlier call is skipped.
		for (; printed < messages.size(); printed++) {
			System.out.println("Unity receives " + messages.get(printed).msg);
		}
	}
}
