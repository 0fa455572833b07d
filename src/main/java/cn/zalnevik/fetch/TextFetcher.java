/*
 * Scans raw page source for the first media URL, restores script-escaped slashes, and resolves the
 * match against the page URL. It records the link in the WebView's load log when a WebView is
 * given.
 */
package cn.zalnevik.fetch;

import cn.zalnevik.jsbridge.BrowserWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 在网页源码中找媒体地址（视频页面的播放地址）：属性与脚本里写出的 m3u8、mp4、flv、webm、mp3…
 * 地址，脚本里转义的斜杠（\/）还原，相对地址按页面地址补全
 */
public class TextFetcher {

    private static final Pattern MEDIA = Pattern.compile(
            "((?:https?:)?(?:\\\\?/){2}[^\\s\"'<>()]+?|[^\\s\"'<>()=]+?)\\.(m3u8|mp4|flv|webm|mkv|mp3|m4a)(\\?[^\\s\"'<>()]*)?(?=[\\s\"'<>()]|$)",
            Pattern.CASE_INSENSITIVE);

    /**
     * 第一个媒体地址；没有时为 ""。找到的地址记入页面的载入记录
     */
    public String fetch(BrowserWebView webView, String url, String source) {
        if (source == null) {
            return "";
        }
        Matcher matcher = MEDIA.matcher(source);
        while (matcher.find()) {
            // For example, a script string "\/\/cdn\/v.m3u8" becomes "//cdn/v.m3u8", which then
            // takes the scheme of the page URL.
            String found = matcher.group().replace("\\/", "/");
            String link = HtmlText.resolve(url, found);
            if (link != null) {
                if (webView != null) {
                    webView.getLog().add(link, false);
                }
                // Matches that fail to resolve are skipped, and the search continues with the next
                // one.
                return link;
            }
        }
        return "";
    }
}
