/*
 * A BrowserWebView whose plain loadUrl renders preloaded content for a URL, with the URL as its
 * base. Otherwise it falls back to BrowserWebView's load with its special-prefix handling.
 */
package cn.zalnevik.jsbridge;

import android.content.Context;

import cn.zalnevik.io.StreamUtils;
import cn.zalnevik.database.DataPreloader;

/**
 * 加载时优先使用预加载的内容
 */
public class UrlMappingWebView extends BrowserWebView {
	public UrlMappingWebView(Context context) {
		super(context);
	}

	@Override
	public void loadUrl(String url) {
		CachedStream stream = DataPreloader.getInstance().getPreloaded(url);
		if (stream == null) {
			super.loadUrl(url);
		} else {
			String data = StreamUtils.readTextWithNewlines(stream.stream);
			loadContentWithBase(url, data, stream.mimeType, stream.encoding);
		}
	}
}
