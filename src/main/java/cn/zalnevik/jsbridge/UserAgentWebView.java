package cn.zalnevik.jsbridge;

import android.content.Context;
import android.webkit.WebSettings;

import cn.zalnevik.settings.SearchSettings;

public class UserAgentWebView extends BrowserWebView {
	public UserAgentWebView(Context context) {
		super(context);
	}

	@Override
	public void set(String url) {
		WebSettings webSettings = getSettings();
		String ua = SearchSettings.getInstance().getUserAgent(url);
		webSettings.setUserAgentString(ua);
        webSettings.setLoadsImagesAutomatically(false);
	}
}
