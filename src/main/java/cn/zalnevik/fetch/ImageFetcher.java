/*
 * Collects image URLs from a page's img tags, taking one per tag and at most one copy per page. It
 * emits only those not yet recorded in the shared shown set. Because shown is static and outlives
 * instances, consecutive pages skip images already given until reset clears the set. Both paths
 * lock on the set.
 */
package cn.zalnevik.fetch;

import android.text.TextUtils;

import cn.zalnevik.R;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.UrlUtils;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从网页源码中取出图片（懒加载的 data-src、data-original 优先），生成图片页的内容。图片页的标题以
 * image_intro 开头，浏览器由此认出图片页；翻到下一页时已经出现过的图片不再重复，直到 reset
 */
public class ImageFetcher {

    private static final Pattern IMG = Pattern.compile("<img\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile(
            "\\s(data-original|data-src|src)\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    /** 本次图片浏览已经给出的图片 */
    private static final Set<String> shown = new HashSet<>();

    private final String title;
    private final String content;

    public ImageFetcher(String url, String title, String source) {
        Set<String> images = new LinkedHashSet<>();
        Matcher tags = IMG.matcher(HtmlText.removeNoise(source));
        while (tags.find()) {
            String src = pickSource(tags.group());
            String link = HtmlText.resolve(url, src);
            // Inline data: images and any link containing ".svg" are skipped. A tag with none of
            // the three attributes gives a null src, which resolve turns into null.
            if (link != null && !link.startsWith("data:") && !link.toLowerCase().contains(".svg")) {
                images.add(link);
            }
        }

        StringBuilder builder = new StringBuilder();
        synchronized (shown) {
            for (String image : images) {
                // add returns false for an image already shown, on this page or an earlier one, so
                // that image is left out.
                if (shown.add(image)) {
                    builder.append("<p><img src=\"").append(HtmlText.escape(image)).append("\"/></p>");
                }
            }
        }
        this.content = builder.toString();
        this.title = ResourceUtils.getString(R.string.image_intro)
                + (TextUtils.isEmpty(title) ? UrlUtils.getHost(url) : title);
    }

    /**
     * 一个 img 标签的图片地址：data-original、data-src 在前，src 最后
     */
    private static String pickSource(String tag) {
        String src = null;
        int rank = Integer.MAX_VALUE;
        Matcher matcher = ATTR.matcher(tag);
        while (matcher.find()) {
            String name = matcher.group(1).toLowerCase();
            // The lower rank wins. For <img src="a.gif" data-src="b.jpg">, src takes rank 2 first,
            // then data-src at rank 1 replaces it, giving b.jpg.
            int r = "data-original".equals(name) ? 0 : "data-src".equals(name) ? 1 : 2;
            if (r < rank) {
                rank = r;
                src = matcher.group(2);
            }
        }
        return src;
    }

    /**
     * 开始新的图片浏览：忘掉已经给出的图片
     */
    public static void reset() {
        synchronized (shown) {
            shown.clear();
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * 图片页的 HTML（每张图一段）；没有新图片时为 ""
     */
    public String getContent() {
        return content;
    }
}
