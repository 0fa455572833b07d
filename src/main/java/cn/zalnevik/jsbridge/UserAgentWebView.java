/*
 * A BrowserWebView whose per-URL settings set the user agent but always disable automatic image
 * loading, whatever the network or settings.
 */
package cn.zalnevik.jsbridge;

import android.content.Context;
import android.webkit.WebSettings;

import cn.zalnevik.settings.AppSettings;

public class UserAgentWebView extends BrowserWebView {
	public UserAgentWebView(Context context) {
		super(context);
	}

	@Override
	public void applyUrlSettings(String url) {
		WebSettings webSettings = getSettings();
		String ua = AppSettings.getInstance().getUserAgent(url);
		webSettings.setUserAgentString(ua);
        webSettings.setLoadsImagesAutomatically(false);
	}
}
