/*
 * Checks the URL, hash, history and HTTP helpers against fixed strings, a reset record store and a
 * local HTTP server. urlRules and pageKinds cover parsing, naming and page classification.
 * hashesAndPageHelpers pins the outputs of HashUtils and HashHelper. The history test writes
 * visits and typed queries through SearchHistory and reads them back from RecordDao by type. The
 * HTTP test starts an HttpServer on a free loopback port, serves a file, a redirect, a header echo
 * and a 404, and always stops the server in finally.
 */
package cn.zalnevik.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.TestDb;
import cn.zalnevik.bean.SuggestItem;
import cn.zalnevik.database.RecordDao;
import cn.zalnevik.helper.HashHelper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlNetTest {

    @Test
    public void urlRules() {
        // getHost keeps the case and drops the scheme, port, path and query; a string with no
        // scheme is taken as the host itself.
        assertEquals("m.Example.com", UrlUtils.getHost("https://m.Example.com:8080/a?b=1"));
        assertEquals("example.com", UrlUtils.getHost("example.com"));
        // With a two-label suffix such as com.cn, the root domain keeps one more label:
        // sina.com.cn. An IP address is returned whole.
        assertEquals("sina.com.cn", UrlUtils.getRootDomain("http://m.news.sina.com.cn/x"));
        assertEquals("192.168.1.10", UrlUtils.getRootDomain("192.168.1.10"));
        // The name is the last path segment before the query and fragment, percent-decoded, so %20
        // becomes a space and the slash in the query is not a separator. With an empty path the
        // host is used, and a trailing slash is skipped.
        assertEquals("x y.apk", UrlUtils.getFileName("http://a.com/d/x%20y.apk?v=1/2#f"));
        assertEquals("a.com", UrlUtils.getFileName("https://a.com/"));
        assertEquals("相册", UrlUtils.getFileName("picture:/sdcard/相册/"));
        // Characters not allowed in file names become underscores, and a name made only of dots
        // becomes untitled.
        assertEquals("a_b_c_", UrlUtils.sanitizeFileName("a/b:c?."));
        assertEquals("untitled", UrlUtils.sanitizeFileName(".."));
        // normalize trims spaces and strips the stacked internal prefixes read: and image:.
        assertEquals("http://a.com/x", UrlUtils.normalize(" read:image:http://a.com/x "));
        // The cache key drops the fragment, so anchors on one page share an entry.
        assertEquals("http://a.com/x", UrlUtils.toCacheKey("http://a.com/x#p"));
        assertTrue(UrlUtils.isValidUrl("https://a.com"));
        assertFalse(UrlUtils.isValidUrl("http://"));
        // encodeUrl escapes the slash and the space too, and decodeUrl restores the exact string.
        String encoded = UrlUtils.encodeUrl("新 文件夹/1");
        assertFalse(encoded.contains("/") || encoded.contains(" "));
        assertEquals("新 文件夹/1", UrlUtils.decodeUrl(encoded));
        assertTrue(UrlUtils.isSearchPage("https://www.baidu.com/s?wd=%E7%8C%AB"));
        assertFalse(UrlUtils.isSearchPage("https://a.com/list?q="));
    }

    @Test
    public void pageKinds() {
        // chapter is the app's chapter_intro string followed by a chapter name. With that title
        // even an https page is trusted, while the title 首页 alone is trusted only on a meta: URL.
        String chapter = App.getAppContext().getString(R.string.chapter_intro) + "第一章";
        assertTrue(UrlUtils.isHomePage("meta:home"));
        assertTrue(UrlUtils.isInternalUrl("read:http://a.com"));
        assertFalse(UrlUtils.isInternalUrl("https://a.com"));
        assertTrue(UrlUtils.isTrustedApp("meta:home", "首页"));
        assertTrue(UrlUtils.isTrustedApp("https://a.com", chapter));
        assertFalse(UrlUtils.isTrustedApp("https://a.com", "首页"));
        // isHiddenPage goes by the meta: URL, not by a title that merely contains History.
        assertTrue(UrlUtils.isHiddenPage("meta:history"));
        assertFalse(UrlUtils.isHiddenPage("History: today"));
        // isVideoSite looks at a page URL, so a direct .mp4 file is not a video site; isVideoPage
        // is true when a media file a.mp4 goes with the page.
        assertTrue(UrlUtils.isVideoSite("https://v.com/play?id=1"));
        assertFalse(UrlUtils.isVideoSite("https://v.com/a.mp4"));
        assertTrue(UrlUtils.isVideoPage("https://v.com/page", "a.mp4"));
    }

    @Test
    public void hashesAndPageHelpers() {
        // the MD5 begins with a 0 digit
        assertEquals("038a39e35ba83b92e151aa898a4367e6", HashUtils.md5("http://a.com/v.m3u8"));
        // hash is 16 hex characters taken from the middle of the MD5, characters 8 to 23 of the
        // string above.
        assertEquals("5ba83b92e151aa89", HashUtils.hash("http://a.com/v.m3u8"));
        // Newline, ideographic space and no-break space become ordinary spaces that merge into
        // one, and a dash run followed by line breaks also becomes a single space.
        assertEquals(" @", HashHelper.cleanSpeechText("\n\u3000 \u00a0@"));
        assertEquals("a b", HashHelper.cleanSpeechText("a-----\n\nb"));
        assertEquals(2, HashHelper.getForwardType("READ", "1"));
        assertEquals(0, HashHelper.getForwardType("read", "0"));
        // A body that begins with a doctype can be loaded as it is; plain text cannot.
        assertTrue(HashHelper.canLoadDirectly("https://a.com/", "<!DOCTYPE html><p>x"));
        assertFalse(HashHelper.canLoadDirectly("https://a.com/", "正文"));
        // An m3u8 request from a web page is type 11, while the same request from a meta: page is
        // type 0.
        assertEquals(11, HashHelper.getResourceType("https://a.com/", "https://c.com/v.m3u8"));
        assertEquals(0, HashHelper.getResourceType("meta:home", "https://c.com/v.m3u8"));
    }

    @Test
    public void historyNewestFirstWithoutDuplicates() throws Exception {
        // RecordDao is reset first, so counts come only from this test's records.
        TestDb.resetSingletons(RecordDao.class);
        SearchHistory.record("https://a.com/", "A");
        SearchHistory.record("https://b.com/", "B");
        // Visiting a URL again replaces its record and moves it to the front with the new title.
        // An empty URL is not recorded, so two pages remain, newest first.
        SearchHistory.record("https://a.com/", "A2");
        SearchHistory.record("", "none");
        List<SuggestItem> pages = RecordDao.getInstance().listByType(2);
        assertEquals(2, pages.size());
        assertEquals("A2", pages.get(0).getTitle());
        assertEquals("https://b.com/", pages.get(1).getUrl());

        // Typed queries are trimmed, so " cat " and "cat" are one entry that moves to the front;
        // type 1 holds queries and type 2 holds pages.
        SearchHistory.add(" cat ");
        SearchHistory.add("cats");
        SearchHistory.add("cat");
        List<SuggestItem> inputs = RecordDao.getInstance().listByType(1);
        assertEquals(2, inputs.size());
        assertEquals("cat", inputs.get(0).getUrl());
        assertEquals("cats", RecordDao.getInstance().search("cat").get(0).getTitle());
    }

    @Test
    public void httpClientAgainstLocalServer() throws Exception {
        final byte[] body = "第一行\n第二行".getBytes("UTF-8");
        // Port 0 lets the system pick a free port; the real port is read back when base is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", ex -> reply(ex, 200, body));
        // The redirect carries a relative Location, and the file assert below passes only if
        // openStream follows it to /file.
        server.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", "/file");
            reply(ex, 302, new byte[0]);
        });
        // The echo reply is X-Token|Referer, with null for a header that was not sent, so each
        // call shows which headers the client set.
        server.createContext("/echo", ex -> reply(ex, 200, (ex.getRequestHeaders().getFirst("X-Token")
                + "|" + ex.getRequestHeaders().getFirst("Referer")).getBytes("UTF-8")));
        server.createContext("/missing", ex -> reply(ex, 404, "no".getBytes("UTF-8")));
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File file = new File(App.getAppContext().getCacheDir(), "dl/page.txt");
            // writeStream returns true once the redirected body has been written to dl/page.txt in
            // the cache directory.
            assertTrue(FileUtils2.writeStream(file.getPath(), HttpClient.openStream(base + "/moved", null)));
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            assertEquals("t1|null", StreamUtils.readTextWithNewlines(
                    HttpClient.openStream(base + "/echo", Collections.singletonMap("X-Token", "t1"))));
            assertEquals("null|https://r.com/", StreamUtils.readTextWithNewlines(
                    HttpClient.fetch(base + "/echo", "https://r.com/")));
            assertArrayEquals(body, HttpClient.download(base + "/file"));
            // A 404 makes download return null instead of the error body.
            assertNull(HttpClient.download(base + "/missing"));
        } finally {
            server.stop(0);
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] data) throws java.io.IOException {
        // A length of -1 tells HttpServer that no body follows, which the redirect needs;
        // otherwise the exact length is sent.
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        // Closing the body stream ends the exchange.
        out.close();
    }
}
