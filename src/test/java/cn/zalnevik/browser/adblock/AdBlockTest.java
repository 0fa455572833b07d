/*
 * Runs the ad filter and its settings, rule and source screens under Robolectric, against rule
 * lists served by an HttpServer on 127.0.0.1. setUp starts the server, points the two list-URL
 * system properties at it and resets the filter and DAO singletons. The filter then loads its
 * sources on threads nested in AdFilter, and awaitLoads joins those threads before asserts and
 * before the server stops. Helpers tap the toolbar's last child, pick a popup row across its two
 * lists and confirm the input dialog, idling the main looper after each so screen updates land.
 * blocked asks the filter about a request made from a page on host page.test.
 */
package cn.zalnevik.browser.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import cn.zalnevik.TestDb;
import cn.zalnevik.browser.R;
import cn.zalnevik.browser.activity.AdbRuleActivity;
import cn.zalnevik.browser.activity.AdbSettingActivity;
import cn.zalnevik.browser.activity.AdbSrcActivity;
import cn.zalnevik.browser.tab.PageRecord;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.database.AdRuleDao;
import cn.zalnevik.database.AdSourceDao;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Ad filter and its screens as the user runs them; rule sources are served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AdBlockTest {

    private HttpServer server;
    private String base, metaList, easyList;
    /**
     * Set from the test thread and read on the server's handler thread, hence volatile; while it
     * is true, each response waits 300 ms.
     */
    private volatile boolean slow;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                Thread.sleep(slow ? 300 : 0);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // /easy.txt returns one blocking rule; every other path returns a tracker.test rule
            // and an element-hiding rule for shop.test.
            byte[] body = (path.equals("/easy.txt") ? "||easy.test^\n" : "||tracker.test^\nshop.test##.promo\n").getBytes("UTF-8");
            // The length sent is the byte count of the UTF-8 body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // setProperty returns the earlier values, which are kept so tearDown can restore them.
        metaList = System.setProperty("adb.metalist.url", base + "/meta.txt");
        easyList = System.setProperty("adb.easylist.url", base + "/easy.txt");
        // After the reset, the next getInstance builds each of these with empty state.
        TestDb.resetSingletons(AdFilter.class, AdSourceDao.class, AdRuleDao.class, PendingFlags.class);
    }

    @After
    public void tearDown() throws Exception {
        // Loader threads are joined while the server still answers their requests.
        awaitLoads();
        server.stop(0);
        TestDb.restoreProperty("adb.metalist.url", metaList);
        TestDb.restoreProperty("adb.easylist.url", easyList);
    }

    private static void awaitLoads() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Matches threads whose class is nested in AdFilter; each gets up to 10 s, and join
            // returns at once for threads already ended.
            if (t.getClass().getName().startsWith(AdFilter.class.getName() + "$")) {
                t.join(10000);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the toolbar's action button and then the menu item at index. */
    private static void menu(Activity activity, int toolbarId, int index) {
        ViewGroup bar = (ViewGroup) activity.findViewById(toolbarId);
        // The action button is the toolbar's last child.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        choose(index);
    }

    private static void choose(int index) {
        // The index counts options_top rows first, then options_list rows: with two top rows,
        // index 2 is list row 0.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup top = (ViewGroup) content.findViewById(R.id.options_top);
        ViewGroup list = (ViewGroup) content.findViewById(R.id.options_list);
        (index < top.getChildCount() ? top.getChildAt(index) : list.getChildAt(index - top.getChildCount())).performClick();
        idle();
    }

    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input)).setText(text);
        // Sets dialog_input, presses OK, then idles so the result is applied.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static boolean blocked(String url) {
        return AdFilter.getInstance().shouldBlock("page.test", url);
    }

    @Test
    public void ruleAddedOnSettingsScreenBlocksUntilToggledOff() throws Exception {
        ActivityController<AdbSettingActivity> settings = Robolectric.buildActivity(AdbSettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AdbSettingActivity.class)).setup();
        // Creating the screen starts the filter's loads; waiting keeps them from changing the
        // groups during the steps below.
        awaitLoads();
        ListView groups = (ListView) settings.get().findViewById(R.id.h_adb_setting_list);
        menu(settings.get(), R.id.h_adb_setting_toolbar, 0);
        // An empty rule adds no group.
        answer("");
        assertEquals(0, groups.getAdapter().getCount());
        menu(settings.get(), R.id.h_adb_setting_toolbar, 0);
        answer("||ads.test^");
        // The new rule blocks at once and forms one group.
        assertTrue(blocked("http://ads.test/banner.js"));
        assertEquals(1, groups.getAdapter().getCount());

        // the group opens its rules; the rule's menu item 2 turns it off
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        // Tapping the group starts the rule screen with "host" as its key.
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals("host", next.getStringExtra("key"));
        Activity rules = Robolectric.buildActivity(AdbRuleActivity.class, next).setup().get();
        ListView list = (ListView) rules.findViewById(R.id.h_adb_rules_list);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // Long-presses rule row 0 and takes menu row 2, which turns the rule off.
        choose(2);
        assertFalse(blocked("http://ads.test/banner.js"));

        // clearing the group: the settings screen rebuilds its groups when it comes back
        menu(rules, R.id.h_adb_rules_toolbar, 1);
        // Menu row 1 of the rule screen clears the group; pausing and resuming the settings screen
        // makes it rebuild, leaving no groups.
        settings.pause().resume();
        assertEquals(0, groups.getAdapter().getCount());
    }

    @Test
    public void sourceAddedByUrlIsDownloadedAndApplied() throws Exception {
        // program start (SplashActivity) loads the filter; the first run installs the default sources
        AdFilter.getInstance();
        awaitLoads();
        Activity src = Robolectric.buildActivity(AdbSrcActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AdbSrcActivity.class)).setup().get();
        ListView list = (ListView) src.findViewById(R.id.adb_src_list);
        // The first run installs two default sources, and the rules of both are in force.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(blocked("http://ads.example/a.js"));
        assertTrue(blocked("http://easy.test/a.js"));

        menu(src, R.id.adb_src_toolbar, 1);
        // An ftp URL adds no source; the count reaches 3 below only through the http one.
        answer("ftp://127.0.0.1/list.txt");
        menu(src, R.id.adb_src_toolbar, 1);
        String url = base + "/extra.txt";
        answer(url);
        // Polls up to about 5 s, idling each round so the download's result reaches the list.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 3; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(3, list.getAdapter().getCount());
        // The downloaded list is stored in adbDir under the URL's hashCode, and its rules apply:
        // tracker.test is blocked and shop.test pages get the .promo selector.
        assertTrue(new File(StoragePaths.adbDir + "/" + url.hashCode()).exists());
        assertTrue(blocked("http://tracker.test/t.js"));
        assertTrue(AdFilter.getInstance().getDomainRulesJson("http://www.shop.test/").contains(".promo"));

        // a source deleted while a new screen fetches the sizes: the sizes of the others still come
        slow = true;
        list = (ListView) Robolectric.buildActivity(AdbSrcActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AdbSrcActivity.class)).setup().get().findViewById(R.id.adb_src_list);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        // Long-pressing row 2 and taking menu row 2 deletes that source.
        choose(2);
        // Waits up to about 3 s for row 1's size to arrive, which clears its isDirty flag.
        for (int i = 0; i < 60 && ((PageRecord) list.getAdapter().getItem(1)).isDirty; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(((PageRecord) list.getAdapter().getItem(1)).isDirty);
    }

    @Test
    public void pagesReadRulesWhileTheyLoad() throws Exception {
        StringBuilder rules = new StringBuilder();
        // Builds 50000 generic element-hiding rules, one per line, a file big enough that its load
        // overlaps the reads below.
        for (int i = 0; i < 50000; i++) {
            rules.append("##.ad-").append(i).append('\n');
        }
        // Written under the easy.txt source's URL hashCode in adbDir, before the filter is
        // created, so the filter loads it from there.
        File file = new File(StoragePaths.adbDir + "/" + (base + "/easy.txt").hashCode());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), rules.toString().getBytes("UTF-8"));
        AdFilter filter = AdFilter.getInstance();
        Thread loader = null;
        // The last matching thread found is taken as the loader.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(AdFilter.class.getName() + "$")) {
                loader = t;
            }
        }
        // Reads rules and checks a block from this thread while the loader is still running; if no
        // loader was found, the loop is skipped.
        while (loader != null && loader.isAlive()) {
            filter.getRulesForHost("http://page.test/");
            blocked("http://ads.example/a.js");
        }
        // Once loading is done, every generic rule applies to page.test.
        assertEquals(50000, filter.getRulesForHost("http://page.test/").size());
    }

    @Test
    public void ruleSyntax() throws Exception {
        AdFilter filter = AdFilter.getInstance();
        // Waits for the default sources, so they can't change state during the checks.
        awaitLoads();
        // The rules cover a domain anchor, a start anchor, a wildcard, an exception, a $domain
        // option, element hiding, and the ==white-list and ==3p-block host options.
        for (String rule : new String[]{"||ads.test^", "|http://start.test/ad", "/track/*.gif", "@@||ads.test/ok/*",
                "/popup.js$domain=news.test", "news.test##.ad-box", "good.test==white-list", "third.test==3p-block"}) {
            filter.addUserRule(rule);
        }
        // ||ads.test^ matches subdomains such as cdn.ads.test but not badads.test, and ^ needs a
        // separator after the name, so ads.testing.test doesn't match.
        assertTrue(blocked("https://cdn.ads.test/a.js"));
        assertFalse(blocked("http://badads.test/a.js"));
        assertFalse(blocked("http://ads.testing.test/a.js"));
        assertTrue(blocked("http://start.test/ad.js"));
        // A leading | anchors the rule at the start of the URL, so the same text inside a query
        // doesn't match.
        assertFalse(blocked("http://x.test/?u=http://start.test/ad"));
        assertTrue(blocked("http://x.test/track/p1.gif"));
        // The @@ exception wins over ||ads.test^ for paths under /ok/.
        assertFalse(blocked("http://ads.test/ok/a.js"));
        // $domain=news.test applies only on pages of news.test and its subdomains.
        assertTrue(filter.shouldBlock("www.news.test", "http://cdn.test/popup.js"));
        assertFalse(filter.shouldBlock("other.test", "http://cdn.test/popup.js"));
        // white-list lets every request through on good.test pages; 3p-block on third.test blocks
        // requests to other hosts but not to its own subdomains.
        assertFalse(filter.shouldBlock("good.test", "http://ads.test/a.js"));
        assertTrue(filter.shouldBlock("third.test", "http://cdn.other.test/x.js"));
        assertFalse(filter.shouldBlock("third.test", "http://img.third.test/x.js"));
        // Returns the selectors for the page's host as a JSON array, and "[]" when there are none.
        assertEquals("[\".ad-box\"]", filter.getDomainRulesJson("http://www.news.test/page"));
        assertEquals("[]", filter.getDomainRulesJson("http://other.test/"));
        // a local source whose file is gone leaves nothing behind: a rule still turns off a second time
        filter.loadRuleFile("file:///gone.txt");
        for (boolean enabled : new boolean[]{false, true, false}) {
            // Off, on, then off again after the failed load; the final off must still hold.
            filter.setRuleEnabled("/track/*.gif", enabled);
        }
        assertFalse(blocked("http://x.test/track/p1.gif"));
    }
}
