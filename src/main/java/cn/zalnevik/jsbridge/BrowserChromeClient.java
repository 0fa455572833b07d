/*
 * Chrome-side callbacks for the browser's WebView. Every JavaScript alert, confirm and prompt is
 * cancelled without showing a dialog. Load progress is forwarded to a ProgressListener, and each
 * received title is reported to AdFilter together with the page URL.
 */
package cn.zalnevik.jsbridge;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.zalnevik.browser.adblock.AdFilter;

/**
 * 网页相对信息回调处理
 */
public class BrowserChromeClient extends WebChromeClient {
    /**
     * Called from onProgressChanged without a null check, so it must be set before the WebView
     * starts loading.
     */
    private ProgressListener progressListener;

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // manually cancel the dialog
        result.cancel();
        // Returning true marks the dialog as handled, so WebView shows none; after the cancel, the
        // page's alert returns at once, confirm yields false and prompt below yields null.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // manually cancel the dialog
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        result.cancel();
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        progressListener.onProgress(newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        AdFilter.getInstance().handleVisitedPage(view.getUrl(), title);
    }

    /**
     * 进度监听器
     */
    public interface ProgressListener {
        void onProgress(int progress);
    }
}
