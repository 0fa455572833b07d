/*
 * Keeps per-URL progress for resuming: a total size, a running downloaded sum and one counter per
 * chunk index. commit moves a chunk counter and the sum by the same amount.
 */
package cn.zalnevik.download.storage;

/**
 * 按URL保存文件下载的大小记录，重启后用于断点续传
 */
public interface DownloadStorage {

    /**资源总字节数，无记录时为0*/
    long getTotalSize(String url);

    void setTotalSize(String url, long size);

    /**所有分段已提交的字节数之和，无记录时为0*/
    long getDownloadedSize(String url);

    /**第index个分段已提交的字节数，无记录时为0*/
    long getChunkSize(String url, int index);

    /**
     * Adds addSize (may be negative) to chunk index and to the downloaded size of url.
     */
    void commit(String url, int index, long addSize);

    /**删除该URL的全部记录*/
    void remove(String url);
}
