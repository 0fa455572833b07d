/*
 * Shared text helpers for the page extractors. removeNoise strips scripts, styles and comments
 * before matching. resolve turns an href into an absolute URL or null. toText flattens markup to
 * one line, and escape prepares text for HTML output.
 */
package cn.zalnevik.fetch;

import android.text.Html;

import java.net.URL;
import java.util.regex.Pattern;

/**
 * 几个提取器共用的源码处理：相对地址、标签与实体、转义
 */
class HtmlText {

    /** 链接：第 1 组为 href，第 2 组为链接的内容 */
    static final Pattern ANCHOR = Pattern.compile(
            "<a\\s[^>]*?href\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>(.*?)</a>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** 不含正文的部分：脚本、样式、注释 */
    private static final Pattern NOISE = Pattern.compile(
            "<(script|style|noscript|template)[^>]*>.*?</\\1\\s*>|<!--.*?-->",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static String removeNoise(String html) {
        return html == null ? "" : NOISE.matcher(html).replaceAll(" ");
    }

    /**
     * 相对地址按页面地址补全；javascript:、锚点与无法解析的地址为 null
     */
    static String resolve(String base, String href) {
        if (href == null) {
            return null;
        }
        // Entities in the attribute are decoded first, so "a.php?x=1&amp;y=2" resolves with a real
        // '&'.
        href = Html.fromHtml(href.trim()).toString();
        if (href.isEmpty() || href.startsWith("#") || href.toLowerCase().startsWith("javascript:")) {
            return null;
        }
        try {
            // For example, href "z.html" against a base whose path is "/x/y.html" gives the path
            // "/x/z.html". A base that cannot be parsed also yields null.
            return new URL(new URL(base), href).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 去掉标签、还原实体、连续空白并成一个空格
     */
    static String toText(String html) {
        // Tags become spaces before entity decoding, so words on either side of a tag stay apart.
        String text = html.replaceAll("<[^>]*>", " ");
        text = Html.fromHtml(text).toString();
        return text.replaceAll("[\\s\\u00a0\\u3000]+", " ").trim();
    }

    static String escape(String text) {
        // '&' is replaced first; otherwise the '&' in the entities added after it would be escaped
        // again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
