/*
 * Exercises the pieces around a page's WebView in isolation: the navigation client that serves
 * stored resources, blocks ads and reports videos, the chrome client, the WebView's settings and
 * content loading, the reader page templates, and the JS and SSL dialogs. Each test builds its
 * objects by hand on a fresh Robolectric activity and calls them as the WebView would. Dialogs are
 * answered through click(), which presses a button or cancels and then drains the main looper so
 * the dialog's listeners run before the verify.
 */
package cn.zalnevik.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.zalnevik.TestDb;
import cn.zalnevik.browser.R;
import cn.zalnevik.browser.adblock.AdFilter;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.database.AdRuleDao;
import cn.zalnevik.database.ResourceDao;
import cn.zalnevik.helper.JsDialogHelper;
import cn.zalnevik.helper.SslErrorDialog;
import cn.zalnevik.io.CachePaths;
import cn.zalnevik.io.HtmlBuilder;
import cn.zalnevik.io.StreamUtils;
import cn.zalnevik.settings.AdvancedSettings;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.webapp.model.WebAppResource;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/** The WebView side of a page: its clients, dialogs and settings, driven as the WebView would. */
@RunWith(RobolectricTestRunner.class)
public class WebViewsTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Only the singletons the navigation client reads are reset here.
        TestDb.resetSingletons(ResourceDao.class, AdFilter.class, AdRuleDao.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** ResourceDao and AdFilter load on their own threads; wait so they don't clear what the test adds. */
    private static void awaitLoaders() throws InterruptedException {
        // This version does not obtain the instances itself, so callers must do so first or the
        // loader threads will not exist yet.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().matches(".*\\.(ResourceDao|AdFilter)\\$.*")) {
                // Waits up to 10 s per loader; a timeout does not fail the test.
                t.join(10000);
            }
        }
    }

    @Test
    public void navigationClientServesStoredResourceBlocksAdsAndReportsVideoOnce() throws Exception {
        // Set before the resource store and ad filter are first obtained below.
        AdvancedSettings.getInstance().setDefaultSourcesLoaded(true);
        ResourceDao dao = ResourceDao.getInstance();
        AdFilter filter = AdFilter.getInstance();
        awaitLoaders();
        String css = "http://cdn.test/app.css";
        // The body is written where the cache path for this URL points; the saved record supplies
        // its MIME type and encoding.
        File file = new File(CachePaths.getCachePath(css));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "body{color:red}".getBytes("UTF-8"));
        dao.saveResource(new WebAppResource(1, 1, css, "app.css", "text/css", "UTF-8", true));
        filter.addUserRule("||ads.test^");
        // Registers mp4 so the client can recognise the .mp4 URLs below as video.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");

        BrowserCallback callback = mock(BrowserCallback.class);
        NavigationWebViewClient client = new NavigationWebViewClient(activity, callback);
        // Gives the client a current page before any request is intercepted.
        client.setPageState("http://news.test/a.html", 5);
        WebView view = new WebView(activity);

        WebResourceResponse cached = client.shouldInterceptRequest(view, css);
        assertEquals("text/css", cached.getMimeType());
        assertEquals("UTF-8", cached.getEncoding());
        // trim drops the line break the reader appends.
        assertEquals("body{color:red}", StreamUtils.readTextWithNewlines(cached.getData()).trim());

        // A blocked request gets a response with no data rather than null, since null would let
        // the WebView load it itself.
        assertNull(client.shouldInterceptRequest(view, "http://ads.test/banner.js").getData());

        // 视频模式只报告第一个可下载的地址，其余请求照常交给 WebView
        assertNull(client.shouldInterceptRequest(view, "http://cdn.test/v.mp4"));
        assertNull(client.shouldInterceptRequest(view, "http://cdn.test/w.mp4"));
        // Only the first video URL is reported to the callback.
        verify(callback).onVideoFound("http://cdn.test/v.mp4");
        verify(callback, never()).onVideoFound("http://cdn.test/w.mp4");
    }

    @Test
    public void scriptViewChromeClientReportsProgressAndCancelsDialogs() {
        BrowserChromeClient.ProgressListener progress = mock(BrowserChromeClient.ProgressListener.class);
        BrowserChromeClient chrome = new BrowserChromeClient();
        chrome.setProgressListener(progress);
        WebView view = new WebView(activity);
        chrome.onProgressChanged(view, 60);
        verify(progress).onProgress(60);
        JsResult result = mock(JsResult.class);
        // Returning true tells the WebView the confirm was handled; the client answers it at once
        // by cancelling.
        assertTrue(chrome.onJsConfirm(view, "http://a.test/", "离开？", result));
        verify(result).cancel();
    }

    @Test
    public void webViewLoadsImagesOnlyOnWifiWithImagesOnAndKeepsContentRoles() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, so only the no-image setting decides whether images load.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        BrowserWebView web = new BrowserWebView(activity);
        // The constructor sets mixed content to never allowed.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        AppSettings.getInstance().setNoImage(false);
        // Each call reads the no-image setting again, so flipping it and reapplying turns image
        // loading off.
        web.applyUrlSettings("http://a.test/");
        assertTrue(web.getSettings().getLoadsImagesAutomatically());
        AppSettings.getInstance().setNoImage(true);
        web.applyUrlSettings("http://a.test/");
        assertFalse(web.getSettings().getLoadsImagesAutomatically());

        // The "read:" prefix is stripped to give the base URL; data, MIME type and encoding pass
        // through unchanged.
        web.loadContentWithBase("read:http://a.test/1.html", "<p>一</p>", "text/html", "GBK");
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("http://a.test/1.html", data.baseUrl);
        assertEquals("<p>一</p>", data.data);
        assertEquals("text/html", data.mimeType);
        assertEquals("GBK", data.encoding);
    }

    @Test
    public void readerTemplatesTakeTheirArguments() {
        String page = HtmlBuilder.buildPage("目录", "<p>第一章</p>");
        assertTrue(page.contains("<title>目录</title>") && page.contains("<p>第一章</p>"));
        // 下一页是注入的脚本：正文成为带转义的 JS 字符串
        String next = HtmlBuilder.buildNextPage("第二章", "<p class=\"a\">x\ny</p>", true);
        // Quotes, the newline and "</" are escaped inside the JS string, the last so the text
        // cannot end an enclosing script tag; true adds the showImage() call.
        assertTrue(next.contains("\"<p class=\\\"a\\\">x\\ny<\\/p>\"") && next.contains("showImage();"));
    }

    /**
     * 0 means cancel, as by back or a tap outside; DialogInterface button constants are negative,
     * so 0 never names a button.
     */
    private AlertDialog click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (button == 0) {
            dialog.cancel();
        } else {
            dialog.getButton(button).performClick();
        }
        // Drains the main looper so the dialog's listeners have run before the caller verifies.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void pageDialogsAnswerAsTheUserChooses() {
        JsResult confirm = mock(JsResult.class);
        new JsDialogHelper(activity).confirm("http://a.test/", "删除？", confirm);
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels the page's confirm and never confirms it.
        verify(confirm).cancel();
        verify(confirm, never()).confirm();

        JsPromptResult prompt = mock(JsPromptResult.class);
        new JsDialogHelper(activity).prompt("http://a.test/", "名字", "甲", prompt);
        ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.dialog_input)).setText("乙");
        click(DialogInterface.BUTTON_POSITIVE);
        verify(prompt).confirm("乙");

        SslErrorHandler proceed = mock(SslErrorHandler.class);
        new SslErrorDialog(activity).show(null, proceed,
                new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://a.test/"));
        AlertDialog dialog = click(DialogInterface.BUTTON_POSITIVE);
        // The message names the error kind, here an expired certificate.
        assertTrue(((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString().contains("证书已过期"));
        verify(proceed).proceed();

        SslErrorHandler back = mock(SslErrorHandler.class);
        new SslErrorDialog(activity).show(null, back,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://b.test/"));
        // Cancelling the SSL dialog cancels the handler and never proceeds.
        click(0);
        verify(back).cancel();
        verify(back, never()).proceed();
    }
}
