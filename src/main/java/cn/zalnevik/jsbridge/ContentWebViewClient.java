/*
 * Page client that blocks ad requests, refuses non-web navigation and runs the page script after a
 * load completes. The host used for ad decisions is seeded by setLastUrl and updated on each
 * navigation. Both shouldInterceptRequest variants funnel into the string form, which consults
 * AdFilter with that host.
 */
package cn.zalnevik.jsbridge;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.zalnevik.browser.adblock.AdFilter;
import cn.zalnevik.helper.SslErrorDialog;
import cn.zalnevik.io.UrlSchemes;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.manager.PageScripts;

/**
 * WebViewClient，接管网页信息获取
 */
public class ContentWebViewClient extends WebViewClient {
    private Context context;

    /**
     * Host of the page being shown; AdFilter judges each request against it.
     */
    private String lastHost;

    public ContentWebViewClient(Context context) {
        this.context = context;
    }

    public void setLastUrl(String mLastUrl) {
        lastHost = UrlUtils.getHost(mLastUrl);
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        // Runs only when the finished URL is still the view's current one and its title is not an
        // HTTP URL. The script runs 500 ms later through BrowserWebView.evaluateScript, so the
        // view must be a BrowserWebView.
        if (url.equals(view.getUrl()) && !UrlSchemes.isHttpUrl(view.getTitle())) {
            // 仅当所获取的信息在新页面加载完成时回调，否则不予回调
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((BrowserWebView) view).evaluateScript(PageScripts.getInstance().buildScript(url), null);
                }
            }, 500);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        new SslErrorDialog(context).show(view, handler, error);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String url = uri.toString();
        return shouldInterceptRequest(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (AdFilter.getInstance().shouldBlock(lastHost, url)) {
            // Answers the request with no data, so the blocked resource never loads.
            return new WebResourceResponse(null, null, null);
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String mUrl) {
        lastHost = UrlUtils.getHost(mUrl);
        // Returning true cancels the navigation, so only URLs that UrlSchemes.isWebScheme accepts
        // load in this view; lastHost is updated either way.
        return !UrlSchemes.isWebScheme(mUrl);
    }
}
