package cn.zalnevik.io;

import android.net.Uri;
import android.text.TextUtils;

import cn.zalnevik.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 网址的判断与转换
 */
public class UrlUtils {
    private static final String ASSET_PREFIX = "file:///meta_asset/";
    private static final String META_RES_PREFIX = "file:///meta_res/";
    /** 首页（起始页），地址栏把它显示为空地址 */
    private static final String HOME_PAGE = "meta:home";
    /** 书签文件夹 meta:bookmark/名称 */
    private static final String BOOKMARK_PREFIX = "meta:bookmark";
    /** 搜索结果页网址中放关键词的参数 */
    private static final String[] SEARCH_KEYS = {"q", "wd", "word", "query", "keyword"};
    /** 国家顶级域名下常见的二级后缀，如 sina.com.cn、bbc.co.uk */
    private static final List<String> SECOND_LEVEL_SUFFIXES =
            Arrays.asList("com", "net", "org", "gov", "edu", "co", "ac");
    private static final int MAX_FILE_NAME_LENGTH = 100;

    /** 应用 assets 中的文件：file:///meta_asset/路径 */
    public static boolean isAssetUrl(String url) {
        return url != null && url.startsWith(ASSET_PREFIX);
    }

    /** 应用资源：file:///meta_res/类型/名称.扩展名 */
    public static boolean isMetaUrl(String url) {
        return url != null && url.startsWith(META_RES_PREFIX);
    }

    public static String decodeUrl(String url) {
        return Uri.decode(url);
    }

    /** 把文本编码为网址的一段（如书签文件夹名、查询参数），与 decodeUrl 相反 */
    public static String encodeUrl(String text) {
        return Uri.encode(text);
    }

    /**
     * 网址的主机名；不是带主机的网址（如已是主机名）时原样返回，null 为 ""
     */
    public static String getHost(String url) {
        if (url == null) {
            return "";
        }
        String host = Uri.parse(url).getHost();
        // Uri.parse finds no host in a string without a scheme, such as a bare "example.com", so
        // the input itself is returned.
        return host == null ? url : host;
    }

    /**
     * 去掉子域名的主域名：news.example.com → example.com；国家域名下的二级后缀保留三段：
     * m.news.sina.com.cn → sina.com.cn。参数也可以是网址；IP 地址原样返回
     */
    public static String getRootDomain(String host) {
        host = getHost(host);
        String[] parts = host.split("\\.");
        if (parts.length <= 2 || host.matches("[0-9.]+")) {
            return host;
        }
        int keep = 2;
        String top = parts[parts.length - 1];
        if (top.length() == 2 && SECOND_LEVEL_SUFFIXES.contains(parts[parts.length - 2].toLowerCase(Locale.ROOT))) {
            keep = 3;
        }
        return TextUtils.join(".", Arrays.copyOfRange(parts, parts.length - keep, parts.length));
    }

