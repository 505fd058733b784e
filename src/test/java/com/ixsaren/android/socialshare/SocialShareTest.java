/*
 * Tests SocialShareMain and SocialShareActivity by starting the web view for a platform number and
 * calling the web view client's onPageStarted with chosen URLs. They then check the messages
 * logged under the "Unity" tag, whether the activity finished, and what cookies remain.
 */
package com.ixsaren.android.socialshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocialShareTest {

	Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Starts its activities through `unity`, whose shadow records the intents that startWebView
	 * pops.
	 */
	SocialShareMain main = new SocialShareMain(unity);
	SocialShareActivity activity;
	WebView webView;

	// Does Unity's part: starts the web view, then opens the activity that this starts
	void startWebView(int platform, String url) {
		main.StartWebView(platform, url);
		// Pops the intent StartWebView started and builds the activity from it, so its extras
		// reach onCreate.
		activity = Robolectric.buildActivity(SocialShareActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
		webView = (WebView) activity.findViewById(activity.getResources().getIdentifier("webView", "id", activity.getPackageName()));
	}

	void pageStarts(String url) {
		// Calls the client directly as if the page started loading; nothing is actually fetched.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
	}

	List<String> authCallbacks() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			// Drops the "Main Camera." debug lines, which the first test shows are logged under
			// the same tag.
			if (!item.msg.startsWith("Main Camera.")) messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void webViewLogsInAndSendsTheAccessToken() {
		startWebView(6, "https://example.com/oauth/authorize");
		TextView textView = (TextView) activity.findViewById(activity.getResources().getIdentifier("textView1", "id", activity.getPackageName()));
		assertEquals("Facebook", textView.getText().toString());
		assertEquals("https://example.com/oauth/authorize", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());

		// The fragment after '#' is expected unchanged in the platform's AuthCallback, and the
		// activity finishes.
		pageStarts("https://example.com/callback#access_token=abc&expires_in=3600");
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
		assertEquals(Arrays.asList("Main Camera.Message(SocialShareActivity constructor)",
				"Main Camera.Message(SocialShareActivity StartWebView platform:6 url:https://example.com/oauth/authorize)",
				"Facebook.AuthCallback(access_token=abc&expires_in=3600)"), messages);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void oauthVerifierCountsOnlyForTwitterAndLinkedin() {
		startWebView(6, "https://example.com/oauth/authorize");
		// For platform 6, an oauth_verifier in the query sends nothing and leaves the activity
		// open.
		pageStarts("https://example.com/callback?oauth_token=t1&oauth_verifier=v1");
		assertEquals(Arrays.<String>asList(), authCallbacks());
		assertFalse(activity.isFinishing());

		startWebView(8, "https://example.com/oauth/authorize");
		// For platform 8 the callback carries the query from oauth_token on, so "x=1&" is dropped.
		pageStarts("https://example.com/callback?x=1&oauth_token=t1&oauth_verifier=v1");
		assertEquals(Arrays.asList("Linkedin.AuthCallback(oauth_token=t1&oauth_verifier=v1)"), authCallbacks());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageWithoutATokenSendsNothing() {
		startWebView(7, "https://example.com/oauth/authorize");
		// An oauth_token with no oauth_verifier sends nothing for platform 7.
		pageStarts("https://example.com/login?oauth_token=t1");
		assertEquals(Arrays.<String>asList(), authCallbacks());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void logoutRemovesEveryCookie() {
		CookieManager.getInstance().setCookie("https://example.com", "session=1");
		CookieManager.getInstance().setCookie("https://example.org", "session=2");
		// Cookies on two unrelated hosts are both expected to be gone, not only those of the
		// platform.
		main.Logout(6);
		assertNull(CookieManager.getInstance().getCookie("https://example.com"));
		assertNull(CookieManager.getInstance().getCookie("https://example.org"));
	}
}
