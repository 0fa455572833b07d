package cn.zalnevik.listener;

/**
 * 进度监听
 */
public interface ProgressListener extends BaseListener {

    /**
     * 任务开始
     */
    void onStart();


    /**
     * 下载中
     * @param bytesRead 已下载字节数
     * @param total 总量
     * @param progress 进度
     */
    void onProgress(long bytesRead, int total, int progress);


    /**
     * 任务暂停
     */
    void onPause();



    /**
     * 任务继续
     */
    void onResume();

}
