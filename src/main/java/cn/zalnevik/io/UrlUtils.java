package cn.zalnevik.io;

import android.net.Uri;

/**
 * 网址的判断与转换
 */
public class UrlUtils {
    private static final String ASSET_PREFIX = "file:///meta_asset/";
    private static final String META_RES_PREFIX = "file:///meta_res/";

    /** 应用 assets 中的文件：file:///meta_asset/路径 */
    public static boolean isAssetUrl(String url) {
        return url != null && url.startsWith(ASSET_PREFIX);
    }

    /** 应用资源：file:///meta_res/类型/名称.扩展名 */
    public static boolean isMetaUrl(String url) {
        return url != null && url.startsWith(META_RES_PREFIX);
    }

    /** 应用内部页面，如书签文件夹 meta:bookmark/名称 */
    public static boolean isLocalUrl(String url) {
        return url != null && url.startsWith("meta:");
    }

    public static String decodeUrl(String url) {
        return Uri.decode(url);
    }

    /**
     * 网址的主机名；不是带主机的网址时原样返回
     */
    public static String getDomain(String url) {
        String host = Uri.parse(url).getHost();
        return host == null ? url : host;
    }

    /**
     * 去掉 file:// 之后的文本转为本地路径（解码 %xx）
     */
    public static String toLocalPath(String path) {
        return Uri.decode(path);
    }
}
