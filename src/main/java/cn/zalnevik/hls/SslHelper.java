/*
 * Prepares an HTTPS connection for playlist requests with fixed timeouts, redirect following and
 * an identity Accept-Encoding. It must be called before the connection is opened.
 */
package cn.zalnevik.hls;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPS 播放列表请求的设置
 */
public class SslHelper {
    /**连接（含 TLS 握手）超时*/
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    /**
     * The read timeout applies to each blocking read, not to the whole download.
     */
    private static final int READ_TIMEOUT = 30 * 1000;

    private SslHelper() {
    }

    /**
     * Sets timeouts, so a stalled TLS handshake or read fails with an IOException instead of
     * blocking the fetching thread for good, and asks for the plain (unzipped) playlist text.
     * Certificates are checked by the platform as usual.
     */
    public static void configure(HttpsURLConnection connection) {
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        // This follows redirects within the same protocol. HttpURLConnection does not follow a
        // redirect from https to http.
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept-Encoding", "identity");
    }
}
