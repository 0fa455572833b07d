/*
 * Page client for the home page view. It serves stored resources, blocks ads and reports load
 * start and finish to the BrowserCallback. In some modes it also injects a page script and watches
 * for a downloadable media URL. setPageState seeds the host used for ad decisions and the mode:
 * mode 0 disables script injection, and mode 5 delays injection to five seconds and hands the
 * first downloadable request to onVideoFound. Navigations to preloaded URLs are rendered from the
 * preload store.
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
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.helper.SslErrorDialog;
import cn.zalnevik.io.FileUtils;
import cn.zalnevik.io.StreamUtils;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.manager.PageScripts;
import cn.zalnevik.database.DataPreloader;
import cn.zalnevik.database.ResourceDao;

/**
 * 主页的页面回调处理
 */
public class NavigationWebViewClient extends WebViewClient {
    private Context context;
    private BrowserCallback listener;

    private String lastHost;
    /**
     * 0 means no script injection; 5 also watches requests for a download and drops back to 0
     * after the first hit.
     */
    private int mode;

    public NavigationWebViewClient(Context context, BrowserCallback mListener) {
        this.context = context;
        this.listener = mListener;
    }

    public void setPageState(String url, int mode) {
        lastHost = UrlUtils.getHost(url);
        this.mode = mode;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        if (listener != null) {
            listener.finishPageProgress();
        }
        if (url.equals(view.getUrl()) && mode != 0) {
            // 仅在当前页面加载完成时注入脚本，模式 5 时延迟 5 秒
            long millis = 500;
            if (mode == 5) {
                millis = 5000;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((BrowserWebView) view).evaluateScript(PageScripts.getInstance().buildScript(url), null);
                }
            }, millis);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (null != listener) {
            listener.setLoading(url);
        }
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
        WebResourceResponse response;
        // Resources found in ResourceDao take precedence over ad blocking, so a stored copy is
        // served even for a request AdFilter would block.
        CachedStream stream = ResourceDao.getInstance().openResource(url);
        if (stream != null) {
            response = new WebResourceResponse(stream.mimeType, stream.encoding, stream.stream);
        } else if (AdFilter.getInstance().shouldBlock(lastHost, url)) {
            response = new WebResourceResponse(null, null, null);
        } else {
            // Example: in mode 5, the first request FileUtils.isDownloadable accepts sets mode to
            // 0 and is reported. Later matches are not reported, and pages finishing afterwards
            // get no injected script.
            if (mode == 5 && FileUtils.isDownloadable(url)) {
                // 重置模式，只触发一次
                mode = 0;
                if (listener != null) listener.onVideoFound(url);
            }
            response = super.shouldInterceptRequest(view, url);
        }

        return response;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String mUrl) {
        lastHost = UrlUtils.getHost(mUrl);

        // Preloaded content is rendered directly with the URL as its base, and returning true
        // stops WebView's own navigation.
        CachedStream stream = DataPreloader.getInstance().getPreloaded(mUrl);
        if (stream != null) {
            String data = StreamUtils.readTextWithNewlines(stream.stream);
            ((BrowserWebView) view).loadContentWithBase(mUrl, data, stream.mimeType, stream.encoding);
            return true;
        }

        // Otherwise only URLs that UrlUtils.isInternalUrl accepts may load here; returning true
        // cancels all others.
        return !UrlUtils.isInternalUrl(mUrl);
    }
}
