/*
 * Immutable pair of an address and its size in bytes, set once in the constructor and only read
 * afterwards.
 */
package cn.zalnevik.model;

/**
 * 列表中的一条网址记录：地址与大小（字节）
 */
public class HistoryItem {
    private String url;
    private long size;

    public HistoryItem(String url, long size) {
        this.url = url;
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }
}
