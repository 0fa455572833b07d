/*
 * Drives the page bridge `meta` against a Robolectric activity, a real BrowserWebView and a local
 * HTTP server, calling each bridge method as page script would and then checking the stores,
 * intents, toasts and callbacks it reached. setUp resets every singleton the bridge can touch,
 * builds the bridge around a mocked BrowserCallback and download listener, and starts a server
 * that echoes the X-T request header. Work the bridge posts to the main thread only runs when
 * idle() drains the paused looper, so tests call idle() before verifying UI-side effects. Tests
 * that add ad rules, web apps or stored resources first wait for the background loaders so those
 * loaders cannot wipe what the test adds.
 */
package cn.zalnevik.jsbridge;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import cn.zalnevik.App;
import cn.zalnevik.TestDb;
import cn.zalnevik.browser.adblock.*;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.config.ApplicationAttributeManager;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.database.*;
import cn.zalnevik.helper.DownloadHelper;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.helper.dao.*;
import cn.zalnevik.io.StreamUtils;
import cn.zalnevik.reader.bean.Chapter;
import cn.zalnevik.settings.AppConfig;
import cn.zalnevik.storage.StorageDao;
import cn.zalnevik.zxing.CaptureActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The page bridge `meta` as BrowserActivity.setupWebView builds it, called as a page's script would; one test a group. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    /**
     * Mocked so tests can verify reloadHome and reloadPage, which the bridge only reaches after
     * the main looper is drained.
     */
    private final BrowserCallback browser = mock(BrowserCallback.class);
    /**
     * Verified with the download id, which is the URL's hashCode(), and the file: URI of the
     * target in the download directory.
     */
    private final DownloadHelper.DownloadStartListener started = mock(DownloadHelper.DownloadStartListener.class);
    private Activity activity;
    private BrowserWebView wv;
    private JsBridge meta;
    /**
     * Started fresh for every test and stopped in tearDown so no test sees another's port.
     */
    private HttpServer server;
    /**
     * Scheme, loopback host and the port the server actually bound; every network test builds its
     * URLs from it.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        // Every singleton the bridge can reach is listed so no row or setting from an earlier test
        // leaks in; a singleton the bridge starts using later must be added here too.
        TestDb.resetSingletons(RecordDao.class, BookmarkManager.class, StorageDao.class, UserAgentDao.class,
                WebAppDao.class, ScriptRuleDao.class, ResourceDao.class, DataPreloader.class, TaskDao.class,
                BookDao.class, CatalogDao.class, AdRuleDao.class, AdFilter.class, AdSourceDao.class, DownloadManager2.class,
                ApplicationAttributeManager.class, AppConfig.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        wv = new BrowserWebView(activity);
        // The outer bridge wraps the action-level JsBridge of the same simple name, fully
        // qualified because both names collide in this package.
        meta = new JsBridge(wv, new cn.zalnevik.browser.action.JsBridge(activity, new PermissionHelper(activity), browser), started);
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // With no X-T header getFirst returns null, so the body is "got null", 8 bytes, which
            // is the contentLength networkRequests expects.
            byte[] body = ("got " + ex.getRequestHeaders().getFirst("X-T")).getBytes();
            // A known length sends a fixed Content-Length instead of chunked encoding.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the listener at once so the port is freed before the next test.
        server.stop(0);
    }

    private static void idle() {
        // Robolectric's main looper is paused; runnables the bridge posts run only when this is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AdFilter and ResourceDao load on their own threads; wait so they don't clear what a test adds. */
    private static void awaitLoaders() throws InterruptedException {
        // Getting both instances first makes sure their loader threads exist to be found below.
        AdFilter.getInstance();
        ResourceDao.getInstance();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Loader threads are matched by their inner class name ($); each join waits up to 10 s
            // and does not fail on timeout, and a thread that has already finished is simply not
            // listed.
            if (t.getClass().getName().matches(".*\\.(ResourceDao|AdFilter)\\$.*")) t.join(10000);
        }
    }

    @Test
    public void bookmarksHistoryAndHome() throws Exception {
        // The first call makes the folder entry and the second files "A" under that folder's
        // title, so the folder's listing yields "A".
        meta.putBookmark("meta:bookmark/新闻", "新闻", "", 1L);
        meta.putBookmark("http://a.test/", "A", "新闻", 2L);
        assertEquals("A", new JSONArray(meta.getBookmarkArray("meta:bookmark/新闻")).getJSONObject(0).get("title"));
        // Removing the folder's URL is expected to empty its listing as well.
        meta.removeBookmark("meta:bookmark/新闻");
        assertEquals("[]", meta.getBookmarkArray("meta:bookmark/新闻"));
        RecordDao.getInstance().addRecord(2, "http://h.test/", "H", "");
        assertTrue(meta.getHistoryArray().contains("h.test"));
        meta.removeHistory("http://h.test/");
        assertEquals("[]", meta.getHistoryArray());
        // reloadHome is posted to the main thread, so the verify only holds after idle().
        meta.putHome("http://b.test/", "#00A2E8", "B", 5L);
        assertEquals("B", BookmarkManager.getInstance().getShortcut("http://b.test/").getTitle());
        idle();
        verify(browser).reloadHome();
    }

    @Test
    public void filesStayInTheSandbox() {
        // The content goes in encoded and getFile hands it back encoded with a trailing newline,
        // while the file info reports 2 bytes, the decoded size.
        assertTrue(meta.putFile("notes/a.txt", "aGk=", false));
        assertEquals("aGk=\n", meta.getFile("notes/a.txt"));
        assertTrue(meta.renameFile("notes/a.txt", "notes/b.txt"));
        assertTrue(meta.getFileInfoArray("notes").contains("\"name\":\"b.txt\",\"length\":2"));
        // Paths that climb out of the sandbox are refused: putFile returns false and getFile
        // returns null.
        assertFalse(meta.putFile("../../../../x.txt", "aGk=", false));
        assertNull(meta.getFile("notes/../../../../../etc/hosts"));
        // Headers are a JSON array of key/value objects; the echoed header proves they were sent,
        // and getText reads the saved body as plain text.
        assertTrue(meta.downloadFile(base + "/a", "notes/c.txt", "[{\"key\":\"X-T\",\"value\":\"1\"}]"));
        assertEquals("got 1", meta.getText("notes/c.txt"));
    }

    @Test
    public void storagePrefsAttributesSessionAndCustomLists() throws Exception {
        // A full URL is stored under its host, so reading by bare domain finds it; a bare domain
        // works as the target too.
        meta.putCookie("http://a.test/x", "k", "v");
        assertEquals("v", meta.getCookie("a.test", "k"));
        meta.putCookie("b.test", "k2", "w");
        String cookies = meta.getCookieArray();
        assertTrue(cookies.contains("{\"domain\":\"a.test\",\"key\":\"k\",\"value\":\"v\"")
                && cookies.contains("{\"domain\":\"b.test\",\"key\":\"k2\",\"value\":\"w\""));
        // The type name decides how the string value is stored and read back.
        meta.putSharedPreferences("page_size", "INT", "12");
        assertEquals("12", meta.getSpValue("page_size", "INT"));
        // The CONSOLE_ENABLED attribute is what isDebugMode reports.
        meta.putApplicationAttribute("CONSOLE_ENABLED", "BOOLEAN", "true");
        assertTrue(ApplicationAttributeManager.getInstance().isDebugMode());
        meta.putSessionStorage(0, "OVERRIDE_LONG_CLICK_MENU", "m", "1");
        // A different first argument (9) must not reach this WebView's session, so the earlier
        // value "m" survives.
        meta.putSessionStorage(9, "OVERRIDE_LONG_CLICK_MENU", "x", "1");
        assertEquals("m", wv.getSession().getString("OVERRIDE_LONG_CLICK_MENU", null));
        meta.putSessionStorage(0, "sess", "S1", "1");
        assertEquals("S1", meta.getSessionStorage(0, "sess", "none", "1"));
        // An unknown key returns the given default, not null.
        assertEquals("none", meta.getSessionStorage(0, "unknown", "none", "1"));
        meta.putCustom("{\"type\":1,\"value\":\"UA/1\",\"title\":\"Mine\"}");
        int id = new JSONArray(meta.getCustomList(1)).getJSONObject(0).getInt("id");
        // Removing an id that does not exist leaves the list unchanged.
        meta.removeCustom(id + 1);
        assertEquals(1, new JSONArray(meta.getCustomList(1)).length());
        meta.removeCustom(id);
        assertEquals("[]", meta.getCustomList(1));
    }

    @Test
    public void networkRequests() throws Exception {
        assertEquals("got 2", meta.requestText(base + "/a", "[{\"key\":\"X-T\",\"value\":\"2\"}]"));
        // A non-network scheme yields null instead of the file contents.
        assertNull(meta.requestText("file:///etc/hosts", null));
        assertTrue(meta.getURLConnectionInfo(base + "/a", null).startsWith("{\"responseCode\":200,\"contentLength\":8,"));
        // netRequest answers asynchronously by evaluating script on the WebView, so the loop polls
        // up to 50 × 100 ms = 5 s, draining the looper each time.
        meta.netRequest(7, base + "/a", null);
        for (int i = 0; i < 50 && shadowOf(wv).getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        String js = shadowOf(wv).getLastEvaluatedJavascript();
        // The callback carries the request id 7, a JSON object, and the encoded response body as
        // the last argument.
        assertTrue(js, js.startsWith("metax.util.net._callback(7,'{") && js.endsWith(",'Z290IG51bGw=')"));
    }

    @Test
    public void webAppsImportServeAndRemove() throws Exception {
        // Without this wait a loader finishing late could clear the web app stored below.
        awaitLoaders();
        // A manifest without an id is refused.
        assertFalse(meta.putWebApp("{\"manifest\":{}}"));
        // The html entry's pattern matches any URL on w.test, and the res entry stores the body
        // for p.html, so the preloader serves that body for other URLs on that host.
        assertTrue(meta.putWebApp("{\"manifest\":{\"id\":7,\"name\":\"W\"},\"js\":[{\"id\":2,\"appid\":7,\"url\":\"u.js\"}],"
                + "\"html\":[{\"id\":3,\"appid\":7,\"url\":\"http://w.test/p.html\",\"pattern\":\"http://w\\\\.test/.*\"}],"
                + "\"res\":[{\"id\":4,\"appid\":7,\"url\":\"http://w.test/p.html\",\"data\":\"PGI+VzwvYj4=\"}]}"));
        assertTrue(meta.getWebAppManifest(7).contains("\"name\":\"W\"") && meta.getWebAppJsArray(7).contains("u.js"));
        assertEquals("<b>W</b>", StreamUtils.readTextWithNewlines(DataPreloader.getInstance().getPreloaded("http://w.test/x").stream));
        // A resource carrying only an id is refused.
        assertFalse(meta.putWebAppRes("{\"id\":5}"));
        meta.removeWebApp(7);
        assertNull(meta.getWebAppManifest(7));
        // Concatenating the three listings checks that the js, html and res arrays are all empty
        // at once.
        assertEquals("[][][]", meta.getWebAppJsArray(7) + meta.getWebAppHtmlArray(7) + meta.getWebAppResArray(7));
    }

    @Test
    public void downloads() throws Exception {
        meta.putDownload(base + "/a", "FILE", "a.txt", "");
        verify(started).onDownloadStarted((base + "/a").hashCode(), "file://" + StoragePaths.storageDownloadDir + "/a.txt");
        // A name that climbs out of the download directory adds no task, so the list still holds
        // only a.txt.
        meta.putDownload(base + "/b", "FILE", "../../b.txt", "");
        JSONArray tasks = new JSONArray(meta.getDownloadArray());
        assertEquals("1 a.txt", tasks.length() + " " + tasks.getJSONObject(0).get("name"));
        // Removing a URL with no task is a no-op and must not disturb a.txt.
        meta.removeDownload(base + "/none", "FILE");
        meta.removeDownload(base + "/a", "FILE");
        assertEquals("[]", meta.getDownloadArray());
    }

    @Test
    public void documentsAndCatalogs() throws Exception {
        // Documents must live under externalFilesDir; the /proc path below is refused, leaving
        // exactly one document.
        File txt = new File(StoragePaths.externalFilesDir, "book/a.txt");
        txt.getParentFile().mkdirs();
        Files.write(txt.toPath(), "第一章".getBytes("UTF-8"));
        meta.putDocument(txt.getPath());
        meta.putDocument("/proc/version");
        JSONArray docs = new JSONArray(meta.getDocumentArray());
        String url = docs.getJSONObject(0).getString("url");
        assertEquals(1, docs.length());
        Chapter chapter = new Chapter();
        chapter.setTitle("第一章");
        // Catalogs are keyed by the document URL's hashCode(), the same id later passed to the
        // reader intent.
        CatalogDao.getInstance().replaceCatalog(url.hashCode(), Collections.singletonList(chapter));
        assertTrue(meta.getDocumentChapterArray(url, "").contains("第一章"));
        meta.openDocument(url, "");
        meta.openDocument("http://none.test/", "");
        idle();
        // getNextStartedActivity consumes the most recent intent first; the missing document
        // started none, so the document's intent comes first and then null.
        assertEquals(url.hashCode(), shadowOf(activity).getNextStartedActivity().getIntExtra("id", 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The missing document shows this toast instead of starting an activity.
        assertEquals("文档不存在", ShadowToast.getTextOfLatestToast());
        meta.removeDocument(url, "false");
        assertEquals("[]", meta.getDocumentArray());
    }

    @Test
    public void adBlockAndDiagnostics() throws Exception {
        awaitLoaders();
        // An element-hiding rule "domain##selector" yields its selector for pages on that domain.
        meta.putAdbRule("news.test##.ad", "http://news.test/");
        assertEquals("[\".ad\"]", meta.getAdbSelectorArray("http://news.test/"));
        // A blocking rule with no page; getInterceptRule returns the text of the rule that matches
        // a request from the page's host.
        meta.putAdbRule("||ads.test^", null);
        assertEquals("||ads.test^", meta.getInterceptRule("news.test", "http://ads.test/x.js"));
        wv.getLog().add("http://ads.test/x.js", true);
        wv.logToConsole("hello");
        // Android's org.json escapes each slash, hence the escaped URL in the expected JSON.
        assertEquals("[\"http:\\/\\/ads.test\\/x.js\"]", meta.getInterceptedUrlArray(""));
        assertTrue(meta.getConsoleArray().contains("hello"));
        idle();
        // The test expects one reloadPage per rule added, posted to the main thread and counted
        // after idle().
        verify(browser, times(2)).reloadPage();
    }

    @Test
    public void appInfoAndSystem() {
        assertTrue(meta.getApplicationInfo().contains("\"packageName\":\"cn.zalnevik.browser\""));
        assertEquals("暂无内容", meta.getResString("empty"));
        assertNull(meta.getResString("none"));
        // Robolectric's package manager knows only this app's own package.
        assertTrue(meta.queryApp("cn.zalnevik.browser") && !meta.queryApp("com.other"));
        // An unknown activity name starts nothing.
        meta.openActivity("NoSuchActivity", null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The camera permission must be granted first, or openQrcode would not go straight to the
        // capture screen.
        shadowOf(activity).grantPermissions("android.permission.CAMERA");
        meta.openQrcode();
        assertEquals(CaptureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        meta.uninstallApp("com.other");
        // Intents are consumed most recent first, so this one is read before the uninstall intent
        // started just above it.
        meta.openActivity("AdbSettingActivity", null);
        assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName().endsWith(".activity.AdbSettingActivity"));
        assertEquals("package:com.other", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void accountPointsAndDeadline() {
        meta.login("u", "p");
        assertEquals("u", AppConfig.getInstance().getUsername());
        long soon = System.currentTimeMillis() + 3600000;
        meta.setExpirationTime(soon);
        // DEADLINE is expected to keep the expiration time, not the later value passed to
        // setDeadline.
        meta.setDeadline(soon + 13 * 3600000);
        assertEquals(soon, App.getConfigManager().getLong("DEADLINE"));
        meta.setExp(3);
        meta.setPoint(4);
        // Points add up, 4 + 1 = 5, while exp keeps the single value set.
        meta.setPoint(1);
        assertEquals("3 5", AppConfig.getInstance().getExp() + " " + AppConfig.getInstance().getPoint());
    }

    @Test
    public void internalPagesServeTheirAssetsAndCallOnlyBridgeMethods() throws Exception {
        // meta.js is served from the internal asset scheme through ResourceDao.
        String script = StreamUtils.readTextWithNewlines(ResourceDao.getInstance().openResource("file:///meta_asset/meta/meta.js").stream);
        for (String page : new String[]{"history", "bookmark/新闻", "download", "page", "picture", "video", "document", "audio", "add"}) {
            String html = StreamUtils.readTextWithNewlines(DataPreloader.getInstance().getPreloaded("meta:" + page).stream);
            // A page path like "bookmark/新闻" is served from its first segment's asset,
            // bookmark.html, byte for byte.
            assertEquals(StreamUtils.readTextWithNewlines(activity.getAssets().open("meta/" + page.split("/")[0] + ".html")), html);
            assertTrue(page, html.contains("src=\"file:///meta_asset/meta/meta.js\""));
            // Every meta.name( call in a page or in meta.js must match a public bridge method
            // marked @JavascriptInterface, since the WebView exposes only those methods to script.
            Matcher m = Pattern.compile("meta\\.(\\w+)\\(").matcher(html + script);
            while (m.find()) {
                boolean exposed = false;
                for (Method method : JsBridge.class.getMethods()) {
                    exposed |= method.getName().equals(m.group(1)) && method.isAnnotationPresent(JavascriptInterface.class);
                }
                assertTrue(m.group(1), exposed);
            }
        }
        // The home page is not preloaded at all.
        assertNull(DataPreloader.getInstance().getPreloaded("meta:home"));
    }
}
