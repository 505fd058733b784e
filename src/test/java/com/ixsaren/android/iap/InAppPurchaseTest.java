/*
 * Tests InAppPurchaseManager, PurchaseActivity and RestoreActivity against BillingServiceStandIn
 * registered as the billing service. Each test gets a fresh host activity and store with two
 * products. Data signed with `keys` verifies against `publicKey`, and data signed with `otherKeys`
 * must not. The tests check the messages logged under the "Unity" tag and the purchases the store
 * still holds.
 */
package com.ixsaren.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

	/**
	 * Made only while still null, so RSA key generation is not repeated by setUp for every test.
	 */
	static KeyPair keys, otherKeys;
	Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
	BillingServiceStandIn store = new BillingServiceStandIn(unity);
	String publicKey;

	@Before
	public void setUp() throws Exception {
		if (keys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keys = generator.generateKeyPair();
			// A second pair; its private key signs data that must fail verification against
			// `publicKey`.
			otherKeys = generator.generateKeyPair();
		}
		// The same NO_WRAP X.509 encoding that IabHelper.verifiedPurchase decodes.
		publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		store.addProduct("gems", "Gems", "A bag of gems", "$0.99");
		store.addProduct("noads", "No Ads", "Removes the ads", "$2.99");
	}

	/**
	 * Left out by loadStoreWithoutBillingServiceSendsNothing, so in that test no service connects.
	 */
	void installStore() {
		shadowOf(unity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), store);
	}

	List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
		return messages;
	}

	// Lets the billing worker threads end and the main looper run what they hand back, until a log says text
	void waitFor(String text) throws InterruptedException {
		// Up to 500 rounds of 10 ms; it searches every tag, so with debugOutput true the
		// activities' "END" debug lines can be waited on too.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
				// Any earlier matching log counts too, so a message logged before the call returns
				// at once.
				if (item.msg.equals(text)) return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("never logged: " + text);
	}

	/**
	 * The same steps as the Unity example's purchase, but the activity is built straight from the
	 * intent instead of being started by `unity`.
	 */
	Activity purchase(String sku, boolean consumable) {
		Intent intent = new Intent(unity, PurchaseActivity.class).putExtra("googlePlayPublicKey", publicKey)
				.putExtra("productId", sku).putExtra("debugOutput", true).putExtra("isConsumable", consumable);
		Activity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
		// The purchase screen answers; the system hands its answer back to the activity
		ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
		Intent answer = shadowOf(((RoboIntentSender) screen.intentSender).getPendingIntent()).getSavedIntent();
		// Always RESULT_OK; the answer's extras decide success or failure.
		shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_OK, answer);
		return activity;
	}

	List<String> owned() {
		// Reads the store directly, so it lists every owned id whether or not its signature
		// verifies.
		return store.getPurchases(3, unity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	@Test
	public void loadStoreListsProductsAndConsumesOwnedConsumables() throws Exception {
		installStore();
		store.addPurchase("gems", keys.getPrivate());
		// Both purchases are signed with the matching key, so both pass verification.
		store.addPurchase("noads", keys.getPrivate());
		new InAppPurchaseManager(unity).LoadStore(unity, publicKey, Arrays.asList("gems"), Arrays.asList("noads", "unknown"), true);
		// Waits for the last expected message; the full ordered list is checked next.
		waitFor("InAppPurchaseManager.cbAndroidProductConsumeSuccess(gems)");
		assertEquals(Arrays.asList("InAppPurchaseManager.cbProductRequestResponse(<products>"
				+ "<product><title>Gems</title><description>A bag of gems</description><price>$0.99</price><id>gems</id></product>"
				+ "<product><title>No Ads</title><description>Removes the ads</description><price>$2.99</price><id>noads</id></product></products>)",
				"InAppPurchaseManager.cbProductRequestResponseComplete()",
				"InAppPurchaseManager.cbAndroidProductConsumeSuccess(gems)"), unityMessages());
		// "gems" was consumed and "noads" kept.
		assertEquals(Arrays.asList("noads"), owned());
	}

	@Test
	public void loadStoreWithoutBillingServiceSendsNothing() {
		new InAppPurchaseManager(unity).LoadStore(unity, publicKey, Arrays.asList("gems"), Arrays.asList("noads"), true);
		// With nothing connected, one pass of the main looper is enough to show that nothing
		// arrives.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.<String>asList(), unityMessages());
	}

	@Test
	public void restorePurchasesReportsOwnedProducts() throws Exception {
		installStore();
		store.addPurchase("noads", keys.getPrivate());
		new InAppPurchaseManager(unity).RestorePurchases(unity, publicKey, true);
		waitFor("mRestoreInventoryListener:onQueryInventoryFinished END");
		assertEquals(Arrays.asList("InAppPurchaseManager.cbProductPurchaseSuccess(noads)"), unityMessages());
	}

	@Test
	public void unpaidPurchaseFails() {
		installStore();
		Activity activity = purchase("gems", true);
		assertEquals(Arrays.asList("InAppPurchaseManager.cbProductPurchaseFailure(<purchasefailure><productid>gems</productid>"
				+ "<errormsg>Problem purchasing item. (response: 1)</errormsg></purchasefailure>)"), unityMessages());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void paidConsumableIsConsumedAndNonConsumableKept() throws Exception {
		installStore();
		// Purchases are then answered with data signed by the matching key.
		store.acceptPayments(keys.getPrivate());
		Activity activity = purchase("gems", true);
		waitFor("InAppPurchaseManager.cbProductPurchaseSuccess(gems)");
		assertTrue(activity.isFinishing());
		// The consumable was consumed after its purchase succeeded, so the store holds nothing.
		assertEquals(Arrays.<String>asList(), owned());

		activity = purchase("noads", false);
		// Checked without waitFor, so the non-consumable's success is expected to be logged by the
		// time purchase returns.
		assertEquals(Arrays.asList("InAppPurchaseManager.cbProductPurchaseSuccess(gems)",
				"InAppPurchaseManager.cbProductPurchaseSuccess(noads)"), unityMessages());
		assertTrue(activity.isFinishing());
		assertEquals(Arrays.asList("noads"), owned());
	}

	@Test
	public void purchaseDataThatDoesNotVerifyIsNotTaken() throws Exception {
		installStore();
		store.addPurchase("gems", otherKeys.getPrivate());
		new InAppPurchaseManager(unity).RestorePurchases(unity, publicKey, true);
		waitFor("mRestoreInventoryListener:onQueryInventoryFinished END");
		// The wrongly signed purchase is dropped by the inventory query, so nothing reaches Unity.
		assertEquals(Arrays.<String>asList(), unityMessages());

		store.acceptPayments(otherKeys.getPrivate());
		purchase("noads", false);
		// Now the purchase screen's own answer fails verification and is reported as -1003.
		assertEquals(Arrays.asList("InAppPurchaseManager.cbProductPurchaseFailure(<purchasefailure><productid>noads</productid>"
				+ "<errormsg>Signature verification failed. (response: -1003)</errormsg></purchasefailure>)"), unityMessages());
	}

	@Test
	public void restoreActivityReportsOwnedProductsAfterItFinishes() throws Exception {
		installStore();
		store.addPurchase("gems", keys.getPrivate());
		Intent intent = new Intent(unity, RestoreActivity.class).putExtra("googlePlayPublicKey", publicKey).putExtra("debugOutput", true);
		// Holding the store keeps the query waiting until the activity is gone
		synchronized (store) {
			ActivityController<RestoreActivity> controller = Robolectric.buildActivity(RestoreActivity.class, intent).setup();
			// The activity is expected to finish during setup while its query is still held up.
			assertTrue(controller.get().isFinishing());
			controller.destroy();
			// The binding survives the activity's destroy because IabHelper binds through the
			// application context.
			assertEquals(1, shadowOf(unity.getApplication()).getBoundServiceConnections().size());
		}
		waitFor("RestoreActivity:onQueryInventoryFinished END");
		// After the query's callback, the deferred dispose() has unbound the service.
		assertEquals(0, shadowOf(unity.getApplication()).getBoundServiceConnections().size());
		assertEquals(Arrays.asList("InAppPurchaseManager.cbProductPurchaseSuccess(gems)"), unityMessages());
	}
}
