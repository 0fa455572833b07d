/*
 * Loads a playlist for a task id off the main thread and prepares local storage for it. startTask
 * calls the listener's onFinish at once. A new thread then fetches the playlist, creates a folder
 * named by the id's hash under the video directory, and writes an index file there if none exists.
 * The outcome goes through post into the main-looper Handler, which hands the playlist to onResult
 * or the exception to onError.
 */
package cn.zalnevik.download2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.listener.ResultListener;
import cn.zalnevik.io.HashUtils;
import cn.zalnevik.hls.HlsPlaylistManager;
import cn.zalnevik.hls.Playlist;

import java.io.File;
import java.io.IOException;

/**
 * A process-wide single instance. It fetches a playlist on a background thread and passes the
 * result to the callback of that fetch on the main thread through a Handler.
 */
public class PlaylistFetcher {
    private static PlaylistFetcher instance;
    /**
     * Callbacks run on the main thread, whichever thread (a bridge or worker thread without a
     * Looper) called getInstance. Each message carries {callback, result}, so fetches started at
     * the same time each reach their own task.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Object[] parts = (Object[]) msg.obj;
            ResultListener callback = (ResultListener) parts[0];
            switch (msg.what) {
                // 1101 carries a Throwable and 1102 carries a Playlist.
                case 1101:
                    callback.onError((Throwable) parts[1]);
                    break;
                case 1102:
                    callback.onResult((Playlist) parts[1]);
                    break;
            }
        }
    };
    private PlaylistFetcher() {
    }

    public static PlaylistFetcher getInstance() {
        // Locking on the class object means concurrent first calls still create a single instance.
        synchronized (PlaylistFetcher.class) {
            if (instance == null) {
                instance = new PlaylistFetcher();
            }
        }
        return instance;
    }

    private void post(int what, ResultListener callback, Object result) {
        // obtainMessage takes a pooled Message that is already targeted at this handler.
        Message message = handler.obtainMessage();
        message.obj = new Object[]{callback, result};
        message.what = what;
        handler.sendMessage(message);
    }

    /**
     * The listener sees onFinish first, and later at most one of onResult or onError on the main
     * thread. The lock covers only that call and starting the thread, not the fetch itself.
     */
    public synchronized void startTask(final String taskId, final String taskDir, final ResultListener callback) {
        // This runs on the caller's thread before the fetch begins.
        callback.onFinish();
        new Thread() {
            @Override
            public void run() {
                //取得M3U8文件内容
                Playlist playlist = HlsPlaylistManager.fetchPlaylist(taskId);
                if (playlist == null) {
                    // When the playlist is null, nothing is written to disk.
                    post(1101, callback, new IOException("no playlist at " + taskId));
                    return;
                }
                //将URL转为哈希字符串，作为文件夹、索引文件名
                String taskHash = HashUtils.hash(taskId);
                String taskPath = StoragePaths.videoDir + File.separator + taskHash;
                //文件夹
                File taskFolder = new File(taskPath);
                if (!taskFolder.exists()) {
                    // The folder and the index name both come from the same hash, so the index
                    // file is looked for inside the folder just ensured.
                    taskFolder.mkdirs();
                }
                //判断索引文件是否存在
                String indexFileName = taskHash + ".index";
                // The index file is written once per task folder. Later runs keep the existing
                // one.
                if (!new File(taskFolder, indexFileName).exists()) {
                    //写索引文件
                    HlsPlaylistManager.writeIndexFile(taskId, playlist, taskPath);
                }
                //返回解析结果信息
                post(1102, callback, playlist);
            }
        }.start();
    }
}
