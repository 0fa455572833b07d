/*
 * Drives BrowserActivity's WebView clients directly and checks the dialogs they raise and where
 * their buttons lead. It covers SSL errors, HTTP auth, geolocation, JS alert and confirm, and a QR
 * scan from the page's bridge. It also covers downloads through the system DownloadManager and the
 * popup for links that other apps handle. setUp starts a fresh activity on a fixed page and keeps
 * the current tab's WebView. click presses a button on the newest AlertDialog and drains the main
 * looper, so the handler's callback has run before verify.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupWindow;

import cn.zalnevik.R;
import cn.zalnevik.jsbridge.JsBridge;
import cn.zalnevik.settings.DisplaySettings;
import cn.zalnevik.zxing.CaptureActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Page dialogs (B18), the system download path (B16) and "cancel" for app links (B17), from BrowserActivity. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsDialogTest {
    private static final String PAGE = "https://example.org/";
    private BrowserActivity activity;
    private WebView web;

    @Before
    public void setUp() {
        activity = BrowserStart.start(PAGE).get();
        // The current tab's WebView is the one whose shadow holds the clients and listeners the
        // activity installed.
        web = activity.tabList.currentWebView();
    }

    private static AlertDialog click(int button) {
        // Only the latest dialog is used, so each test must raise its dialog right before calling
        // click.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** B18: a bad certificate asks; continue proceeds, cancel cancels. */
    @Test
    public void sslErrorProceedOrCancelReachesTheHandler() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        SslError error = mock(SslError.class);
        when(error.getUrl()).thenReturn(PAGE);
        when(error.getPrimaryError()).thenReturn(SslError.SSL_UNTRUSTED);
        SslErrorHandler go = mock(SslErrorHandler.class);
        // The same error goes to two handlers in turn, and verify with never checks that each
        // button reaches exactly one of proceed and cancel.
        client.onReceivedSslError(web, go, error);
        click(AlertDialog.BUTTON_POSITIVE);
        verify(go).proceed();
        verify(go, never()).cancel();

        SslErrorHandler stop = mock(SslErrorHandler.class);
        client.onReceivedSslError(web, stop, error);
        click(AlertDialog.BUTTON_NEGATIVE);
        verify(stop).cancel();
        verify(stop, never()).proceed();
    }

    /** B18: HTTP auth sends the typed name and password; the name is offered again next time. */
    @Test
    public void httpAuthSendsUserAndPassword() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        HttpAuthHandler handler = mock(HttpAuthHandler.class);
        client.onReceivedHttpAuthRequest(web, handler, "auth.example.org", "realm");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input)).setText("甲");
        ((EditText) dialog.findViewById(R.id.dialog_second_input)).setText("密码");
        click(AlertDialog.BUTTON_POSITIVE);
        verify(handler).proceed("甲", "密码");

        // A second request for the same host and realm must prefill the name field with the name
        // typed the first time.
        client.onReceivedHttpAuthRequest(web, mock(HttpAuthHandler.class), "auth.example.org", "realm");
        EditText name = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_input);
        assertEquals("甲", name.getText().toString());
    }

    /** B18: the location prompt's allow and deny reach the page's callback. */
    @Test
    public void geolocationAllowOrDeny() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        GeolocationPermissions.Callback callback = mock(GeolocationPermissions.Callback.class);
        // The callback mock is reused, so the two verifications differ only in the allow flag; the
        // third argument false means the choice is not retained.
        chrome.onGeolocationPermissionsShowPrompt("https://map.example.org", callback);
        click(AlertDialog.BUTTON_POSITIVE);
        verify(callback).invoke("https://map.example.org", true, false);
        chrome.onGeolocationPermissionsShowPrompt("https://map.example.org", callback);
        click(AlertDialog.BUTTON_NEGATIVE);
        verify(callback).invoke("https://map.example.org", false, false);
    }

    /** B18: an alert is confirmed with OK; a confirm answered "cancel" is cancelled. */
    @Test
    public void jsAlertAndConfirmAnswered() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        JsResult alert = mock(JsResult.class);
        // Returning true tells the WebView that the app shows its own dialog and will answer the
        // JsResult itself.
        assertTrue(chrome.onJsAlert(web, PAGE, "你好", alert));
        click(AlertDialog.BUTTON_POSITIVE);
        verify(alert).confirm();

        JsResult confirm = mock(JsResult.class);
        assertTrue(chrome.onJsConfirm(web, PAGE, "确定?", confirm));
        click(AlertDialog.BUTTON_NEGATIVE);
        verify(confirm).cancel();
        verify(confirm, never()).confirm();
    }

    /** B18: the page's QR scan starts the scanner; its result opens in the current tab. */
    @Test
    public void qrScanFromPageOpensTheResult() {
        // The camera permission is granted before the scan is requested, so the scanner can start
        // in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The bridge is looked up under the name meta, the name it was registered with on the
        // WebView.
        JsBridge meta = (JsBridge) shadowOf(web).getJavascriptInterface("meta");
        meta.openQrcode();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10003, sent.requestCode);
        assertEquals(CaptureActivity.class.getName(), sent.intent.getComponent().getClassName());

        // receiveResult matches the started intent to recover its request code, so the result
        // arrives as the scanner's answer.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", "https://example.org/qr"));
        shadowOf(Looper.getMainLooper()).idle();
        // The decoded text is loaded in whichever tab is current once the result has been handled.
        assertEquals("https://example.org/qr", shadowOf(activity.tabList.currentWebView()).getLastLoadedUrl());
    }

    /** B16: with the system downloader chosen, OK queues the file; its completion opens it. */
    @Test
    public void systemDownloadManagerQueuesAndOpensWhenDone() throws Exception {
        // An empty downloader setting selects the system DownloadManager; the finally block sets
        // null so later tests do not run with it.
        DisplaySettings.getInstance().setDownloader("");
        try {
            // reset clears requests queued by earlier tests, so the count of 1 and index 0 refer
            // to this download.
            ShadowDownloadManager.reset();
            shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1:9/b.txt", "UA",
                    "attachment; filename=\"b.txt\"", "text/plain", 10);
            shadowOf(Looper.getMainLooper()).idle();
            // The confirm dialog's OK queues a request whose destination keeps the name b.txt.
            click(AlertDialog.BUTTON_POSITIVE);
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(1, shadowOf(dm).getRequestCount());
            DownloadManager.Request request = shadowOf(dm).getRequest(0);
            assertEquals("http://127.0.0.1:9/b.txt", shadowOf(request).getUri().toString());
            File dest = new File(shadowOf(request).getDestination().getPath());
            assertEquals("b.txt", dest.getName());

            // Nothing writes the destination during the test, so the file is created by hand to
            // give the completion something to open.
            dest.getParentFile().mkdirs();
            assertTrue(dest.createNewFile() || dest.isFile()); // 系统下载器写好了文件
            shadowOf(activity).clearNextStartedActivities();
            // The broadcast carries id 0, which the test uses for the one queued request.
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(R.string.download_complete), ShadowToast.getTextOfLatestToast());
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("text/plain", open.getType());
            // The finished file is opened through a content URI rather than a file URI.
            assertEquals("content", open.getData().getScheme());
        } finally {
            DisplaySettings.getInstance().setDownloader(null);
        }
    }

    /** B17: "cancel" opens nothing and the next link of the app asks again. */
    @Test
    public void appLinkCancelOpensNothingAndAsksAgain() {
        String link = "market://details?id=org.example.app";
        // A hand-built ResolveInfo registers one app as the handler of the market link, so the
        // activity offers it in a popup.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.market";
        info.activityInfo.name = "org.example.market.Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "org.example.market";
        info.nonLocalizedLabel = "Market";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
        shadowOf(activity).clearNextStartedActivities();

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true means the WebView does not load the market link itself.
        assertTrue(client.shouldOverrideUrlLoading(web, link));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Cancel dismisses the popup and starts no activity.
        popup.getContentView().findViewById(R.id.open_cancel).performClick();
        assertFalse(popup.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Asking again shows that cancel stored no choice: a new popup, not the old one, is shown.
        assertTrue(client.shouldOverrideUrlLoading(web, link));
        PopupWindow again = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotSame(popup, again);
        assertNotNull(again);
        assertTrue(again.isShowing());
    }
}
