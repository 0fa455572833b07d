package cn.zalnevik.download2;

import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.listener.ProgressListener;
import cn.zalnevik.listener.ResultListener;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.HashUtils;
import cn.zalnevik.hls.HlsPlaylistManager;
import cn.zalnevik.hls.Playlist;
import cn.zalnevik.hls.PlaylistSegment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Downloads the segments of one HLS playlist into a per-task folder, then joins them in playlist
 * order into an .mp4 and decrypts AES segments on the way. Progress is reported to the listener
 * once a second.
 */
public class VideoDownloader {
    private ProgressListener listener;
    private String baseDir;  //视频导出到哪儿
    private String outputName;//保存到手机上的文件名
    private String outputPath; //合并导出路径
    private String taskId; //下载地址
    private String taskDir; //临时文件夹路径
    private boolean running;
    private Timer progressTimer;
    private int totalCount;
    private int completedCount;
    private long bytesDownloaded;  //记录下载了多少字节
    private long mergedBytes;
    private int mergedCount;
    private ExecutorService threadPool;
    private int threadCount = 3;
    private boolean started = false;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, so a stalled read can hold a worker for up to 30 minutes.
     * Connecting gives up after 10 seconds.
     */
    private int readTimeout = 30 * 60 * 1000; //读取数据的超时时间
    private int connectTimeout = 10 * 1000;  //连接服务器的时间

