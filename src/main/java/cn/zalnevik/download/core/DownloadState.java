package cn.zalnevik.download.core;

/**
 * 下载状态，任务与分段共用
 */
public enum DownloadState {
    /**正在下载*/
    START,
    /**已暂停（新建任务的初始状态）*/
    PAUSE,
    /**已下载完成*/
    DOWNLOADED,
    /**下载失败*/
    FAIL,
    /**文件已删除*/
    DELETE
}
