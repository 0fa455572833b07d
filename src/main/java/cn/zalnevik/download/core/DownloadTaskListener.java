/*
 * Receives a download's events: start, progress as total and current bytes, finish, failure,
 * pause, and deletion with whether the file was removed.
 */
package cn.zalnevik.download.core;

/**
 * 下载回调，方法均为空实现，按需重写。
 */
public abstract class DownloadTaskListener {

    public void onStart() {
    }

    /**
     * @param total   总字节数
     * @param current 已下载字节数
     */
    public void onProgress(long total, long current) {
    }

    public void onFinished() {
    }

    public void onFail() {
    }

    public void onPause() {
    }

    /**
     * @param deleted 文件是否删除成功
     */
    public void onDelete(boolean deleted) {
    }
}
