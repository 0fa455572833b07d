package cn.zalnevik.io;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * 按网址或文件名判断文件类型（扩展名、MIME 类型）
 */
public class FileUtils {

    /** 类型未知时的 MIME */
    public static final String ANY_TYPE = "*/*";

    /**
     * 网址或路径中文件名的扩展名（小写，不含点）；没有时为 ""。
     * 忽略 #片段 与 ?参数，网址的主机名不算文件名
     */
    public static String getFileExtension(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String path = url;
        // The fragment is cut before the query, so a ? inside the fragment is never treated as a
        // query: "a.mp4#x?y" yields "mp4".
        int cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            // 只看主机之后的路径
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "" : path.substring(slash);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // ".nomedia" 这类隐藏文件没有扩展名
        if (dot <= 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * 按扩展名取 MIME 类型；未知时为 {@link #ANY_TYPE}
     */
    public static String getMimeType(String url) {
        String extension = getFileExtension(url);
        if (extension.isEmpty()) {
            return ANY_TYPE;
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime == null ? ANY_TYPE : mime;
    }

    /**
     * HLS 播放列表（扩展名 m3u8，大小写均可，带参数也算）
     */
    public static boolean isM3u8(String url) {
        return "m3u8".equals(getFileExtension(url));
    }

    /**
     * 类型已知，可交给其他应用打开
     */
    public static boolean canOpen(String fileName) {
        return !ANY_TYPE.equals(getMimeType(fileName));
    }

    public static boolean hasImageExtension(String path) {
        return getMimeType(path).startsWith("image/");
    }

    /**
     * 音视频或 HLS 播放列表，交给播放器
     */
    public static boolean isMediaUrl(String url) {
        String mime = getMimeType(url);
        return mime.startsWith("video/") || mime.startsWith("audio/") || isM3u8(url);
    }

    /**
     * 嗅探的视频资源：视频文件或 HLS 播放列表；HLS 的 .ts 分片不算
     */
    public static boolean isVideoResource(String url) {
        return isM3u8(url)
                || (getMimeType(url).startsWith("video/") && !"ts".equals(getFileExtension(url)));
    }

    /**
     * 可下载的文件：音视频、压缩包、安装包、文档等；页面、脚本、样式、图片、字体不算
     */
    public static boolean isDownloadable(String url) {
        String mime = getMimeType(url);
        if (mime.startsWith("video/") || mime.startsWith("audio/")) {
            return true;
        }
        return mime.startsWith("application/")
                && !mime.contains("javascript")
                && !mime.contains("json")
                && !mime.contains("xml")
                && !mime.contains("font");
    }

    public static boolean isContentUrl(String url) {
        return url != null && url.regionMatches(true, 0, "content:", 0, "content:".length());
    }

    /**
     * file: 网址指向的本地文件（不是目录，不是应用内置页面），且浏览器本身不显示这种类型，
     * 要交给其他应用打开
     */
    public static boolean isLocalFile(String url) {
        if (!UrlSchemes.isFileUrl(url) || UrlUtils.isAssetUrl(url) || UrlUtils.isMetaUrl(url)
                || url.startsWith("file:///android_asset/")) {
            return false;
        }
        // Only existing regular files qualify; a directory or a missing path returns false before
        // any type check.
        File file = new File(FileUtils2.getLocalPath(url));
        if (!file.isFile()) {
            return false;
        }
        String extension = getFileExtension(url);
        String mime = getMimeType(url);
        boolean shownByBrowser = mime.startsWith("text/") || mime.startsWith("image/")
                || mime.equals("application/xhtml+xml")
                || extension.equals("mht") || extension.equals("mhtml");
        return !shownByBrowser;
    }
}
