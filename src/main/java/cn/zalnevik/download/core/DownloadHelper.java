/*
 * Probes a download URL for its byte length and Range support, and derives a local file name from
 * the URL. fetchInfo tries probe with HEAD and falls back to GET only when HEAD yields null, so a
 * refused status or an exception costs a second request. When both attempts fail, the result has
 * length -1 and no range support. getFileName is string work only and needs no network.
 */
package cn.zalnevik.download.core;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * 文件下载的工具方法：探测资源信息、由URL得出文件名
 */
public class DownloadHelper {
    /**
     * Timeouts are in milliseconds: 15 s to connect and 30 s for reads.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    private DownloadHelper() {
    }

    /**
     * Probes the URL with HEAD, and with GET when HEAD is refused, reading Content-Length and
     * Accept-Ranges. Never returns null: on failure the length is -1 and ranges are unsupported.
     * Runs network I/O, so call it off the main thread.
     */
    public static ResourceInfo fetchInfo(String url) {
        ResourceInfo info = probe(url, "HEAD");
        if (info == null)
            info = probe(url, "GET");
        return info != null ? info : new ResourceInfo(-1, false);
    }

    /**返回null表示请求失败*/
    private static ResourceInfo probe(String url, String method) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // 禁止压缩，保证长度与字节范围对应原文件
            conn.setRequestProperty("Accept-Encoding", "identity");
            // Any status outside 200–299, including a redirect the connection did not follow,
            // returns null so fetchInfo can try the next method.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300)
                return null;
            long length = -1;
            String contentLength = conn.getHeaderField("Content-Length");
            if (contentLength != null) {
                try {
                    // A malformed header leaves length at -1 instead of failing the probe.
                    length = Long.parseLong(contentLength.trim());
                } catch (NumberFormatException ignored) {
                }
            }
            String acceptRanges = conn.getHeaderField("Accept-Ranges");
            // Matched case-insensitively as a substring, so "Bytes" counts and "none" gives false.
            boolean rangeSupported = acceptRanges != null && acceptRanges.toLowerCase().contains("bytes");
            return new ResourceInfo(length, rangeSupported);
        } catch (Exception e) {
            return null;
        } finally {
            // GET探测不读取正文
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * The last path segment of the URL, without query or fragment, decoded, with characters that
     * are not allowed in file names replaced by '_'. For example "http://a.com/x/b%20c.zip?v=1"
     * gives "b c.zip". A URL without a path segment gives "download_" plus the hex hash of the
     * URL.
     */
    public static String getFileName(String url) {
        String path = url;
        int cut = path.indexOf('#');
        if (cut >= 0)
            path = path.substring(0, cut);
        cut = path.indexOf('?');
        if (cut >= 0)
            path = path.substring(0, cut);
        cut = path.indexOf("://");
        if (cut >= 0)
            path = path.substring(cut + 3);
        // 去掉主机部分
        cut = path.indexOf('/');
        // With no slash after the host, the path is empty and the name falls back to the hash form
        // below.
        path = cut >= 0 ? path.substring(cut) : "";
        // Trailing slashes are dropped, so a path "/dir/" names the file "dir" instead of giving
        // an empty segment.
        while (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            // A literal '+' is escaped first because URLDecoder turns '+' into a space. A
            // malformed escape such as "%zz" throws, and the raw segment is kept.
            name = URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
        }
        // Backslash, slash, colon, asterisk, question mark, quote, angle brackets and bar each
        // become '_', then surrounding spaces are trimmed.
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (name.length() == 0 || name.equals(".") || name.equals(".."))
            name = "download_" + Integer.toHexString(url.hashCode());
        return name;
    }
}
