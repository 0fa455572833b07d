package cn.zalnevik.fetch;

import static org.junit.Assert.*;

import cn.zalnevik.io.HtmlBuilder;
import cn.zalnevik.io.UrlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reader, catalog and image pages from a saved page, as BrowserActivity's tasks build them. */
@RunWith(RobolectricTestRunner.class)
public class FetchersTest {
    private static final String URL = "http://b.test/1/i.html";
    private static final String PAGE = "<title>书</title><div><a href='/'>首页</a><a href='/top'>排行</a></div>"
            + "<p>第一段正文，讲了很长很长很长很长很长很长很长很长的故事。</p><p>第二段正文，又讲了很长很长很长很长很长很长的一段。</p>"
            + "<a href='2.html'>下一页</a><a href='c1.html'>第一章 始</a><a href='c2.html'>第二章 续</a><a href='c1.html'>第一章 始</a>"
            + "<img src='/s.gif' data-src='p1.jpg'><img src='p2.png'>";

    @Test
    public void readerPage() {
        String content = ReadFetcher.getInstance().fetch(URL, "书", PAGE);
        assertTrue(HtmlBuilder.buildThemedPage("书", content).contains("<p>第一段正文"));
        assertFalse(content.contains("排行"));
        assertTrue(content.contains("href=\"http://b.test/1/2.html\""));
    }

    @Test
    public void catalogAndImagePages() {
        String catalog = new CatalogFetcher(URL, "书", PAGE).getContent();
        // Splitting on <p> gives one more piece than there are paragraphs, hence the minus one.
        // Two entries remain because the repeated c1.html link is dropped.
        assertEquals(2, catalog.split("<p>").length - 1);
        assertTrue(catalog.indexOf("c1.html") < catalog.indexOf("c2.html"));

        ImageFetcher.reset();
        ImageFetcher images = new ImageFetcher(URL, "书", PAGE);
        assertTrue(UrlUtils.isImageTitle(images.getTitle()));
        assertTrue(images.getContent().contains("http://b.test/1/p1.jpg") && !images.getContent().contains("s.gif"));
        // The same page fetched again without a reset yields an empty string; after reset the next
        // fetcher returns images again.
        assertEquals("", new ImageFetcher(URL, "书", PAGE).getContent());
        ImageFetcher.reset();
        assertTrue(new ImageFetcher(URL, "书", PAGE).getContent().contains("p2.png"));
    }
}
