/*
 * Drives the browser screen's tools under Robolectric the way the WebView and the user reach them.
 * Each test gets a fresh BrowserActivity from BrowserStart, then calls the chrome client, web view
 * client, download listener or JS bridge registered on the current tab, or clicks a dialog or
 * popup button, and checks what became visible. Work the screen posts to the main looper appears
 * only after idle() drains it. Dialog text is read through shownText and shownTextContains, which
 * look only at the latest AlertDialog, so each check must follow the action that opened its
 * dialog.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import cn.zalnevik.helper.UpdateServer;
import cn.zalnevik.io.AppFlags;
import cn.zalnevik.jsbridge.BrowserWebView;
import cn.zalnevik.jsbridge.JsBridge;
import cn.zalnevik.manager.script.ScriptManager;
import cn.zalnevik.player.activity.VideoActivity;
import cn.zalnevik.settings.AppConfig;
import cn.zalnevik.storage.StorageDao;
import cn.zalnevik.view.TipPopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs B15-B18 started from the browser screen as the WebView and the user start them. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsToolsTest {
    /**
     * Loaded at every start, and used as the key StorageDao is asked about once the site's links
     * are forbidden.
     */
    private static final String PAGE = "https://example.org/";
    private BrowserActivity activity;
    private WebView web;

    /**
     * Runs before each test, so every test gets its own activity and freshly reset singletons; the
     * assertion fails early if no tab holds a WebView, since every test reads its shadow.
     */
    @Before
    public void setUp() {
        activity = BrowserStart.start(PAGE).get();
        web = activity.tabList.currentWebView();
        assertNotNull(web);
    }

    private void idle() {
        // Runs every task due on the main looper; without it, posted dialogs, toasts and tab
        // changes are not there yet to be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** B15: media found while the page loads plays in VideoActivity with its URL. */
    @Test
    public void foundVideoPlaysInVideoActivity() {
        // Drops intents started during launch, so the next one read is the one onVideoFound
        // started.
        shadowOf(activity).clearNextStartedActivities();
        activity.onVideoFound("https://example.org/movie.mp4");
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://example.org/movie.mp4", next.getDataString());
    }

    /** B15: HTML5 fullscreen video is hosted over the decor view and given back on hide. */
    @Test
    public void html5FullscreenShowsAndHides() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        // The child count before showing is the baseline: showing must add exactly one child to
        // the decor view, and hiding must bring the count back, so the video view is removed and
        // not just hidden.
        int before = decor.getChildCount();
        View video = new View(activity);
        WebChromeClient.CustomViewCallback callback = mock(WebChromeClient.CustomViewCallback.class);
        chrome.onShowCustomView(video, callback);
        assertEquals(before + 1, decor.getChildCount());
        assertNotNull(video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        chrome.onHideCustomView();
        assertEquals(before, decor.getChildCount());
        // The callback must be told the custom view is gone, the WebView's signal that fullscreen
        // playback has ended.
        verify(callback).onCustomViewHidden();
    }

    /** B16: a page download asks for the name, then queues it in the in-app task list. */
    @Test
    public void pageDownloadAsksThenStarts() {
        // Calls the listener the activity put on the WebView, as a link served with a
        // Content-Disposition attachment header would; the name field is then read from the
        // dialog.
        shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1:9/a.zip", "UA",
                "attachment; filename=\"a.zip\"", "application/zip", 100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("a.zip", ((EditText) dialog.findViewById(cn.zalnevik.R.id.dialog_name)).getText().toString());
        // Confirming queues the task, and the toast is posted, so idle() must run before it is
        // read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(cn.zalnevik.R.string.prompt_download_started), ShadowToast.getTextOfLatestToast());
    }

    /** B16: the completion broadcast of a merged video reaches the screen's receiver as a toast. */
    @Test
    public void downloadCompleteBroadcastShowsToast() {
        // Sent as a real broadcast, so the toast appears only if the screen's receiver is
        // registered for this action while the activity is up and reads these extras.
        activity.sendBroadcast(new Intent("android.intent.action.DOWNLOAD_COMPLETE")
                .putExtra("extra_download_merged", true).putExtra("extra_download_url", "https://example.org/v.m3u8"));
        idle();
        assertEquals(activity.getString(cn.zalnevik.R.string.video_merged), ShadowToast.getTextOfLatestToast());
    }

    /** B17: a market link asks first; open starts the app, forbid stops later links of the site. */
    @Test
    public void intentLinkAsksAndForbidStops() {
        String link = "market://details?id=org.example.app";
        // Registers one handler app for exactly this VIEW intent, so the shadowed package manager
        // resolves the market link to it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.market";
        info.activityInfo.name = "org.example.market.Main";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "org.example.market";
        info.nonLocalizedLabel = "Market";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
        shadowOf(activity).clearNextStartedActivities();

        // True means the WebView does not load the link itself; a popup asks instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity()); // 先询问，不直接打开
        // Choosing open starts an intent whose data is the link unchanged.
        popup.getContentView().findViewById(cn.zalnevik.R.id.open_app).performClick();
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());

        // A second load of the same link shows a new popup; choosing forbid on it stores
        // forbid_app under the page URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        PopupWindow second = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        second.getContentView().findViewById(cn.zalnevik.R.id.open_forbid).performClick();
        assertTrue(StorageDao.getInstance().contains(PAGE, "forbid_app"));
        // After forbid a third load shows no popup, so the latest popup is still the second one,
        // and no activity is started.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        assertSame(second, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** B18: a JS prompt is answered with the text typed. */
    @Test
    public void jsPromptAnswered() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        JsPromptResult result = mock(JsPromptResult.class);
        // Returning true tells the WebView the app handles the prompt and will answer through the
        // result; the default value fills the input.
        assertTrue(chrome.onJsPrompt(web, PAGE, "名字?", "甲", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The input is found by walking the dialog's view tree and taking the first EditText in
        // depth-first order.
        EditText input = findEdit(dialog.getWindow().getDecorView());
        assertEquals("甲", input.getText().toString());
        input.setText("乙");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        verify(result).confirm("乙");
    }

    /** B18: the file chooser sends the picker intent and the picked file goes back to the page. */
    @Test
    @SuppressWarnings("unchecked")
    public void fileChooserResultDeliveredToPage() {
        ValueCallback<Uri[]> callback = mock(ValueCallback.class);
        shadowOf(activity).clearNextStartedActivities();
        // The chooser params are null here; the activity must still start a picker and return true
        // so it keeps the callback.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null));
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertNotNull(pick);
        Uri file = Uri.parse("content://files/a.txt");
        // receiveResult delivers the picker's answer to the activity as if the picker had
        // returned; the page's callback must get an array holding just that one Uri.
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(file));
        verify(callback).onReceiveValue(new Uri[]{file});
    }

    /** B19: the address-bar site menu shows this page's console, request log and rendered source. */
    @Test
    public void siteMenuShowsConsoleLogAndSource() {
        BrowserWebView page = (BrowserWebView) web;
        page.logToConsole("页面出错");
        // These topright: and adb: addresses act as site menu commands that open a dialog, which
        // shownText reads, rather than loading a page.
        activity.openUrlInCurrent("topright:showconsole");
        assertTrue(shownText().contains("页面出错"));
        // A request logged for the page, with the true flag, must show up in the request log the
        // next command opens.
        page.getLog().add("https://ads.example.net/a.png", true);
        activity.openUrlInCurrent("adb:showimage");
        assertTrue(shownText().contains("a.png"));

        activity.openUrlInCurrent("topright:showcode");
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"<html><body>\\u003Cp>\"");
        assertEquals("<html><body><p>", shownText());
        activity.openUrlInCurrent("adb:markselect");
        // markselect must inject ScriptManager's hit script into the page unchanged.
        assertEquals(ScriptManager.getInstance().getHitScript(), shadowOf(web).getLastEvaluatedJavascript());
    }

    /** B20: meta:history is served from its page and its bridge lists the page visited. */
    @Test
    public void historyPageListsVisitedPage() throws Exception {
        // Finishing the page records the visit; meta:history then opens another tab whose HTML,
        // loaded with a base URL, calls getHistoryArray on the bridge named meta.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        activity.openUrlInCurrent("meta:history");
        idle();
        WebView history = activity.tabList.currentWebView();
        // A reference comparison on purpose: the history page must be a new WebView, not the first
        // page reloaded.
        assertTrue(history != web);
        assertTrue(String.valueOf(shadowOf(history).getLastLoadDataWithBaseURL().data).contains("getHistoryArray"));
        JsBridge meta = (JsBridge) shadowOf(history).getJavascriptInterface("meta");
        assertTrue(meta.getHistoryArray().contains("example.org"));
    }

    /** B21: at start the update stand-in offers a newer version; the licence deadline is refused. */
    @Test
    public void updatePromptFromStandIn() throws Exception {
        // The server offers version code 1000000, so the dialog shown at start must carry that
        // number.
        UpdateServer server = new UpdateServer(1000000);
        // The program reads these system properties for the addresses it asks; the finally block
        // puts back the defaults so later tests in the same JVM never reach this server.
        System.setProperty("update.url", server.getUpdateUrl());
        System.setProperty("deadline.url", server.getDeadlineUrl());
        // With a username set, exactly one deadline request is expected during start.
        AppConfig.getInstance().setUsername("甲");
        try {
            BrowserStart.start(null);
            // The answer comes over a real socket, so the loop waits up to 100 rounds of 50 ms,
            // about 5 s, draining the main looper each round so the dialog posted back can show.
            for (int i = 0; i < 100 && !shownTextContains("1000000"); i++) {
                Thread.sleep(50);
                idle();
            }
            assertTrue(shownTextContains("版本 1000000"));
            assertEquals(1, server.deadlineRequests.get());
        } finally {
            System.setProperty("update.url", "http://127.0.0.1:9/update.xml");
            System.setProperty("deadline.url", "http://127.0.0.1:9/Downloader/Deadline");
            server.stop();
        }
    }

    /** B21: with no newer version, every 40 starts from the 15th asks to rate/share (few points). */
    @Test
    public void sharePromptWhenNoUpdate() throws Exception {
        // The server offers the version already installed, so no update dialog appears and the
        // rate/share path is taken instead.
        UpdateServer server = new UpdateServer(AppFlags.getVersionCode()); // 已是最新
        System.setProperty("update.url", server.getUpdateUrl());
        AppConfig config = AppConfig.getInstance();
        // Brings exp to the value just before a prompt: exp % 40 lies in 0..39, so 54 minus it is
        // 15..54 and the outer % 40 keeps the step non-negative; with exp 20 it adds 34 to reach
        // 54, and Splash's one makes 55, which is 15 mod 40.
        config.addExp((54 - config.getExp() % 40) % 40); // Splash adds one: exp % 40 == 15
        try {
            BrowserStart.start(null);
            PopupWindow popup = null;
            // Polls until the latest popup is a TipPopup, the rate/share prompt, again draining
            // the looper each round.
            for (int i = 0; i < 100 && !(popup instanceof TipPopup); i++) {
                Thread.sleep(50);
                idle();
                popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            }
            assertTrue(popup instanceof TipPopup);
            // Exactly one update request must have been made before the prompt was offered.
            assertEquals(1, server.updateRequests.get());
        } finally {
            System.setProperty("update.url", "http://127.0.0.1:9/update.xml");
            server.stop();
        }
    }

    /** P10: the page's meta.loadUrl with headers loads the page in the current tab with them. */
    @Test
    public void pageBridgeLoadsUrl() {
        JsBridge meta = (JsBridge) shadowOf(web).getJavascriptInterface("meta");
        // Headers come as a JSON array of key/value objects; a User-Agent header must become the
        // tab's user agent setting.
        meta.loadUrl("https://example.org/next", "[{\"key\":\"User-Agent\",\"value\":\"甲UA\"}]");
        idle();
        // The current WebView is read again because the load may have replaced the tab's view.
        WebView next = activity.tabList.currentWebView();
        assertEquals("https://example.org/next", shadowOf(next).getLastLoadedUrl());
        assertEquals("甲UA", next.getSettings().getUserAgentString());
    }

    /**
     * Throws if no dialog has been shown yet; shownTextContains checks for that first and so can
     * be polled before any dialog exists.
     */
    private static String shownText() {
        return ((android.widget.TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(cn.zalnevik.R.id.dialog_message)).getText().toString();
    }

    private static boolean shownTextContains(String text) {
        return ShadowAlertDialog.getLatestAlertDialog() != null && shownText().contains(text);
    }

    /**
     * Depth-first search that returns the first EditText under v, or null if there is none.
     */
    private static EditText findEdit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }
}