    /**
     * Queues one job per segment on a fixed pool of threadCount workers. Segments whose file
     * already exists are only counted, so running this again resumes the task.
     */
    private void downloadPlaylist(Playlist  pl) {
        //所有的视频分片段都放置在此文件夹下
        final String path = StoragePaths.videoDir + File.separator + HashUtils.hash(taskId);
        final File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        totalCount = pl.getSegments().size();
        // A pool from an earlier run is discarded only once it has fully terminated.
        if (threadPool != null && threadPool.isTerminated()) {
            threadPool.shutdownNow();
            threadPool = null;
        }
        threadPool = Executors.newFixedThreadPool(threadCount);
        progressTimer = new Timer();
        // The first report runs at delay 0, so it can show the old counters before they are reset
        // below.
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                listener.onProgress(bytesDownloaded, totalCount, completedCount);
            }
        }, 0, 1000);
        completedCount = 0;
        bytesDownloaded = 0L;

        for (final PlaylistSegment segment : pl.getSegments()) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // The segment file is named by the hash of its URL. exportVideo finds it the
                    // same way, so both places must use the same hash.
                    File outputFile = new File(dir, HashUtils.hash(segment.getUrl()));
                    if (!outputFile.exists()) {
                        //下载视频分片
                        downloadFile(segment.getUrl(), outputFile);
                        //保存已下载字节数
                        saveLength();
                        //下载密钥
                        if (segment.isEncrypted()) {
                            // The key is saved next to the segments under the hash of its URI.
                            // exportVideo reads it back as text from taskDir.
                            File file2 = new File(dir, HashUtils.hash(segment.getKeyUri()));
                            downloadFile(segment.getKeyUri(), file2);
                        }
                        completedCount++;
                    } else {
                        completedCount++;
                        // Segments already on disk add their size, so the byte total includes
                        // them.
                        bytesDownloaded += outputFile.length();
                    }
                }
            });
        }
    }


    /**
     * Writes to outputFile + ".temp" and renames the file only after the whole stream has been
     * read. On IOException outputFile is not created, and the next run fetches that URL again.
     */
    private void downloadFile(String fileURL, File outputFile) {
        String fileName = HashUtils.hash(fileURL);
        InputStream in = null;
        FileOutputStream out = null;
        try {
            File cacheFile = new File(StoragePaths.externalCacheDir + File.separator + "proxy");
            if (!cacheFile.exists()) {
                cacheFile.mkdirs();
            }
            File cachedFile = new File(cacheFile, fileName);
            // A non-empty copy in the proxy cache under the same URL hash is used instead of the
            // network. An empty file counts as missing.
            if (cachedFile.exists() && cachedFile.length() != 0) {
                in = FileUtils2.openFileStream(cachedFile.getAbsolutePath());
            }
            if (in == null) {
                URL url = new URL(fileURL);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout(connectTimeout);
                con.setReadTimeout(readTimeout);
                in = con.getInputStream();
            }
            String outputPath = outputFile.getAbsolutePath() + ".temp";
            File tempFile = new File(outputPath);
            out = new FileOutputStream(tempFile);
            byte[] data = new byte[8192];
            int count;
            while ((count = in.read(data)) != -1) {
                // Bytes are counted as they arrive, so progress moves within a segment and not
                // only per segment.
                bytesDownloaded += count;
                out.write(data, 0, count);
            }
            tempFile.renameTo(outputFile);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void onError(Throwable throwable) {
        stop();
    }

    /**
     * Rebuilds the counters from disk, so a paused task shows its progress before it starts.
     */
    private void loadProgress() {
        File file = new File(taskDir);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File fileItem : files) {
                // Only names of exactly 16 characters are counted. Names such as size.txt (8) and
                // length.txt (10) are skipped.
                if (fileItem.getName().length() == 16) {
                    completedCount++;
                    bytesDownloaded += fileItem.length();
                }
            }
        }
        String totalString = FileUtils2.readFileText(taskDir + File.separator + "size.txt");
        // A missing size.txt gives a total of 0. Text that is not a number throws
        // NumberFormatException.
        totalCount = (totalString == null ? 0 : Integer.parseInt(totalString));
    }

    private void fetchPlaylist() {
        // The callback's onFinish runs synchronously inside startTask and sets running to true.
        // onResult comes later, on the handler's thread.
        DownloadManager2.getInstance().startTask(taskId, taskDir, new ResultListener() {
            @Override
            public void onResult(Playlist result) {
                // The work moves to its own thread because the wait loop below blocks until every
                // segment job has ended.
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            String sizeFile = taskDir + File.separator + "size.txt";
                            // The segment count is written only on the first fetch and kept on
                            // later runs.
                            if(!new File(sizeFile).exists()){
                                FileUtils2.writeStringSafe(sizeFile, String.valueOf(result.getSegments().size()));
                            }
                            downloadPlaylist(result);
                            if(threadPool!=null){
                                // shutdown lets the queued jobs finish. The loop then polls every
                                // 100 ms until they have.
                                threadPool.shutdown();
                            }
                            while (threadPool!=null && !threadPool.isTerminated()) {
                                Thread.sleep(100L);
                            }
                            // running is false here only if stop() ran in the meantime. In that
                            // case completion is not reported.
                            if (running) {
                                running = false;
                                saveLength();
                                listener.onStart();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }

            @Override
            public void onError(Throwable error) {
                VideoDownloader.this.onError(error);
            }

            @Override
            public void onFinish() {
                listener.onFinish();
                running = true;
            }
        });
    }

    private void saveLength() {
        FileUtils2.writeStringSafe(taskDir + File.separator + "length.txt", String.valueOf(bytesDownloaded));
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
        // loadProgress runs at once, so the counters reflect what is already in this folder.
        this.taskDir = StoragePaths.videoDir + File.separator + HashUtils.hash(taskId);
        loadProgress();
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
        // baseDir must be set before this, because the path is built here.
        this.outputPath = baseDir + File.separator + outputName;//默认导出路径
    }

    public void startTask() {
        // Does nothing while a task is running.
        if (!running) {
            fetchPlaylist();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void exportVideo() {
        // running also works as the cancel flag for the merge loop below. stop() clears it.
        running = true;
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                listener.onProgress(mergedBytes, totalCount, mergedCount);
            }
        }, 0, 1000);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Playlist playlist = HlsPlaylistManager.fetchPlaylist(taskId);
                if (playlist == null) {
                    return;
                }
                List<PlaylistSegment> segments = playlist.getSegments();
                totalCount = segments.size();
                mergedCount = 0;
                mergedBytes = 0;
                // ".mp4" is added only when it is missing. The old file is deleted first because
                // the stream is opened in append mode.
                File videoFile = new File(outputPath.endsWith(".mp4") ? outputPath : outputPath + ".mp4");
                if (videoFile.exists()) {
                    videoFile.delete();
                }
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(videoFile, true);
                    for (PlaylistSegment i : segments) {
                        if (!running) break;
                        File file = new File(taskDir, HashUtils.hash(i.getUrl()));
                        // Segments with no file on disk are left out of the output.
                        if (!file.isFile() || !file.exists()) continue;
                        if (i.isEncrypted()) {
                            try {
                                String iv = i.getIv();
                                if (iv == null) {
                                    iv = "0000000000000000";
                                }
                                String keyUri = i.getKeyUri();
                                // The key file's text is turned into bytes for the key. A length
                                // AES does not accept makes init throw InvalidKeyException, which
                                // is caught below.
                                String key = FileUtils2.readFileText(taskDir + File.separator + HashUtils.hash(keyUri));
                                // Without a key file, the encrypted segment is left out.
                                if (key != null) {
                                    byte[] fileBytes = FileUtils2.readFileBytes(file.getAbsolutePath());
                                    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
                                    SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
                                    // The whole segment is held in memory and decrypted in a
                                    // single doFinal call.
                                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                                    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
                                    byte[] result = cipher.doFinal(fileBytes);
                                    out.write(result);
                                }
                            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                                     IllegalBlockSizeException | BadPaddingException |
                                     InvalidAlgorithmParameterException e) {
                                // A segment that fails to decrypt is left out but is still counted
                                // below.
                                e.printStackTrace();
                            }
                        } else {
                            InputStream in = FileUtils2.openFileStream(file.getAbsolutePath());
                            if (in != null) {
                                byte[] data = new byte[8192];
                                int count;
                                while ((count = in.read(data)) != -1) {
                                    out.write(data, 0, count);
                                }
                            }
                        }
                        // This adds the size on disk, which for encrypted segments is the
                        // ciphertext size.
                        mergedBytes += file.length();
                        mergedCount++;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // After merging, the display switches back to the download counters.
                listener.onProgress(bytesDownloaded, totalCount, completedCount);
                if (running) {
                    listener.onResume();
                }
            }
        }).start();
    }

    /**
     * Also called when fetching the playlist fails. shutdownNow drops the segment jobs still
     * queued.
     */
    public void stop() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        running = false;
        if (threadPool != null) {
            threadPool.shutdownNow();
        }
        listener.onProgress(bytesDownloaded, totalCount, completedCount);
        listener.onPause();
    }
}
