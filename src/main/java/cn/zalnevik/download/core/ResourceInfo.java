/*
 * Holds what a probe learned, the byte length and Range support; both are set in the constructor
 * and never changed afterwards.
 */
package cn.zalnevik.download.core;

/**
 * 资源信息：探测请求得到的大小及是否支持分段
 */
public class ResourceInfo {
    /**资源字节数，未知时为-1*/
    private long length;
    /**服务器是否支持Range请求*/
    private boolean rangeSupported;

    public ResourceInfo(long length, boolean rangeSupported) {
        this.length = length;
        this.rangeSupported = rangeSupported;
    }

    public long getLength() {
        return length;
    }

    public boolean isRangeSupported() {
        return rangeSupported;
    }
}
