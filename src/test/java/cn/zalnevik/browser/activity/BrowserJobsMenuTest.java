/*
 * Drives the browser screen through Robolectric the way a user would, using menu entries, raw
 * touches, popup taps and page callbacks, and checks the effects on settings, the window, started
 * intents, saved files and stored block records. setUp opens a fresh BrowserActivity on one page
 * before every test. The TallWebView shadow gives every WebView a 5000-pixel page at scale 1 and a
 * fixed one-image archive, so fast scroll and image saving have something to work on. Work posted
 * to the main looper by menus, dialogs and page callbacks only runs when idle is called, so every
 * step is followed by one. The ad-filter tests first wait for the filter's loader threads, so that
 * rules added during the test are kept.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import android.support.design.widget.CoordinatorLayout;

import cn.zalnevik.R;
import cn.zalnevik.bean.BlockRecord;
import cn.zalnevik.bean.ScriptItem;
import cn.zalnevik.browser.adblock.AdFilter;
import cn.zalnevik.bean.WebApp;
import cn.zalnevik.browser.widget.MenuItemView;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.helper.dao.BlockRecordDao;
import cn.zalnevik.helper.dao.ScriptRuleDao;
import cn.zalnevik.helper.dao.WebAppDao;
import cn.zalnevik.jsbridge.BrowserWebView;
import cn.zalnevik.settings.AdvancedSettings;
import cn.zalnevik.settings.AppSettings;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The rest of B9, B13 and B19: rotation, fast scroll, hiding bars, selection share, page images, site menus; A1, A5. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserJobsMenuTest.TallWebView.class)
public class BrowserJobsMenuTest {

    /** Robolectric's WebView with a tall page and an archive (MHT holding one image) as a real one saves. */
    @Implements(WebView.class)
    public static class TallWebView extends ShadowWebView {
        /**
         * Reports a fixed content height, so that together with the scale of 1 below the
         * fast-scroll thumb has a page range to map drags onto.
         */
        @Implementation
        protected int getContentHeight() {
            return 5000;
        }

        @Implementation
        protected float getScale() {
            return 1F;
        }

        /**
         * Writes the fixed archive to the path the caller asked for and hands that path back, so
         * the caller's archive parsing runs on real file content.
         */
        @Implementation
        protected void saveWebArchive(String path, boolean autoname, ValueCallback<String> callback) {
            try (FileWriter out = new FileWriter(path)) {
                out.write("MIME-Version: 1.0\r\nContent-Type: multipart/related; boundary=\"B\"\r\n\r\n--B\r\n"
                        + "Content-Type: text/html\r\nContent-Location: https://example.org/a.html\r\n\r\n<img src=q.png>\r\n"
                        + "--B\r\nContent-Type: image/png\r\nContent-Location: https://example.org/q.png\r\n\r\nPNGDATA\r\n--B--\r\n");
            } catch (Exception e) {
                // On a write failure the callback receives null instead of a path.
                path = null;
            }
            // The callback runs synchronously, so the whole save-and-parse flow finishes inside
            // the test step that asked for the archive.
            callback.onReceiveValue(path);
        }
    }

    /**
     * Rebuilt by setUp before every test; no test reuses another's activity.
     */
    private BrowserActivity activity;

    @Before
    public void setUp() {
        // Starts the activity on a single page and takes the running instance from the returned
        // controller.
        activity = BrowserStart.start("https://example.org/a.html").get();
        // the page's title arrives: the address bar takes the page's address
        shadowOf(page()).getWebChromeClient().onReceivedTitle(page(), "示例");
        // Runs the work the title callback posted, so the address bar is settled before any test
        // begins.
        idle();
    }

    private BrowserWebView page() {
        // Read again on every call, so helpers always act on whichever tab is current at that
        // moment.
        return activity.tabList.currentWebView();
    }

    private static void idle() {
        // Runs every task queued on the main looper up to now; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps entry item of the last popup menu shown. */
    private void pick(int item) {
        // Idling first lets the popup posted by the previous click actually appear. Entries are
        // then found by a tag equal to their Integer position, so item 0 is the first entry.
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewWithTag(item).performClick();
        idle();
    }

    private void touch(View v, int action, long down, long at, float y) {
        // All events of one gesture share the same down time, so the view treats them as one
        // gesture. The x coordinate is fixed at 10 and only y varies.
        MotionEvent e = MotionEvent.obtain(down, at, action, 10, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void rotationLockFollowsTheSensor() {
        // Menu entry type 7 is the rotation-lock toggle; after the click, the orientation listener
        // decides the requested orientation.
        new MenuItemView(activity, 7, activity).performClick();
        assertTrue(AppSettings.getInstance().isLockScreen());
        // the accelerometer reports the device turned on its side, then upright
        activity.orientationListener.onOrientationChanged(270);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.orientationListener.onOrientationChanged(10);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void flingShowsTheThumbWhoseDragScrollsThePage() {
        BrowserWebView web = page();
        long t = SystemClock.uptimeMillis();
        // Down at y 400, a move to 300, then up at 100 within 20 ms makes a fast upward fling,
        // which shows the thumb and hides the WebView's own scroll bar.
        touch(web, MotionEvent.ACTION_DOWN, t, t, 400);
        touch(web, MotionEvent.ACTION_MOVE, t, t + 10, 300);
        touch(web, MotionEvent.ACTION_UP, t, t + 20, 100);
        assertEquals(View.VISIBLE, activity.seekView.getVisibility());
        assertFalse(web.isVerticalScrollBarEnabled());

        // Dragging the thumb from y 0 to 50 must move both the thumb and the page; the 5000-pixel
        // content height gives the page room to scroll.
        touch(activity.seekView, MotionEvent.ACTION_DOWN, t, t + 30, 0);
        touch(activity.seekView, MotionEvent.ACTION_MOVE, t, t + 40, 50);
        touch(activity.seekView, MotionEvent.ACTION_UP, t, t + 50, 50);
        assertTrue(activity.seekView.getTranslationY() > 0);
        assertTrue(web.getScrollY() > 0);
        // Three seconds without touches lets the delayed hide run: the thumb becomes invisible and
        // the native scroll bar comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, activity.seekView.getVisibility());
        assertTrue(web.isVerticalScrollBarEnabled());
    }

    @Test
    public void barsHideOnScrollWhenSet() {
        // With the default setting the content has no scroll behavior and the page does not take
        // part in nested scrolling, so the bars stay put.
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) activity.contentLayout.getLayoutParams();
        assertNull(lp.getBehavior());
        assertFalse(page().isNestedScrollingEnabled());
        // Turning fullscreen on has no effect until refreshTabLayout rebuilds the layout, which
        // attaches the behavior, drops the top margin and enables nested scrolling.
        AppSettings.getInstance().setFullscreen(true);
        activity.refreshTabLayout();
        lp = (CoordinatorLayout.LayoutParams) activity.contentLayout.getLayoutParams();
        assertNotNull(lp.getBehavior());
        assertEquals(0, lp.topMargin);
        assertTrue(page().isNestedScrollingEnabled());
        // Reset at the end because the settings instance outlives this test.
        AppSettings.getInstance().setFullscreen(false);
    }

    @Test
    public void selectedTextIsShared() {
        BrowserWebView web = page();
        // The callback adds no entries of its own. The test relies on the WebView putting the
        // share entry into the floating mode's menu.
        ActionMode mode = web.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) {
                return true;
            }

            public boolean onPrepareActionMode(ActionMode m, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode m, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode m) {
            }
        }, ActionMode.TYPE_FLOATING);
        mode.getMenu().performIdentifierAction(R.id.selection_share, 0);
        // The share entry asks the page for the selection by script. The answer arrives as a JSON
        // string with its quotes, and the sent text has them removed.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"选中的字\"");
        // Sharing starts a chooser whose EXTRA_INTENT is the SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("选中的字", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pageImagesAreSavedToThePicturesFolder() throws Exception {
        // showPageInfo runs a page script first; its answer is given as null, and the flow must
        // still go on to archive the page and save the archive's image.
        page().setTitle("图集");
        activity.showPageInfo();
        shadowOf(page()).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        idle();
        File[] saved = new File[1];
        // The folder is searched recursively because the test does not fix the subfolder name; if
        // nothing matches, saved[0] stays null and the read below fails the test.
        Files.walk(new File(StoragePaths.picturesMetaDir).toPath())
                .filter(f -> f.toString().endsWith("q.png")).forEach(f -> saved[0] = f.toFile());
        // Trimmed because the image part's body in the archive is followed by a line break before
        // the boundary.
        assertEquals("PNGDATA", new String(Files.readAllBytes(saved[0].toPath()), "UTF-8").trim());
    }

    @Test
    public void siteMenuShortcutSettingsAndScripts() {
        // This special address opens a guide dialog; its positive button leads to the system's
        // application details settings.
        activity.openUrlInCurrent("topright:putshortcut");
        idle();
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Entry 3 of the site menu opens HostSettingActivity, keyed by the current page's host.
        activity.addressBar.showMenuFromJson(null);
        pick(3);
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals("cn.zalnevik.activity.HostSettingActivity", site.getComponent().getClassName());
        assertEquals("example.org", site.getStringExtra("key"));

        // A web app with id 77 and a script built with that same number for the page's host must
        // appear as the first row of the script list under site-menu entry 6.
        WebApp app = new WebApp();
        app.id = 77;
        app.name = "应用";
        WebAppDao.getInstance().save(app);
        ScriptItem script = new ScriptItem(77);
        script.name = "脚本";
        script.host = "example.org";
        script.url = "https://example.org/s.js";
        ScriptRuleDao.getInstance().save(script);
        activity.addressBar.showMenuFromJson(null);
        pick(6);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("脚本", list.getListView().getAdapter().getItem(0));
    }

    @Test
    public void adBlockMenuTogglesSiteRulesAndListsIntercepted() {
        // Tapping the tab-count view opens the ad-block menu. The loop runs twice so each toggle
        // is checked in both directions and ends in its starting state.
        View count = activity.addressBar.findViewById(R.id.tab_count);
        AdFilter filter = AdFilter.getInstance();
        for (int i = 0; i < 2; i++) {
            boolean white = filter.isWhiteListed("example.org");
            boolean third = filter.isThirdPartyDomain("example.org");
            count.performClick();
            pick(0);
            assertEquals(!white, filter.isWhiteListed("example.org"));
            count.performClick();
            pick(1);
            assertEquals(!third, filter.isThirdPartyDomain("example.org"));
        }
        count.performClick();
        // Entry 4 opens the intercepted-request list for the page's host.
        pick(4);
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlockListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("example.org", list.getStringExtra("key"));
    }

    /** Waits for the ad filter's rule loading, so rules added now are not cleared by it. */
    private static void awaitFilter() throws InterruptedException {
        // getInstance comes first so the loader threads exist. Each thread whose class is nested
        // in AdFilter is then joined for up to ten seconds.
        AdFilter.getInstance();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(AdFilter.class.getName() + "$")) {
                t.join(10000);
            }
        }
    }

    /** Loads url in the current page and lets it finish; gives the last script the page was asked to run. */
    private String finished(String url) {
        BrowserWebView web = page();
        // The page is finished by hand because Robolectric never finishes a load. The
        // element-hiding CSS is injected by script and read back here.
        web.loadUrl(url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** A1: a finished page hides what its host's and the generic rules select; nothing when whitelisted or off. */
    @Test
    public void elementHidingRulesReachFinishedPages() throws Exception {
        // Without this wait, the rule loading could clear the user rules added below.
        awaitFilter();
        AdFilter.getInstance().addUserRule("shop-demo.test##.sponsor-box");
        AdFilter.getInstance().addUserRule("##.banner-ad");
        String hide = finished("http://www.shop-demo.test/");
        // Both the host rule and the generic rule must produce display:none CSS for this host.
        assertTrue(hide.contains(".sponsor-box{display:none") && hide.contains(".banner-ad{display:none"));
        AdvancedSettings.getInstance().setAdBlockEnabled(false);
        // A fresh path is loaded each time, so every check reads the script produced by its own
        // finished page.
        assertFalse(finished("http://www.shop-demo.test/b").contains(".sponsor-box"));
        AdvancedSettings.getInstance().setAdBlockEnabled(true);
        // This rule whitelists the host, after which even the generic rule is not injected.
        AdFilter.getInstance().addUserRule("shop-demo.test==white-list");
        assertFalse(finished("http://www.shop-demo.test/c").contains(".banner-ad"));
    }

    /** A5: with 记录拦截 on, blocked requests of a page are recorded once for its host with their rule; off, none. */
    @Test
    public void blockedRequestsAreRecordedForTheSite() throws Exception {
        // Two blocking rules are added. Only adserver requests match while logging is on, so two
        // blocked requests there must collapse into a single record for the page's host.
        awaitFilter();
        AdFilter.getInstance().addUserRule("||adserver-zed.test^");
        AdFilter.getInstance().addUserRule("||tracker-zed.test^");
        AdvancedSettings.getInstance().setLogEnabled(true);
        BrowserWebView web = page();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // onPageStarted fixes the page whose host blocked requests are recorded under; the
        // unblocked css request adds nothing.
        client.onPageStarted(web, "http://www.news-site.test/", null);
        for (String url : new String[]{"http://adserver-zed.test/a.js", "http://adserver-zed.test/b.png", "http://www.news-site.test/c.css"}) {
            client.shouldInterceptRequest(web, url);
        }
        List<BlockRecord> records = BlockRecordDao.getInstance().listByHost("www.news-site.test");
        assertEquals(1, records.size());
        assertEquals("||adserver-zed.test^", records.get(0).getRule());
        // With logging off, the tracker request is still handled, but the record count stays at 1.
        AdvancedSettings.getInstance().setLogEnabled(false);
        client.shouldInterceptRequest(web, "http://tracker-zed.test/t.js");
        assertEquals(1, BlockRecordDao.getInstance().listByHost("www.news-site.test").size());
        // a request whose referer marker is not base64 is still answered (fetched without it)
        assertNotNull(client.shouldInterceptRequest(web, "http://127.0.0.1:9/x?base64=abcde"));
    }
}
