/*
 * Turns a page into reading text. After noise removal, the source is split at block tags and each
 * non-empty piece is flattened to one line. The run of lines with the highest total score is kept,
 * where each line scores its length minus LINE_PENALTY. The kept lines become escaped paragraphs,
 * and a link to the next page is appended when one is found.
 */
package cn.zalnevik.fetch;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把网页变成阅读页的正文：源码按块级标签分段，每段按字数计分（短段——菜单、链接——计负分），取总分最高的
 * 连续一段作为正文；源码中“下一页/下一章”的链接放在正文末尾
 */
public class ReadFetcher {

    private static ReadFetcher instance;

    /** 每段扣的分：短于它的段落（菜单、按钮）拉低所在的区段 */
    private static final int LINE_PENALTY = 20;

    private static final Pattern BLOCK = Pattern.compile(
            "<(br|p|div|li|tr|h[1-6]|article|section|blockquote|pre|dd|dt)(\\s[^>]*)?/?>|</(p|div|li|tr|h[1-6]|article|section|blockquote|pre|dd|dt)>",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern NEXT = Pattern.compile("^(下一[页章节]|下页|next)", Pattern.CASE_INSENSITIVE);

    private ReadFetcher() {
    }

    public static ReadFetcher getInstance() {
        if (instance == null) {
            synchronized (ReadFetcher.class) {
                if (instance == null) {
                    instance = new ReadFetcher();
                }
            }
        }
        return instance;
    }

    /**
     * 阅读页正文的 HTML；没有正文时为 ""
     */
    public String fetch(String url, String title, String source) {
        String html = HtmlText.removeNoise(source);

        List<String> lines = new ArrayList<>();
        // Block tags act only as separators; inline tags inside a piece are removed by toText.
        for (String block : BLOCK.split(html)) {
            String text = HtmlText.toText(block);
            if (!text.isEmpty()) {
                lines.add(text);
            }
        }

        // 得分最高的连续区段（Kadane）
        int bestStart = 0, bestEnd = -1, best = 0, start = 0, sum = 0;
        for (int i = 0; i < lines.size(); i++) {
            if (sum <= 0) {
                sum = 0;
                start = i;
            }
            sum += lines.get(i).length() - LINE_PENALTY;
            if (sum > best) {
                best = sum;
                bestStart = start;
                bestEnd = i;
            }
        }

        // If no line scores above zero, bestEnd stays -1 and nothing is appended. The result is
        // then "" even if a next link exists.
        StringBuilder builder = new StringBuilder();
        for (int i = bestStart; i <= bestEnd; i++) {
            String line = lines.get(i);
            // 正文里重复页面标题的一行不再显示
            if (i == bestStart && line.equals(title)) {
                continue;
            }
            builder.append("<p>").append(HtmlText.escape(line)).append("</p>");
        }

        String next = findNextPage(url, html);
        if (builder.length() > 0 && next != null) {
            builder.append("<p><a class=\"next\" href=\"").append(HtmlText.escape(next))
                    .append("\">下一页</a></p>");
        }
        return builder.toString();
    }

    private String findNextPage(String url, String html) {
        Matcher matcher = HtmlText.ANCHOR.matcher(html);
        while (matcher.find()) {
            // The first anchor whose text begins with a next-page word wins, even if it lies
            // outside the chosen text.
            if (NEXT.matcher(HtmlText.toText(matcher.group(2))).find()) {
                return HtmlText.resolve(url, matcher.group(1));
            }
        }
        return null;
    }
}
