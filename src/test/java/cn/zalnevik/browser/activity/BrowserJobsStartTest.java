/*
 * Covers starting the browser and its everyday navigation: launch URL and state restore through
 * the splash screen, the address bar and suggestions, view and search intents, links, back,
 * forward, home, reload, exit, swipes, tabs, start-page shortcuts and every main-menu entry. setUp
 * resets the listed settings and storage singletons through TestDb, so no test sees another's
 * state. Each test then starts its own activity with BrowserStart and acts only through the
 * activity's own methods, key events, touch events, bridge calls or view clicks. Results are read
 * from the current tab's WebView shadow, the tab list and the intents the activity started.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import cn.zalnevik.SplashActivity;
import cn.zalnevik.browser.R;
import cn.zalnevik.jsbridge.BrowserWebView;
import cn.zalnevik.jsbridge.JsBridge;
import cn.zalnevik.settings.SearchSettings;

import cn.zalnevik.TestDb;
import cn.zalnevik.browser.adblock.BookmarkManager;
import cn.zalnevik.browser.adapter.OverlayHelper;
import cn.zalnevik.browser.adblock.PendingFlags;
import cn.zalnevik.data.ShortcutSync;
import cn.zalnevik.database.DataPreloader;
import cn.zalnevik.database.RecordDao;
import cn.zalnevik.settings.DisplaySettings;
import cn.zalnevik.settings.HistorySettings;
import cn.zalnevik.settings.LayoutSettings;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.browser.view.BottomMenu;
import cn.zalnevik.browser.view.StartPageView;
import cn.zalnevik.browser.widget.MenuItemView;
import cn.zalnevik.model.config.ThemeSettings;
import cn.zalnevik.settings.AdvancedSettings;
import cn.zalnevik.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.mockito.Mockito;

/** Start, address bar, intents, navigation, tabs and the main menu, each started as the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsStartTest {
    private static final String A = "https://example.org/a";
    private static final String B = "https://example.org/b";

    @Before
    public void setUp() throws Exception {
        // Clears the cached instances of these singletons so each test starts from fresh settings,
        // bookmarks and records.
        TestDb.resetSingletons(AppSettings.class, AdvancedSettings.class, SearchSettings.class, DisplaySettings.class,
                LayoutSettings.class, HistorySettings.class, BookmarkManager.class, RecordDao.class,
                DataPreloader.class, PendingFlags.class, ShortcutSync.class);
    }

    private static String loaded(BrowserActivity a) {
        // Reads the last URL loaded into the current tab, which is where every navigation in these
        // tests ends up.
        return shadowOf(a.tabList.currentWebView()).getLastLoadedUrl();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into the address bar and presses Enter. */
    private static void type(BrowserActivity a, String text) {
        // Edit mode is entered first so the input field is active; Enter then submits whatever
        // text was set.
        a.addressBar.enterEditMode();
        EditText input = a.addressBar.findViewById(R.id.address_url);
        input.setText(text);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    @Test
    public void startPassesLaunchUrlAndRestartRestoresTabs() {
        ActivityController<BrowserActivity> c = BrowserStart.start(A);
        BrowserActivity a = c.get();
        assertEquals(A, loaded(a));
        // A second tab is opened and becomes current, so the saved state holds two tabs with B in
        // front.
        a.openNewTab(B);
        idle();
        assertEquals(2, a.tabList.size());

        Bundle state = new Bundle();
        c.saveInstanceState(state);
        // Recreating with an empty intent and the saved state sends the user to SplashActivity,
        // carrying the stored last URL, and finishes this instance.
        ActivityController<BrowserActivity> again =
                Robolectric.buildActivity(BrowserActivity.class, new Intent()).create(state);
        Intent splash = shadowOf(again.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(AppSettings.getInstance().getLastUrl(), splash.getDataString());
        assertTrue(again.get().isFinishing());

        SplashActivity s = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // The splash screen moves on after a short delay; 50 ms of looper time is enough for it to
        // start BrowserActivity.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        BrowserActivity restored = Robolectric.buildActivity(BrowserActivity.class, next).setup().get();
        idle();
        assertEquals(2, restored.tabList.size());
        // The restored activity rebuilds both tabs and brings back B as the current page.
        assertEquals(B, restored.tabList.currentWebView().getShowUrl());
    }

    @Test
    public void addressBarLoadsUrlOrSearchesWithChosenEngine() {
        BrowserActivity a = BrowserStart.start(A).get();
        type(a, "example.com/x");
        assertEquals("http://example.com/x", loaded(a));

        String[] templates = a.getResources().getStringArray(R.array.search_engine_urls);
        android.content.res.TypedArray icons = a.getResources().obtainTypedArray(R.array.browser_colors);
        // The engine is chosen by the resource id at index 1 of the colour array, and index 1 of
        // the template array is the matching URL pattern, with the query put in place of %s.
        SearchSettings.getInstance().setEngineRes(icons.getResourceId(1, 0));
        icons.recycle();
        type(a, "robolectric");
        assertEquals(String.format(templates[1], "robolectric"), loaded(a));
    }

    @Test
    public void suggestionTappedSearchesAndFillCopies() {
        BrowserActivity a = BrowserStart.start(A).get();
        // One stored history entry, so typing a prefix of it must give exactly one suggestion row.
        cn.zalnevik.io.SearchHistory.add("kotlin");
        a.addressBar.enterEditMode();
        EditText input = a.addressBar.findViewById(R.id.address_url);
        input.setText("kot");
        ListView list = a.suggestView.findViewById(R.id.suggest_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        idle();
        assertTrue(loaded(a), loaded(a).contains("kotlin"));

        a.addressBar.enterEditMode();
        // The row's action button copies the suggestion into the input instead of searching.
        row.findViewById(R.id.suggest_action).performClick();
        assertEquals("kotlin", input.getText().toString());
    }

    @Test
    public void viewAndSearchIntentsOpenNewTabs() {
        ActivityController<BrowserActivity> c = BrowserStart.start(A);
        BrowserActivity a = c.get();
        // Each new intent opens its own tab: VIEW loads its address, and SEARCH searches its
        // "query" extra.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(B)));
        idle();
        assertEquals(2, a.tabList.size());
        assertEquals(B, loaded(a));
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "zebra"));
        idle();
        assertEquals(3, a.tabList.size());
        assertTrue(loaded(a).contains("zebra"));
    }

    @Test
    public void linkBackForwardHomeReloadAndExit() {
        BrowserActivity a = BrowserStart.start(A).get();
        BrowserWebView first = a.tabList.currentWebView();
        WebViewClient client = shadowOf(first).getWebViewClient();
        // The touch-up time is set to now before the override, as a real tap on the link would
        // leave it; the override must then take the load and open B.
        a.lastTouchUpTime = System.currentTimeMillis();
        assertTrue(client.shouldOverrideUrlLoading(first, B));
        idle();
        assertEquals(B, loaded(a));

        // Back and forward move between the tab's pages, so the current WebView's own URL changes
        // between A and B.
        a.goBack(false);
        idle();
        assertEquals(A, a.tabList.currentWebView().getUrl());
        a.goForward();
        idle();
        assertEquals(B, a.tabList.currentWebView().getUrl());

        a.reloadPage();
        // Reload acts on the current WebView exactly once.
        assertEquals(1, shadowOf(a.tabList.currentWebView()).getReloadInvocations());

        a.goHome();
        idle();
        assertEquals(LayoutSettings.getInstance().getHomepage(),
                a.tabList.currentWebView().getShowUrl());

        // 最后一页：第一次返回只提示，两秒内再按退出
        while (a.tabList.currentPageIndex() > 0) {
            a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        // 第一页有页内跳转的历史：返回键先在页内后退
        BrowserWebView slot0 = a.tabList.currentWebView();
        // Two history entries inside the first page make the first back press go back within the
        // page rather than leave it.
        shadowOf(slot0).pushEntryToHistory(A);
        shadowOf(slot0).pushEntryToHistory(A + "#more");
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(slot0).getGoBackInvocations());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    /** A finger moves across the page from fromX to toX (Robolectric's WebView has no size, so it gets the press itself). */
    private static void swipe(BrowserActivity a, float fromX, float toX) {
        long t = android.os.SystemClock.uptimeMillis();
        // The down event is also given to the WebView directly, because it has no size here and
        // would not receive it through the activity.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0);
        a.dispatchTouchEvent(down);
        a.tabList.currentWebView().dispatchTouchEvent(down);
        for (int i = 1; i <= 10; i++) {
            // Ten evenly spaced moves, 10 ms apart, then an up at 110 ms: a steady horizontal
            // swipe at y 200.
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 200, 0));
        }
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, 200, 0));
        idle();
    }

    @Test
    public void swipeGoesBackAndForward() {
        BrowserActivity a = BrowserStart.start(A).get();
        BrowserWebView first = a.tabList.currentWebView();
        a.lastTouchUpTime = System.currentTimeMillis();
        assertTrue(shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, B));
        idle();
        BrowserWebView second = a.tabList.currentWebView();
        // Finishing the second page first lets the swipe gesture act on it.
        shadowOf(second).getWebViewClient().onPageFinished(second, B);
        // Left to right goes back and right to left goes forward; on the first page a further
        // right swipe stays on A and does not close the activity.
        swipe(a, 20, 300);
        assertEquals(A, a.tabList.currentWebView().getUrl());
        swipe(a, 300, 20);
        assertEquals(B, a.tabList.currentWebView().getUrl());
        a.goBack(false);
        idle();
        swipe(a, 20, 300);
        assertEquals(A, a.tabList.currentWebView().getUrl());
        assertFalse(a.isFinishing());
    }

    @Test
    public void tabsNewBackgroundSwitchCloseAndCloseOthers() {
        BrowserActivity a = BrowserStart.start(A).get();
        // A background tab is appended but index 0 stays current, while a new tab becomes current
        // at the end, index 2.
        a.openBackgroundTab(B);
        idle();
        assertEquals(2, a.tabList.size());
        assertEquals(0, a.tabList.current);
        a.openNewTab("https://example.org/c");
        idle();
        assertEquals(2, a.tabList.current);
        a.switchTab(1);
        idle();
        assertEquals(B, a.tabList.currentWebView().getShowUrl());
        // Closing the current tab leaves two tabs and moves the current one away from B.
        a.closeTab(1);
        idle();
        assertEquals(2, a.tabList.size());
        assertNotEquals(B, a.tabList.currentWebView().getShowUrl());
        a.closeOtherTabs();
        idle();
        assertEquals(1, a.tabList.size());
    }

    private static StartPageView startPage(BrowserActivity a) {
        BrowserWebView home = a.tabList.currentWebView();
        // The start page is a child view of the home WebView; the test fails if none is found.
        for (int i = 0; i < home.getChildCount(); i++) {
            if (home.getChildAt(i) instanceof StartPageView) {
                return (StartPageView) home.getChildAt(i);
            }
        }
        throw new AssertionError("no start page in " + home.getShowUrl());
    }

    private static List<String> titles(GridView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Builds each cell from the adapter, so the titles are read without laying out the
            // grid.
            View cell = grid.getAdapter().getView(i, null, grid);
            out.add(((TextView) cell.findViewById(R.id.app_title)).getText().toString());
        }
        return out;
    }

    @Test
    public void homeShortcutAddedShowsOnStartPageAndIsRemovedInEditMode() throws Exception {
        // 图标地址指向本机一个不开的端口：取图失败，快捷方式照样存下
        String icon = System.setProperty("home.icon.url", "http://127.0.0.1:9/%s.png");
        BrowserActivity a = BrowserStart.start(A).get();
        a.tabList.currentWebView().setTitle("示例");
        a.openUrlInCurrent("topright:puthome");
        // The shortcut is saved off the main thread, so the test polls for up to about five
        // seconds until one with address A exists.
        for (int i = 0; i < 100 && BookmarkManager.getInstance().getShortcuts().stream()
                .noneMatch(x -> A.equals(x.getUrl())); i++) {
            Thread.sleep(50);
        }
        idle();
        a.goHome();
        idle();
        GridView grid = (GridView) startPage(a).getChildAt(0);
        List<String> shown = titles(grid);
        assertTrue(shown.toString(), shown.contains("示例"));
        int at = shown.indexOf("示例");

        // A long press enters edit mode, in which a tap removes the tapped shortcut.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, at, at);
        grid.performItemClick(null, at, at);
        assertFalse(titles(grid).contains("示例"));
        // 返回键退出编辑
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(OverlayHelper.isActive());

        // “添加”打开 meta:add，页面经 meta.putHome 加入两个快捷方式：起始页画出它们的颜色图标，点按打开网址
        grid.performItemClick(null, titles(grid).indexOf("添加"), 0);
        idle();
        BrowserWebView add = a.tabList.currentWebView();
        assertTrue(String.valueOf(shadowOf(add).getLastLoadDataWithBaseURL().data).contains("meta.putHome("));
        JsBridge meta = (JsBridge) shadowOf(add).getJavascriptInterface("meta");
        meta.putHome(A + "1", "", "甲", System.currentTimeMillis());
        meta.putHome(A + "2", "", "乙", System.currentTimeMillis());
        idle();
        // Each round goes back to the start page, checks that the shortcut shows a plain colour
        // icon, and taps it, which must load its address.
        for (int i = 1; i <= 2; i++) {
            a.goBack(false);
            idle();
            grid = (GridView) startPage(a).getChildAt(0);
            int at2 = titles(grid).indexOf(i == 1 ? "甲" : "乙");
            View cell = grid.getAdapter().getView(at2, null, grid);
            assertTrue(((ImageView) cell.findViewById(R.id.app_icon)).getDrawable() instanceof ColorDrawable);
            grid.performItemClick(cell, at2, at2);
            idle();
            assertEquals(A + i, loaded(a));
        }
        TestDb.restoreProperty("home.icon.url", icon);
    }

    @Test
    public void eachMainMenuEntryReachesItsJob() throws Exception {
        BrowserActivity a = BrowserStart.start(A).get();
        BrowserCallback cb = Mockito.mock(BrowserCallback.class);
        BottomMenu menu = new BottomMenu(a, cb);
        // The menu's type list is read through reflection. Its order must match the order in which
        // the entries are found row by row, so each entry is paired with its type.
        java.lang.reflect.Field f = BottomMenu.class.getDeclaredField("TYPES");
        f.setAccessible(true);
        int[] types = (int[]) f.get(null);
        List<MenuItemView> items = new ArrayList<>();
        for (int r = 0; r < menu.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) menu.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof MenuItemView) {
                    items.add((MenuItemView) row.getChildAt(i));
                }
            }
        }
        assertEquals(types.length, items.size());
        for (int i = 0; i < items.size(); i++) {
            int type = types[i];
            Mockito.clearInvocations(cb);
            AppSettings s = AppSettings.getInstance();
            // Each toggle's value is recorded before the click, so a toggle entry can be checked
            // for having flipped.
            boolean night = ThemeSettings.isNightMode(), lock = s.isLockScreen(), full = s.isFullscreen();
            boolean noImage = s.isNoImage(), sniffer = s.isSniffer();
            boolean adblock = AdvancedSettings.getInstance().isAdBlockEnabled();
            items.get(i).performClick();
            Intent started = shadowOf(a).getNextStartedActivity();
            // An entry counts as reaching its job if the callback got any call other than closing
            // or hiding an overlay.
            boolean reached = Mockito.mockingDetails(cb).getInvocations().stream()
                    .map(inv -> inv.getMethod().getName())
                    .anyMatch(n -> !n.equals("closeTopOverlay") && !n.equals("hideOverlay"));
            String what = "type " + type;
            switch (type) {
                case 6: assertNotEquals(what, night, ThemeSettings.isNightMode()); break;
                case 7: assertNotEquals(what, lock, s.isLockScreen()); break;
                case 8: assertEquals(what, SettingActivity.class.getName(), started.getComponent().getClassName()); break;
                case 11: assertNotEquals(what, full, s.isFullscreen()); break;
                case 12: assertNotEquals(what, noImage, s.isNoImage()); break;
                case 13: assertNotEquals(what, adblock, AdvancedSettings.getInstance().isAdBlockEnabled()); break;
                case 21: assertNotEquals(what, sniffer, s.isSniffer()); break;
                default: break;
            }
            // Types 8 and 12 are exempt from the callback check: type 8 must start SettingActivity
            // and type 12 must flip the no-image setting.
            if (type != 8 && type != 12) {
                assertTrue(what, reached);
            }
        }
        // Night mode is reset because the loop flips it and it is not among the singletons reset
        // in setUp.
        ThemeSettings.setNightMode(false);
    }
}