    /**
     * 网址或路径最后一段的名称（解码，不含 ?参数 与 #片段），如 http://a.com/d/x%20y.apk?v=1 → "x y.apk"，
     * picture:/sdcard/相册 → "相册"；路径为空时为主机名
     */
    public static String getFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // The fragment is cut before the query, then scheme and host are split off; the host is
        // kept as the fallback name.
        String path = cutAt(cutAt(url, '#'), '?');
        String host = "";
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            host = path.substring(scheme + 3, slash < 0 ? path.length() : slash);
            path = slash < 0 ? "" : path.substring(slash);
        } else if (path.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            path = path.substring(path.indexOf(':') + 1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String name = Uri.decode(path.substring(path.lastIndexOf('/') + 1));
        return name.isEmpty() ? host : name;
    }

    private static String cutAt(String text, char mark) {
        int index = text.indexOf(mark);
        return index < 0 ? text : text.substring(0, index);
    }

    /**
     * 可作文件名的文本：\ / : * ? " < > | 与控制字符换成 _，去掉首尾的空白和点，最长 100 字；
     * 什么都不剩时为 "untitled"
     */
    public static String sanitizeFileName(String name) {
        String text = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        // Whitespace and dots are trimmed after the replacement, so "..name. " becomes "name".
        text = text.replaceAll("^[\\s.]+|[\\s.]+$", "");
        if (text.length() > MAX_FILE_NAME_LENGTH) {
            int end = MAX_FILE_NAME_LENGTH;
            // Cutting at 100 characters could split a surrogate pair. If the 100th char is a high
            // surrogate the cut moves back one, leaving 99.
            if (Character.isHighSurrogate(text.charAt(end - 1))) {
                end--;
            }
            text = text.substring(0, end);
        }
        return text.isEmpty() ? "untitled" : text;
    }

    /**
     * 要加载的网址：去掉首尾空白与阅读页的前缀（read: image: catalog:），read:http://a.com → http://a.com
     */
    public static String normalize(String url) {
        if (url == null) {
            return null;
        }
        String result = url.trim();
        while (UrlSchemes.isReadScheme(result)) {
            result = result.substring(result.indexOf(':') + 1);
        }
        return result;
    }

    /** 缓存与下载任务的键：去掉 #片段（片段不改变取到的资源） */
    public static String toCacheKey(String url) {
        return url == null ? null : cutAt(url, '#');
    }

    public static boolean isDataUrl(String url) {
        return url != null && url.startsWith("data:");
    }

    /**
     * 完整可用的地址：http、https、ftp 带主机名，或 file: 带路径
     */
    public static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (scheme.equals("file")) {
            return !TextUtils.isEmpty(uri.getPath());
        }
        return (scheme.equals("http") || scheme.equals("https") || scheme.equals("ftp"))
                && !TextUtils.isEmpty(uri.getHost());
    }

    /**
     * 应用自己的页面而不是网页：空地址（首页）、应用协议（meta: read: image: show: …）、about:、内置页面
     */
    public static boolean isInternalUrl(String url) {
        // A null or empty URL counts as internal, because the home page shows as an empty address.
        return TextUtils.isEmpty(url) || UrlSchemes.isMetaScheme(url) || url.startsWith("about:")
                || url.startsWith("file:///android_asset/") || isAssetUrl(url) || isMetaUrl(url);
    }

    public static boolean isHomePage(String url) {
        return HOME_PAGE.equals(url);
    }

    /** 书签文件夹的地址 meta:bookmark/名称 */
    public static boolean isShortcut(String url) {
        return url != null && url.startsWith(BOOKMARK_PREFIX);
    }

    /**
     * 搜索结果页：网页地址的参数中有搜索关键词（q wd word query keyword）
     */
    public static boolean isSearchPage(String url) {
        if (!UrlSchemes.isHttpUrl(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // getQueryParameter throws on opaque URIs such as http:foo?q=x, so those are rejected
        // first.
        if (uri.isOpaque()) {
            return false;
        }
        for (String key : SEARCH_KEYS) {
            if (!TextUtils.isEmpty(uri.getQueryParameter(key))) {
                return true;
            }
        }
        return false;
    }

    /** 目录页 catalog:网址（WebView 保留这个前缀） */
    public static boolean isCatalogUrl(String url) {
        return url != null && url.startsWith("catalog:");
    }

    /**
     * 阅读页的标题以 chapter_intro 开头（阅读页以原网页地址为基址，只能从标题认出）
     */
    public static boolean isReadTitle(String title) {
        // The prefix is read from string resources on every call, resolved against the application
        // context's current resources.
        return title != null && title.startsWith(ResourceUtils.getString(R.string.chapter_intro));
    }

    /** 图片页的标题以 image_intro 开头 */
    public static boolean isImageTitle(String title) {
        return title != null && title.startsWith(ResourceUtils.getString(R.string.image_intro));
    }

    /**
     * 应用生成的阅读页、图片页：地址栏点标题时给出工具菜单
     */
    public static boolean isToolPage(String title) {
        return isReadTitle(title) || isImageTitle(title);
    }

    /**
     * 没有自己标题的应用页面：WebView 以页面地址（meta: 等应用协议）作标题，地址栏不给菜单
     */
    public static boolean isHiddenPage(String title) {
        return !TextUtils.isEmpty(title) && UrlSchemes.isMetaScheme(title);
    }

    /**
     * 可不经询问就打开其他应用：当前是应用自己的页面或应用生成的阅读、图片页
     */
    public static boolean isTrustedApp(String url, String title) {
        // Either test alone is enough: an internal address, or a title starting with the
        // chapter_intro or image_intro text, whatever the address.
        return isInternalUrl(url) || isToolPage(title);
    }

    /**
     * 视频链接是网页而不是媒体文件：要先载入网页找出其中的视频
     */
    public static boolean isVideoSite(String url) {
        return UrlSchemes.isHttpUrl(url) && !FileUtils.isMediaUrl(url);
    }

    /**
     * 直接打开的音视频：地址是媒体文件，或标题是媒体文件名（WebView 以文件名作这种页面的标题）
     */
    public static boolean isVideoPage(String url, String title) {
        // The title goes through the same extension rules as a URL, so a title like clip.MP4
        // counts.
        return FileUtils.isMediaUrl(url) || (title != null && FileUtils.isMediaUrl(title));
    }
}
