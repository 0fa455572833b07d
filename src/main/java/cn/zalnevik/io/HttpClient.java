/*
 * Performs GET requests over HttpURLConnection, with fetch and download as thin wrappers around
 * openStream. openStream follows redirects by hand and sends the same headers on each hop. It
 * returns the open body stream only for a 2xx answer; every other outcome, including a caught
 * exception, becomes null.
 */
package cn.zalnevik.io;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求（HttpURLConnection）。失败时返回 null，调用方判空
 */
public class HttpClient {
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    /** 最多跟随的跳转次数；http 与 https 之间的跳转 HttpURLConnection 自己不跟随，这里一并处理 */
    private static final int MAX_REDIRECTS = 5;

    /**
     * GET 请求，referer 不为空时作为 Referer 头（防盗链的图片、脚本）
     */
    public static InputStream fetch(String url, String referer) {
        Map<String, String> headers = new HashMap<>();
        if (!TextUtils.isEmpty(referer)) {
            headers.put("Referer", referer);
        }
        return openStream(url, headers);
    }

    /**
     * 下载整个响应体
     */
    public static byte[] download(String url) {
        return StreamUtils.readAllBytes(openStream(url, null));
    }

    /**
     * 带请求头（可为 null）的 GET 请求，返回响应体的流，读完由调用方关闭；
     * 不是 http(s) 地址、网络出错或状态码不是 2xx 时为 null
     */
    public static InputStream openStream(String url, Map<String, String> headers) {
        if (!UrlSchemes.isHttpUrl(url)) {
            return null;
        }
        try {
            URL target = new URL(url);
            // The loop allows the first request plus MAX_REDIRECTS hops, six connections in all.
            // If the sixth answer still redirects, the loop ends and null is returned.
            for (int i = 0; i <= MAX_REDIRECTS; i++) {
                HttpURLConnection conn = (HttpURLConnection) target.openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setInstanceFollowRedirects(false);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        if (header.getKey() != null && header.getValue() != null) {
                            conn.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                }
                int code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                // A 3xx answer without a Location header is not followed; it falls through to the
                // non-2xx branch and returns null.
                if (code >= 300 && code < 400 && location != null) {
                    conn.disconnect();
                    // Location is resolved against the current URL, so relative targets work. A
                    // redirect to a scheme other than http or https stops with null.
                    target = new URL(target, location);
                    if (!UrlSchemes.isHttpUrl(target.toString())) {
                        return null;
                    }
                    continue;
                }
                if (code >= 200 && code < 300) {
                    // The connection is not disconnected here, because the caller reads this
                    // stream and must close it.
                    return conn.getInputStream();
                }
                conn.disconnect();
                return null;
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }
}
