/*
 * A plain WebView whose pages load only from the cache, never from the network.
 */
package cn.zalnevik.jsbridge;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 只从缓存加载的 WebView
 */
public class CacheWebView extends WebView {
	public CacheWebView(Context context) {
		super(context);
		getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
	}
}
