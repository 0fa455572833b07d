package cn.zalnevik.listener;

/**
 * Error and finish callbacks shared by progress and result listeners.
 */
public interface BaseListener {
    /**
     * 任务异常
     * @param throwable 异常
     */
    void onError(Throwable throwable);


    /**
     * 任务结束
     */
    void onFinish();
}
