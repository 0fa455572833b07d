/*
 * Bundles an open input stream with its MIME type and encoding so all three can be passed around
 * as one response value.
 */
package cn.zalnevik.jsbridge;

import java.io.InputStream;

/**
 * 可直接作为页面请求应答的数据流，mimeType 与 encoding 可为 null
 */
public class CachedStream {
    public InputStream stream;
    public String mimeType;
    public String encoding;

    public CachedStream(InputStream stream, String mimeType, String encoding) {
        this.stream = stream;
        this.mimeType = mimeType;
        this.encoding = encoding;
    }
}
