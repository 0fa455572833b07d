/*
 * Builds a catalog page from a web page. Anchors are matched in the source after scripts and
 * comments are removed. An anchor is kept if its link resolves and its text begins like a chapter
 * heading. Each kept anchor is written out as one escaped link per paragraph. The title is the
 * catalog_intro string plus the page title, or the URL's host when the title is empty.
 */
package cn.zalnevik.fetch;

import android.text.TextUtils;

import cn.zalnevik.R;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.UrlUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从网页源码中取出章节目录：文字像“第…章/节/回/卷”或“Chapter n”的链接，按出现的顺序，同一地址只取第一次
 */
public class CatalogFetcher {

    /**
     * The pattern is anchored at the text start: "第十二章 …", "Chapter 3" or "12. …" match, while
     * "See chapter 3" does not.
     */
    private static final Pattern CHAPTER = Pattern.compile(
            "^(第[0-9零一二三四五六七八九十百千万两〇]+[章节回卷集部篇]|chapter\\s*\\d+|\\d+[.、．\\s])",
            Pattern.CASE_INSENSITIVE);

    private final String title;
    private final String content;

    public CatalogFetcher(String url, String title, String source) {
        Map<String, String> chapters = new LinkedHashMap<>();
        Matcher matcher = HtmlText.ANCHOR.matcher(HtmlText.removeNoise(source));
        while (matcher.find()) {
            String text = HtmlText.toText(matcher.group(2));
            String link = HtmlText.resolve(url, matcher.group(1));
            // containsKey keeps the first text seen for a link, and the LinkedHashMap keeps page
            // order.
            if (link != null && CHAPTER.matcher(text).find() && !chapters.containsKey(link)) {
                chapters.put(link, text);
            }
        }

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : chapters.entrySet()) {
            builder.append("<p><a href=\"").append(HtmlText.escape(entry.getKey())).append("\">")
                    .append(HtmlText.escape(entry.getValue())).append("</a></p>");
        }
        this.content = builder.toString();
        this.title = ResourceUtils.getString(R.string.catalog_intro)
                + (TextUtils.isEmpty(title) ? UrlUtils.getHost(url) : title);
    }

    public String getTitle() {
        return title;
    }

    /**
     * 目录的 HTML（每章一个链接）；没有找到章节时为 ""
     */
    public String getContent() {
        return content;
    }
}
