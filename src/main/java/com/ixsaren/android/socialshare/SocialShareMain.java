/*
 * Bridge called from Unity that opens SocialShareActivity for a platform index and login URL, and
 * clears WebView cookies on logout. Calls also echo a status string to the "Main Camera"
 * GameObject through UnitySendMessage.
 */
package com.ixsaren.android.socialshare;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.CookieManager;

import com.unity3d.player.UnityPlayer;

public class SocialShareMain {
	
	public boolean g_debugOutput = false;
    Activity m_context;
    
	static final String TAG = "SocialShareMain";
    
	public SocialShareMain(Activity context)
	{
	Debug("SocialShareActivity constructor");
	UnityPlayer.UnitySendMessage("Main Camera", "Message", "SocialShareActivity constructor");
	    
	m_context = context;
	}
	
	public void StartWebView(int platform, String url)
	{
		Debug("SocialShareActivity StartWebView platform:" + platform + " url:" + url);
		
		
	    UnityPlayer.UnitySendMessage("Main Camera", "Message", "SocialShareActivity StartWebView platform:" + platform + " url:" + url);
		
	    // platform is passed as a raw int and becomes a PlatformType ordinal in
	    // SocialShareActivity, so it must be 0 through 8.
	    Intent intent = new Intent(m_context, SocialShareActivity.class);
	    intent.putExtra("platformtype",platform);
	    intent.putExtra("url",url);
	    m_context.startActivity(intent);
	}
	
	public void Logout(int platform)
	{
		Debug("Logout");
		
	    // Removes every cookie from the shared WebView cookie store, so the next login page starts
	    // without a saved session.
	    CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}
	
	
	
	void Debug(String string) 
	{
		if (g_debugOutput)
			Log.e(TAG, string);
	}

}
