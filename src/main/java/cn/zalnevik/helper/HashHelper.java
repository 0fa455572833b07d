/*
 * Stateless checks used by the browser: speech text clean-up, whether posted source is a full HTML
 * document at a web address, and the toolbar type for a sniffed video link. It also maps a page
 * script's type name or number to that type. TYPES is filled once in the static block and only
 * read afterwards.
 */
package cn.zalnevik.helper;

import android.text.TextUtils;

import cn.zalnevik.io.FileUtils;
import cn.zalnevik.io.UrlSchemes;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 页面内容的判断：朗读文本整理、页面源码能否直接载入、嗅探到的资源与页面脚本报告的工具栏类型、按标题拦截
 */
public class HashHelper {
    /** 工具栏前进键的类型（IconButton.setIconType）：0 为没有 */
    private static final int TYPE_NONE = 0;
    private static final int TYPE_SNIFFER = 11;
    private static final Map<String, Integer> TYPES = new HashMap<>();
    private static final Pattern HTML_DOCUMENT =
            Pattern.compile("<(!doctype\\s+html|html|body)[\\s>]", Pattern.CASE_INSENSITIVE);

    static {
        TYPES.put("close", 1);
        TYPES.put("read", 2);
        TYPES.put("image", 3);
        TYPES.put("catalog", 4);
        TYPES.put("font", 5);
        TYPES.put("pause", 6);
        TYPES.put("save", 7);
        TYPES.put("start", 8);
        TYPES.put("download", 9);
        TYPES.put("preview", 10);
        TYPES.put("sniffer", TYPE_SNIFFER);
        TYPES.put("complete", 16);
    }

    /**
     * 朗读前整理文本：各种空白（含不间断空格、全角空格、换行）连成的一段换成一个空格，
     * 去掉会被逐个念出的符号串（----、====、****、……）。首尾不裁，没有正文时结果为 "@" 或 " @"
     */
    public static String cleanSpeechText(String content) {
        if (content == null) {
            return "";
        }
        String text = content.replaceAll("[\\s\\u00a0\\u3000]+", " ");
        // Example: "a\n\n  b----c" becomes "a b----c", then "a bc". A symbol must repeat at least
        // three times to be removed, so "--" stays.
        return text.replaceAll("([-=_*~#.·…—])\\1{2,}", "");
    }

    /**
     * 页面送来的源码是完整的 HTML 文档且地址是网页时，可以该地址为基址直接载入脚本 WebView；
     * 否则（正文片段、纯文本）交给 Java 端处理
     */
    public static boolean canLoadDirectly(String url, String source) {
        // The tag must be followed by whitespace or '>', so "<html>" and "<body class=…>" count
        // but a fragment of divs does not.
        return UrlSchemes.isHttpUrl(url) && source != null && HTML_DOCUMENT.matcher(source).find();
    }

    /**
     * 网页中嗅探到视频资源时工具栏前进键的类型（嗅探）；当前不是网页、资源不是网上的视频或就是当前页时为 0
     */
    public static int getResourceType(String currentUrl, String findUrl) {
        if (!UrlSchemes.isHttpUrl(currentUrl) || !UrlSchemes.isHttpUrl(findUrl)
                || findUrl.equals(currentUrl) || !FileUtils.isVideoResource(findUrl)) {
            return TYPE_NONE;
        }
        return TYPE_SNIFFER;
    }

    /**
     * 页面脚本（meta.transType）报告的工具栏前进键类型：name 为类型名（read、image、catalog、
     * download、sniffer …）或类型号；value 为空、"0" 或 "false" 表示撤销。未知的类型为 0
     */
    public static int getForwardType(String name, String value) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)
                || "0".equals(value) || "false".equalsIgnoreCase(value)) {
            return TYPE_NONE;
        }
        // Names are matched lower-cased, so "READ" gives the same type as "read". A name not in
        // TYPES is then tried as a number.
        Integer type = TYPES.get(name.toLowerCase(Locale.ROOT));
        if (type != null) {
            return type;
        }
        try {
            int number = Integer.parseInt(name.trim());
            // Examples: "12" gives 12, "-3" is clamped to 0, and "abc" fails to parse and gives 0.
            return Math.max(number, TYPE_NONE);
        } catch (NumberFormatException e) {
            return TYPE_NONE;
        }
    }

    /**
     * 按页面标题拦截。原程序把标题的散列和一份散列表比较，那份表不在本程序的任何代码里，
     * 没有可比较的散列，所以不拦截任何页面
     */
    public static boolean shouldBlock(String title) {
        return false;
    }
}
