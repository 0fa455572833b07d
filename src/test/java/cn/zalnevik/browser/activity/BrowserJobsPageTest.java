/*
 * Runs the page-level jobs of the browser screen (find, night mode, fullscreen, no-image, volume
 * keys, share, save, long-press menus, translation, reader and image tools, catalog, read-aloud)
 * by clicking the real menu entries or invoking the real callbacks. The PageWebView shadow records
 * the WebView calls these jobs make in a per-WebView list, which the tests compare against
 * expected sequences. It also writes a configurable archive and answers focused-link requests from
 * the hit test result. Jobs that work through a page script are driven by calling the "meta"
 * JavaScript bridge the way the script would. Jobs that work on other threads are polled with
 * short sleeps and looper idles until their result appears.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.browser.action.TranslateServer;
import cn.zalnevik.browser.widget.MenuItemView;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.jsbridge.BrowserWebView;
import cn.zalnevik.jsbridge.JsBridge;
import cn.zalnevik.jsbridge.TransBridge;
import cn.zalnevik.model.config.ThemeSettings;
import cn.zalnevik.script.SpeechScript;
import cn.zalnevik.tts.SpeechService;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/** Page jobs of the browser screen (B8-B14), each started in BrowserActivity as the user starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserJobsPageTest.PageWebView.class)
public class BrowserJobsPageTest {

    /** Robolectric's WebView plus what a real one does for find, paging, archive (MHT) and focused link. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static, so a test can set it before the WebView exists; setUp restores the minimal value
         * because it outlives each test.
         */
        static String archive = "MIME-Version: 1.0\r\n";
        /**
         * One list per shadow and therefore per WebView; calls() always reads the current page's
         * list.
         */
        final List<String> calls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            calls.add("load:" + url);
            // The real shadow still loads the URL, so getLastLoadedUrl keeps working alongside the
            // recorded call.
            super.loadUrl(url);
        }

        @Implementation
        protected void findAllAsync(String find) {
            calls.add("all:" + find);
        }

        @Implementation
        protected void findNext(boolean forward) {
            calls.add("next:" + forward);
        }

        @Implementation
        protected void clearMatches() {
            calls.add("clear");
        }

        /**
         * Always reports success, so the volume-key path sees the page as scrolled.
         */
        @Implementation
        protected boolean pageDown(boolean bottom) {
            calls.add("pageDown:" + bottom);
            return true;
        }

        /**
         * Records the requested path, then writes the current archive text there, so tests can
         * check both the chosen file name and what gets parsed from it.
         */
        @Implementation
        protected void saveWebArchive(String path, boolean autoname, ValueCallback<String> callback) {
            calls.add("archive:" + path);
            try (FileWriter out = new FileWriter(path)) {
                out.write(archive);
            } catch (Exception e) {
                path = null;
            }
            callback.onReceiveValue(path);
        }

        @Implementation
        protected void requestFocusNodeHref(Message msg) {
            // Mirrors a real WebView by putting the hit test's extra under "url" and sending the
            // message to its handler right away.
            msg.getData().putString("url", getHitTestResult().getExtra());
            msg.sendToTarget();
        }
    }

    private BrowserActivity activity;

    @Before
    public void setUp() {
        // Reset before the activity starts, since an earlier test may have replaced the archive
        // with its image version.
        PageWebView.archive = "MIME-Version: 1.0\r\n";
        activity = BrowserStart.start("https://example.org/a.html").get();
    }

    private BrowserWebView page() {
        return activity.tabList.currentWebView();
    }

    private List<String> calls() {
        return ((PageWebView) Shadow.extract(page())).calls;
    }

    private void menu(int type) {
        // Clicks a fresh menu entry of the given type, as in the main menu, then runs the work it
        // posted.
        new MenuItemView(activity, type, activity).performClick();
        idle();
    }

    private JsBridge meta() {
        // The object registered as "meta" on the current page is the bridge that page scripts
        // call.
        return (JsBridge) shadowOf(page()).getJavascriptInterface("meta");
    }

    /** The WebView reports a long press on a hit of type; menu entry item is tapped. */
    private void longPress(int type, String extra, int item) {
        // Sets the hit result first, because the long-press handler reads the hit type and extra
        // to decide which popup to show.
        BrowserWebView view = page();
        ((ShadowWebView) Shadow.extract(view)).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        // a real WebView hands the press to its OnLongClickListener (Robolectric's provider does not)
        shadowOf(view).getOnLongClickListener().onLongClick(view);
        idle();
        // Popup entries carry their position as a tag, so item 0 is the first entry shown.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewWithTag(item).performClick();
        idle();
    }

    private int fullscreen() {
        // Yields 0 or the FLAG_FULLSCREEN bit, which makes before-and-after comparisons easy.
        return activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    private Intent lastService() {
        Intent last = null;
        // Drains the queue of started services and keeps the last one; returns null when none was
        // started since the last drain.
        for (Intent next; (next = shadowOf(activity).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger tap at the middle of view, sent to the window as the screen sends it. */
    private void tap(View view) {
        idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Uses the view's centre in window coordinates and sends the events through the decor
        // view, so whichever view is on top at that point receives them.
        float x = at[0] + view.getWidth() / 2F, y = at[1] + view.getHeight() / 2F;
        long now = android.os.SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void findInPageSearchesStepsAndClears() {
        // Entry 14 shows the find bar over the address bar; the recorded call list must end up as
        // search, next, previous, clear, in that order.
        menu(14);
        View bar = activity.overlayBar;
        assertTrue(bar.isShown());
        ((EditText) bar.findViewById(R.id.find_input)).setText("词");
        // 查找栏盖在地址栏上：在“下一个”的位置点按，点到的是它
        tap(bar.findViewById(R.id.find_next));
        bar.findViewById(R.id.find_previous).performClick();
        bar.findViewById(R.id.find_close).performClick();
        assertEquals("[all:词, next:true, next:false, clear]", calls().toString());
        assertFalse(bar.isShown());
    }

    @Test
    public void nightModeAndFullscreenApplyToTheWindow() {
        boolean night = ThemeSettings.isNightMode();
        // Entry 6 toggles night mode. Entering night sets window brightness to 0.8 and leaving it
        // sets 1.0, so the expected value depends on the starting state.
        menu(6);
        assertEquals(!night, ThemeSettings.isNightMode());
        assertEquals(night ? 1.0F : 0.8F, activity.getWindow().getAttributes().screenBrightness, 0.001F);
        int full = fullscreen();
        // Entry 11 twice flips the fullscreen flag and back; the second press must restore the
        // starting bits exactly.
        menu(11);
        assertTrue(fullscreen() != full);
        menu(11);
        assertEquals(full, fullscreen());
    }

    @Test
    public void noImageAndVolumeKeysTakeEffect() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is reported, so the no-image decision works from a known
        // network state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        boolean images = true;
        // Each round loads a new page and checks its image setting before toggling with entry 12:
        // images load on the first page and not on the second.
        for (int i = 0; i < 2; i++) {
            activity.openUrlInCurrent("https://example.org/c" + i + ".html");
            idle();
            assertEquals(images, page().getSettings().getLoadsImagesAutomatically());
            menu(12);
            images = !images;
        }
        // no screen writes this setting yet: set under the key DisplaySettings reads
        App.getConfigManager().putBoolean("VOLUME_KEY_SCROLL", true);
        // With the key enabled, volume-down is consumed and pages down without jumping to the
        // bottom.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals("pageDown:false", calls().get(calls().size() - 1));
    }

    @Test
    public void shareSendsThePageAddressThroughTheChooser() {
        // Entry 25 shares the current page address through a chooser wrapping a SEND intent.
        menu(25);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(page().getUrl(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void savePageWritesAnMhtArchive() {
        // The title contains a path separator; the archive path must still end in .mht and point
        // to a file that exists.
        page().setTitle("页/面");
        menu(15);
        String call = calls().get(calls().size() - 1);
        assertTrue(call, call.startsWith("archive:") && call.endsWith(".mht"));
        // Strips the 8-character "archive:" prefix to get the path.
        assertTrue(new File(call.substring(8)).isFile());
    }

    @Test
    public void linkLongPressMenuOpensTheLinkInANewTab() {
        BrowserWebView first = page();
        // Entry 0 of the link popup opens the link in a new tab, which then becomes current.
        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/b.html", 0);
        assertTrue(page() != first);
        assertEquals("https://example.org/b.html", shadowOf(page()).getLastLoadedUrl());
    }

    @Test
    public void imageLongPressSavesTheImageFromThePageArchive() throws Exception {
        String image = "https://example.org/p1.jpg";
        // The archive now holds a JPEG part stored under the long-pressed image's address, so
        // entry 1 can take the image bytes from the saved page instead of downloading them.
        PageWebView.archive = "MIME-Version: 1.0\r\nContent-Type: multipart/related; boundary=\"B\"\r\n\r\n"
                + "--B\r\nContent-Type: text/html\r\nContent-Location: https://example.org/a.html\r\n\r\n<img src=p1.jpg>\r\n"
                + "--B\r\nContent-Type: image/jpeg\r\nContent-Location: " + image + "\r\n\r\nJPEGDATA\r\n--B--\r\n";
        longPress(WebView.HitTestResult.IMAGE_TYPE, image, 1);
        File[] saved = new File[1];
        Files.walk(new File(StoragePaths.picturesDir).toPath())
                .filter(f -> f.toString().endsWith("p1.jpg")).forEach(f -> saved[0] = f.toFile());
        assertEquals("JPEGDATA", new String(Files.readAllBytes(saved[0].toPath()), "UTF-8").trim());
    }

    @Test
    public void translatedTextShowsInADialog() throws Exception {
        // A local server is started and reached through the translate.url property; the property's
        // earlier value is restored in the finally block.
        TranslateServer server = new TranslateServer("YOUR_APP_ID", "YOUR_SECRET_KEY");
        String old = System.getProperty("translate.url");
        System.setProperty("translate.url", server.getUrl());
        try {
            // Entry 24 shows an input dialog; confirming it sends the text off the main thread.
            menu(24);
            AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) input.findViewById(R.id.dialog_name)).setText("你好");
            input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TextView message = null;
            // Polls for up to about five seconds until a dialog other than the input dialog shows
            // a message view.
            for (int i = 0; i < 100 && message == null; i++) {
                Thread.sleep(50);
                idle();
                AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
                message = shown == input ? null : (TextView) shown.findViewById(R.id.dialog_message);
            }
            assertEquals("你好", message.getText().toString());
        } finally {
            server.stop();
            System.getProperties().remove("translate.url");
            if (old != null) System.setProperty("translate.url", old);
        }
    }

    /** Menu entry type on a page of html, handed over as the extract script does; the page built. */
    private ShadowWebView.LoadDataWithBaseURL toolPage(int type, String html) throws Exception {
        BrowserWebView first = page();
        // The tool entry first makes the current page run an extraction script, which must call
        // meta.transHtml; the test then calls the bridge itself with the given HTML.
        menu(type);
        assertTrue(shadowOf(first).getLastEvaluatedJavascript().contains("meta.transHtml"));
        meta().transHtml("https://example.org/a.html", "章", html);
        idle();
        // the page is loaded again in the script WebView, whose script hands it over once more
        WebView script = activity.webView;
        // The script WebView has to finish its page before its own bridge call is accepted, so
        // onPageFinished is sent first.
        shadowOf(script).getWebViewClient().onPageFinished(script, script.getUrl());
        ((TransBridge) shadowOf(script).getJavascriptInterface("meta"))
                .transHtml("https://example.org/a.html", "章", html);
        ShadowWebView.LoadDataWithBaseURL built = null;
        // The built page is opened in a new tab on another thread, so the loop polls until the
        // current page is no longer the first one and then takes what was loaded into it.
        for (int i = 0; i < 100 && built == null; i++) {
            Thread.sleep(30);
            idle();
            built = page() == first ? null : shadowOf(page()).getLastLoadDataWithBaseURL();
        }
        // The built page keeps the source page's address as its base URL, so its relative links
        // resolve against that page.
        assertEquals("https://example.org/a.html", built.baseUrl);
        return built;
    }

    @Test
    public void readerModeKeepsTheTextAndDropsTheNoise() throws Exception {
        // An 80-character run of one character, used twice as a paragraph, gives the reader enough
        // text to keep it while the short menu div is dropped.
        String body = "<p>" + new String(new char[80]).replace('\0', '字') + "</p>";
        String data = toolPage(16, "<html><head><title>章</title></head><body><div>菜单</div>" + body + body
                + "</body></html>").data;
        assertTrue(data, data.contains("字字字") && !data.contains("菜单"));
    }

    @Test
    public void imageListShowsThePageImages() throws Exception {
        // The relative image path must come out resolved against the page address, and the
        // absolute one unchanged.
        String data = toolPage(17, "<html><head><title>图</title></head><body><p>文</p>"
                + "<img src=\"/p1.jpg\"><img src=\"https://img.example.org/p2.png\"></body></html>").data;
        assertTrue(data, data.contains("https://example.org/p1.jpg") && data.contains("https://img.example.org/p2.png"));
    }

    @Test
    public void catalogOpensThePageInTheReader() {
        // Entry 22 sends the page to the catalog; the bridge's answer opens ReaderActivity with an
        // "id" extra.
        menu(22);
        meta().transHtml("https://example.org/a.html", "目录", "<html><body><a href=\"/1\">第一章</a></body></html>");
        idle();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals("cn.zalnevik.reader.activity.ReaderActivity", reader.getComponent().getClassName());
        assertTrue(reader.hasExtra("id"));
    }

    @Test
    public void readAloudReadsEveryParagraphAndTheToolbarKeyPausesAndResumes() {
        // The service is built directly and registered as the bind result for its component, so
        // the activity binds to this very instance; onInit with SUCCESS readies its engine.
        SpeechService service = Robolectric.buildService(SpeechService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, SpeechService.class), service.onBind(null));
        service.onInit(TextToSpeech.SUCCESS);
        JsBridge meta = meta();
        // The "start" type call puts the read-aloud key into toolbar slot 1, and the first press
        // runs the start script on the page.
        meta.transType(page().getUrl(), "start", "1");
        idle();
        View key = activity.toolbar.getChildAt(1);
        key.performClick();
        assertEquals(SpeechScript.getInstance().getStartScript(), shadowOf(page()).getLastEvaluatedJavascript());
        String[] parts = {"第一段文字。", "第二段文字。", "第三段文字。"};
        for (int i = 0; i < parts.length; i++) {
            // the page's script hands over the next paragraph
            meta.startSpeech(parts[i]);
            idle();
            // The activity's command to the service is replayed by hand with a rising startId; the
            // engine must then have spoken exactly this paragraph.
            service.onStartCommand(lastService(), 0, 1);
            assertEquals(parts[i], shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
            stepTo(SpeechService.STATUS_SPEAKING);
            assertEquals(R.drawable.k_pause, icon(key));
            // Only on the first paragraph does the key pause (status paused, start icon) and
            // resume (status speaking, pause icon again).
            if (i == 0) {
                key.performClick();
                service.onStartCommand(lastService(), 0, 2);
                assertEquals(SpeechService.STATUS_PAUSED, activity.speechStatus);
                assertEquals(R.drawable.k_start, icon(key));
                key.performClick();
                service.onStartCommand(lastService(), 0, 3);
                stepTo(SpeechService.STATUS_SPEAKING);
                assertEquals(R.drawable.k_pause, icon(key));
            }
            // the paragraph is done: the browser asks the page for the next one
            idle();
            // After each paragraph the browser loads the next-paragraph script once more, so after
            // paragraph i it has been loaded i + 1 times.
            assertEquals(i + 1, java.util.Collections.frequency(calls(), "load:" + SpeechScript.getInstance().getNextSpeechScript()));
        }
        // Stopping must clear the speaking flag and leave no popup window.
        meta.stopSpeech();
        idle();
        assertFalse(ThemeSettings.isSpeaking());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    /** Robolectric's engine reports the chunk started, then done: step to the start. */
    private void stepTo(int status) {
        // Runs one task at a time, at most six, because running the whole queue would carry the
        // status past speaking into done.
        for (int i = 0; i < 6 && activity.speechStatus != status; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(status, activity.speechStatus);
    }

    private static int icon(View key) {
        // Reads which resource the key's icon was created from.
        return shadowOf(((ImageView) key.findViewById(R.id.main_icon_button_icon)).getDrawable()).getCreatedFromResId();
    }
}
