/*
 * Classifies URLs by scheme. The is*Scheme checks reduce the input to its scheme and look it up in
 * the sets of the same-named constant class. The is*Url checks test a fixed prefix and return
 * false for null.
 */
package cn.zalnevik.io;

public class UrlSchemes {

    public static String normalizeScheme(String s) {
        if (s == null) {
            s = "";
        } else if (s.contains(":")) {
            s = s.split(":")[0] + ":";
        }
        return s;
    }

    public static boolean isMetaScheme(String scheme) {
        scheme = normalizeScheme(scheme);
        return cn.zalnevik.constant.UrlSchemes.metaSchemes.contains(scheme);
    }

    public static boolean isWebScheme(String scheme) {
        scheme = normalizeScheme(scheme);
        return cn.zalnevik.constant.UrlSchemes.webSchemes.contains(scheme);
    }

    public static boolean isScriptScheme(String url) {
        url = normalizeScheme(url);
        return cn.zalnevik.constant.UrlSchemes.scriptSchemes.contains(url);
    }

    // 阅读类页面（read: image: catalog:）
    public static boolean isReadScheme(String url) {
        url = normalizeScheme(url);
        return cn.zalnevik.constant.UrlSchemes.readSchemes.contains(url);
    }

    public static boolean isJavascriptUrl(String url) {
        return url != null && url.startsWith("javascript:");
    }

    public static boolean isMetaUrl(String url) {
        return url != null && url.startsWith("meta:");
    }

    public static boolean isFileUrl(String url) {
        return url != null && url.startsWith("file:");
    }

    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http:")||url.startsWith("https:"));
    }

    public static boolean isHttpsUrl(String url) {
        return url != null && url.startsWith("https:");
    }
}
