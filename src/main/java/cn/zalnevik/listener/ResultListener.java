package cn.zalnevik.listener;

import cn.zalnevik.hls.Playlist;

/**
 * 任务结果
 */
public interface ResultListener extends BaseListener {
    /**
     * 返回结果
     * @param result 结果
     */
    void onResult(Playlist result);

}
