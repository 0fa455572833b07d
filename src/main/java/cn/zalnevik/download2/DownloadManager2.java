package cn.zalnevik.download2;

import android.os.Handler;
import android.os.Message;

import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.listener.ResultListener;
import cn.zalnevik.io.HashUtils;
import cn.zalnevik.hls.HlsPlaylistManager;
import cn.zalnevik.hls.Playlist;

import java.io.File;

/**
 * A process-wide single instance. It fetches a playlist on a background thread and passes the
 * result to the latest callback through a Handler.
 */
public class DownloadManager2 {
    private static DownloadManager2 instance;
    private ResultListener callback;
    /**
     * A Handler created with no Looper uses the creating thread's Looper. Callbacks therefore run
     * on the thread that first called getInstance, and that thread must have a Looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 1101 carries a Throwable and 1102 carries a Playlist.
                case 1101:
                    callback.onError((Throwable) msg.obj);
                    break;
                case 1102:
                    callback.onResult((Playlist) msg.obj);
                    break;
            }
        }
    };
    private DownloadManager2() {
    }

    public static DownloadManager2 getInstance() {
        synchronized (DownloadManager2.class) {
            if (instance == null) {
                instance = new DownloadManager2();
            }
        }
        return instance;
    }

    private void postPlaylist(Playlist pl) {
        Message message = handler.obtainMessage();
        message.obj = pl;
        message.what = 1102;
        handler.sendMessage(message);
    }

    public synchronized void startTask(final String taskId, final String taskDir, ResultListener callback) {
        // Only one callback is kept. If startTask is called again before a fetch ends, that result
        // goes to the newer callback.
        this.callback = callback;
        // This runs on the caller's thread before the fetch begins.
        this.callback.onFinish();
        new Thread() {
            @Override
            public void run() {
                //取得M3U8文件内容
                Playlist playlist = HlsPlaylistManager.fetchPlaylist(taskId);
                //将URL转为哈希字符串，作为文件夹、索引文件名
                String taskHash = HashUtils.hash(taskId);
                String taskPath = StoragePaths.videoDir + File.separator + taskHash;
                //文件夹
                File taskFolder = new File(taskPath);
                if (!taskFolder.exists()) {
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
                postPlaylist(playlist);
            }
        }.start();
    }
}
