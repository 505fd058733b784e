/*
 * Shows a WebView that loads an OAuth login URL from the launching Intent, with a title for the
 * chosen platform. The nested WebViewClient checks each page as it starts loading. When the URL
 * carries a token, it sends the token part of the URL to that platform's Unity GameObject through
 * UnitySendMessage and closes the activity. The platform index from the Intent drives both arrays,
 * so their order must match PlatformType.
 */
package com.ixsaren.android.socialshare;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class SocialShareActivity extends Activity 
{
	
	static final String TAG = "SocialShareActivity";
	
	private TextView m_TextView;	
	private WebView m_WebView; 
	PlatformType m_platformType;
    String m_sOauthUrl;
    
	public boolean g_debugOutput = false;
	
	/**
	 * Names of the Unity GameObjects that receive AuthCallback, indexed by PlatformType ordinal;
	 * for example PLATFORM_FACEBOOK (ordinal 6) maps to "Facebook".
	 */
	String [] m_platformGameObjects = new String[] { "SinaWeibo", "TencentWeibo", "Renren", "Kaixin", "Douban", "Weixin", "Facebook", "Twitter", "Linkedin" };
	/**
	 * Title text shown in textView1, also indexed by PlatformType ordinal, so entries must stay in
	 * enum order.
	 */
	String [] m_platformNames = new String[] { "\u00d0\u00c2\u00c0\u00cb\u00ce\u00a2\u00b2\u00a9", "\u00cc\u00da\u00d1\u00b6\u00ce\u00a2\u00b2\u00a9", "\u00c8\u00cb\u00c8\u00cb\u00cd\u00f8", "\u00bf\u00aa\u00d0\u00c4\u00cd\u00f8", "\u00b6\u00b9\u00b0\u00ea", "\u00ce\u00a2\u00d0\u00c5", "Facebook", "Twitter", "Linkedin" };
	
	public enum PlatformType 
	{
	PLATFORM_SINAWEIBO,
	PLATFORM_TENCENTWEIBO,
	PLATFORM_RENREN,
	PLATFORM_KAIXIN,
	PLATFORM_DOUBAN,
	PLATFORM_WEIXIN,
	PLATFORM_FACEBOOK,
	PLATFORM_TWITTER,
	PLATFORM_LINKEDIN
	};

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		Debug("onCreate start");
		
		// Layout and view ids are resolved by name at runtime instead of through a generated R
		// class; getIdentifier returns 0 for a name that is not present.
		int iLayout = getResources().getIdentifier("social_share_activity", "layout", getPackageName());
		setContentView(iLayout);
		
		int iTextView = getResources().getIdentifier("textView1", "id", getPackageName());
		int iWebView = getResources().getIdentifier("webView", "id", getPackageName());
		
		m_WebView = (WebView) findViewById(iWebView); 
		m_TextView = (TextView) findViewById(iTextView); 
		
		m_WebView.getSettings().setSavePassword(false);
		
		int iType = getIntent().getIntExtra("platformtype", 0);
		
		// The Intent extra defaults to 0, which is PLATFORM_SINAWEIBO; a value outside 0..8 throws
		// ArrayIndexOutOfBoundsException here.
		m_platformType = PlatformType.values()[iType];
		
	    
	    m_TextView.setText(m_platformNames[m_platformType.ordinal()]);
    	
        m_sOauthUrl = getIntent().getStringExtra("url");
	    
	    m_WebView.loadUrl(m_sOauthUrl); 
	    m_WebView.getSettings().setJavaScriptEnabled(true); 
	    
	    m_WebView.setWebViewClient(new CustomWebViewClient());
	    
	    Debug("onCreate end");
	     
	}
	
	@Override   
    protected void onDestroy() {   
        super.onDestroy();     
        m_WebView = null;
        m_TextView = null;
    }
	
	public class CustomWebViewClient extends WebViewClient 
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
	     {     
	         // Event for Url Load Start     
	         
	         String urlString = "url: " + url + " platform:" + m_platformType.toString();
	         
	         int index = url.indexOf("access_token");
	         
	         Debug("onPageStarted start" + urlString + " index:" + index);
	         
	         if (index >= 0)
	         {
	        	 UnityPlayer.UnitySendMessage(m_platformGameObjects[m_platformType.ordinal()], "AuthCallback", url.substring(index));
	        	 finish();
	         }
	         else
	         {
	        	// Twitter and LinkedIn return an oauth_verifier instead, and the payload then
	        	// starts at oauth_token, for example "oauth_token=t&oauth_verifier=v".
	        	if (url.indexOf("oauth_verifier") >= 0 && (m_platformType == PlatformType.PLATFORM_TWITTER || m_platformType == PlatformType.PLATFORM_LINKEDIN))
	        	{
	        		index = url.indexOf("oauth_token");
	        		 UnityPlayer.UnitySendMessage(m_platformGameObjects[m_platformType.ordinal()], "AuthCallback", url.substring(index));
	        		 finish();
	        	}
	        	else
	        	{
				 Debug("onPageStarted no message sent");
	        	}
	         }
	         
	        super.onPageStarted(view, url, favicon);   
	     }
	}
	
	void Debug(String string) 
	{
		if (g_debugOutput)
			Log.e(TAG, string);
	}
}
