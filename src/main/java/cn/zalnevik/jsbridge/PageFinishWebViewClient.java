/*
 * Client that hands every finished page to BrowserCallback.onPageEvent and asks the user about SSL
 * errors through SslErrorDialog. onPageFinished does not call the WebViewClient default, and the
 * listener must be non-null because it is called unconditionally.
 */
package cn.zalnevik.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.helper.SslErrorDialog;

/**
 * 回调等处理
 */
public class PageFinishWebViewClient extends WebViewClient {
    private Context context;
    private BrowserCallback pageListener;

    public PageFinishWebViewClient(Context context, BrowserCallback pageListener) {
        this.context = context;
        this.pageListener = pageListener;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onPageFinished(WebView view, String url) {
        pageListener.onPageEvent(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        new SslErrorDialog(context).show(view, handler, error);
    }
}
