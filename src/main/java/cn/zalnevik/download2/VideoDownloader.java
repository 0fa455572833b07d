/*
 * Downloads every segment of one HLS playlist in parallel into a folder named by the hash of
 * taskId, then exportVideo joins the segments in playlist order into baseDir/outputName. AES
 * segments are decrypted during that join. setTaskId has to run first, because it sets taskDir and
 * reloads the counters from files already on disk. startTask fetches the playlist, and a
 * background thread runs downloadPlaylist and waits for the pool. It then reports onStart when all
 * segments are present, or onError otherwise. Both phases report progress once a second on a
 * Timer, and stop cancels the timer and the pool.
 */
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
import java.math.BigInteger;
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
 * order into one file (baseDir/outputName) and decrypts AES segments on the way. Progress is
 * reported to the listener once a second.
 */
public class VideoDownloader {
    /**
     * Every phase calls this without a null check, so it must be set before startTask, exportVideo
     * or stop.
     */
    private ProgressListener listener;
    private String baseDir;  //视频导出到哪儿
    private String outputName;//保存到手机上的文件名
    /**
     * Built in setOutputName from whatever baseDir holds at that moment.
     */
    private String outputPath; //合并导出路径
    private String taskId; //下载地址
    /**
     * Same folder that downloadPlaylist computes from taskId, videoDir plus the hash of taskId.
     */
    private String taskDir; //临时文件夹路径
    /**
     * Set true by the fetcher's onFinish and by exportVideo. Cleared on completion, by stop, or
     * when exportVideo finds no playlist. The worker threads check it to tell a finished run from
     * a stopped one.
     */
    private boolean running;
    private Timer progressTimer;
    /**
     * Number of segments in the playlist, first read from size.txt by loadProgress, then replaced
     * by the live playlist size.
     */
    private int totalCount;
    private int completedCount;
    /**
     * Includes bytes read while a transfer is still in progress and the sizes of segments already
     * on disk. saveLength persists it to length.txt.
     */
    private long bytesDownloaded;  //记录下载了多少字节
    /**
     * Merge-phase counters, reported by the export timer in place of the download ones.
     */
    private long mergedBytes;
    private int mergedCount;
    private ExecutorService threadPool;
    /**
     * Read only when downloadPlaylist builds the pool, so a change applies to the next run.
     */
    private int threadCount = 3;
    private boolean started = false;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes per blocking read. The connect limit is
     * 10,000 ms.
     */
    private int readTimeout = 30 * 60 * 1000; //读取数据的超时时间
    private int connectTimeout = 10 * 1000;  //连接服务器的时间

    /**
     * Queues one task per segment and returns at once. The caller shuts the pool down and waits
     * for it to terminate.
     */
    private void downloadPlaylist(Playlist  pl) {
        //所有的视频分片段都放置在此文件夹下
        final String path = StoragePaths.videoDir + File.separator + HashUtils.hash(taskId);
        final File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Overwrites the count loadProgress read from size.txt with the playlist's real size.
        totalCount = pl.getSegments().size();
        if (threadPool != null && threadPool.isTerminated()) {
            threadPool.shutdownNow();
            threadPool = null;
        }
        // A new pool is created on every call. The check above only drops an old pool that has
        // already terminated.
        threadPool = Executors.newFixedThreadPool(threadCount);
        // Fires immediately and then every 1000 ms on the timer's own thread, reading the counters
        // without taking the lock.
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                listener.onProgress(bytesDownloaded, totalCount, completedCount);
            }
        }, 0, 1000);
        // Reset because segments already on disk are counted again below with their sizes. Keeping
        // loadProgress's totals would count them twice.
        completedCount = 0;
        bytesDownloaded = 0L;

        for (final PlaylistSegment segment : pl.getSegments()) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Named by the hash of the segment URL, so a later run maps the same URL to
                    // the same file and skips the download.
                    File outputFile = new File(dir, HashUtils.hash(segment.getUrl()));
                    if (!outputFile.exists()) {
                        boolean done = true;
                        //下载密钥
                        if (segment.isEncrypted() && segment.getKeyUri() != null) {
                            // The key is saved next to the segments under the hash of its URI,
                            // once for all the segments that share it. exportVideo reads it back
                            // from taskDir.
                            File keyFile = new File(dir, HashUtils.hash(segment.getKeyUri()));
                            // Only one thread at a time can fetch a key, so segments sharing a key
                            // do not both write its file. addProgress uses the same monitor, so
                            // other threads' byte updates wait while a key downloads.
                            synchronized (VideoDownloader.this) {
                                if (!keyFile.exists())
                                    done = downloadFile(segment.getKeyUri(), keyFile);
                            }
                        }
                        //下载视频分片
                        done = done && downloadFile(segment.getUrl(), outputFile);
                        //保存已下载字节数
                        saveLength();
                        // A failed segment is not counted, so the task does not report completion.
                        if (done)
                            addProgress(0, 1);
                    } else {
                        // A file left by an earlier run counts as one completed segment plus its
                        // size.
                        addProgress(outputFile.length(), 1);
                    }
                }
            });
        }
    }


    /**counters are updated from the pool threads*/
    private synchronized void addProgress(long bytes, int segments) {
        bytesDownloaded += bytes;
        completedCount += segments;
    }

    /**
     * Shared by both phases, so the download and export timers never run together.
     */
    private void cancelTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Writes to outputFile + ".temp" and renames the file only after the whole stream has been
     * read. On IOException outputFile is not created, the result is false, and the next run
     * fetches that URL again.
     */
    private boolean downloadFile(String fileURL, File outputFile) {
        // The same hash names the file in the proxy cache, so a segment the cache already holds is
        // reused.
        String fileName = HashUtils.hash(fileURL);
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // The proxy cache folder is created on demand, even when no cached copy turns out to
            // exist.
            File cacheDir = new File(StoragePaths.externalCacheDir + File.separator + "proxy");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            File cachedFile = new File(cacheDir, fileName);
            // An empty cached file is ignored and the URL is fetched again.
            if (cachedFile.exists() && cachedFile.length() != 0) {
                in = FileUtils2.openFileStream(cachedFile.getAbsolutePath());
            }
            // Falls back to the network when there is no usable cached copy or openFileStream gave
            // no stream.
            if (in == null) {
                URL url = new URL(fileURL);
                // Uses the connection's default GET. The two timeouts below limit connecting and
                // each read separately.
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout(connectTimeout);
                con.setReadTimeout(readTimeout);
                in = con.getInputStream();
            }
            // Partial data lives only in the .temp file. Its name is not a segment hash, so a
            // later run does not treat it as finished.
            String tempPath = outputFile.getAbsolutePath() + ".temp";
            File tempFile = new File(tempPath);
            out = new FileOutputStream(tempFile);
            byte[] data = new byte[8192];
            int count;
            // Each chunk is added to bytesDownloaded as it arrives. completedCount changes only
            // after the whole segment succeeds, in the caller.
            while ((count = in.read(data)) != -1) {
                addProgress(count, 0);
                out.write(data, 0, count);
            }
            // Closed before the rename so all data is written first. Nulling out keeps the finally
            // block from closing it twice.
            out.close();
            out = null;
            // The download counts as successful only if the rename succeeds.
            return tempFile.renameTo(outputFile);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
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

    /**
     * stop runs first, so the listener sees onPause, then onError, with the timer and pool already
     * halted.
     */
    private void onError(Throwable throwable) {
        stop();
        listener.onError(throwable);
    }

    /**
     * Rebuilds the counters from the task folder so getters show the previous run's state before
     * anything starts.
     */
    private void loadProgress() {
        File file = new File(taskDir);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File fileItem : files) {
                // Only names exactly 16 characters long count as segments. Names of any other
                // length, such as size.txt and length.txt, are skipped.
                if (fileItem.getName().length() == 16) {
                    completedCount++;
                    bytesDownloaded += fileItem.length();
                }
            }
        }
        String totalString = FileUtils2.readFileText(taskDir + File.separator + "size.txt");
        // Stays 0 when size.txt has not been written yet, i.e. before the first fetch.
        totalCount = (totalString == null ? 0 : Integer.parseInt(totalString));
    }

    private void fetchPlaylist() {
        // onResult proceeds only while running is true, which onFinish or exportVideo set.
        PlaylistFetcher.getInstance().startTask(taskId, taskDir, new ResultListener() {
            @Override
            public void onResult(Playlist result) {
                // Paused while the playlist was being fetched.
                if (!running)
                    return;
                // Runs on its own thread because waiting for the pool to drain blocks.
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            String sizeFile = taskDir + File.separator + "size.txt";
                            // Written only once per task, so loadProgress later reads the first
                            // run's segment count.
                            if(!new File(sizeFile).exists()){
                                FileUtils2.writeStringSafe(sizeFile, String.valueOf(result.getSegments().size()));
                            }
                            downloadPlaylist(result);
                            // shutdown lets queued segments finish but accepts no new ones. The
                            // loop then polls every 100 ms until the pool is done. A shutdownNow
                            // from stop ends it sooner.
                            if(threadPool!=null){
                                threadPool.shutdown();
                            }
                            while (threadPool!=null && !threadPool.isTerminated()) {
                                Thread.sleep(100L);
                            }
                            // Still true only if stop was not called. A stopped run has already
                            // reported through stop and is not reported again.
                            if (running) {
                                running = false;
                                cancelTimer();
                                saveLength();
                                // One last report with the final counters, since the timer was
                                // just cancelled.
                                listener.onProgress(bytesDownloaded, totalCount, completedCount);
                                // Complete only when every segment is on disk.
                                if (completedCount >= totalCount)
                                    listener.onStart();
                                else
                                    listener.onError(new IOException((totalCount - completedCount) + " segments failed"));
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
                // Sets running, which is what lets a later onResult proceed.
                listener.onFinish();
                running = true;
            }
        });
    }

    private void saveLength() {
        // Written after every segment attempt and at the end of the run, so length.txt follows
        // bytesDownloaded.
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

    /**
     * Also reloads progress from disk, so it should be called once, before startTask.
     */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
        this.taskDir = StoragePaths.videoDir + File.separator + HashUtils.hash(taskId);
        loadProgress();
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    /**
     * baseDir must be set first. If it is still null, string concatenation puts "null" at the
     * start of the path.
     */
    public void setOutputName(String outputName) {
        this.outputName = outputName;
        this.outputPath = baseDir + File.separator + outputName;//默认导出路径
    }

    /**
     * Ignored while a download or export is running.
     */
    public void startTask() {
        if (!running) {
            fetchPlaylist();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Reuses running and the timer for the merge, so it must not overlap a download on the same
     * instance.
     */
    public void exportVideo() {
        running = true;
        cancelTimer();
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
                // The playlist is looked up again by taskId rather than taken from the download
                // run.
                Playlist playlist = HlsPlaylistManager.fetchPlaylist(taskId);
                if (playlist == null) {
                    running = false;
                    cancelTimer();
                    listener.onError(new IOException("no playlist at " + taskId));
                    return;
                }
                List<PlaylistSegment> segments = playlist.getSegments();
                totalCount = segments.size();
                mergedCount = 0;
                mergedBytes = 0;
                // The merged file has the task's own name (baseDir/outputName), where the rows and
                // the task list look for it. The old file is deleted first because the stream is
                // opened in append mode.
                File videoFile = new File(outputPath);
                if (videoFile.exists()) {
                    videoFile.delete();
                }
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(videoFile, true);
                    for (PlaylistSegment segment : segments) {
                        // Checked before each segment, so stop ends the merge at a segment
                        // boundary.
                        if (!running) break;
                        File file = new File(taskDir, HashUtils.hash(segment.getUrl()));
                        // Segments missing from disk are skipped and not counted, so mergedCount
                        // below totalCount means gaps.
                        if (!file.isFile() || !file.exists()) continue;
                        if (segment.isEncrypted() && segment.getKeyUri() != null) {
                            try {
                                String keyUri = segment.getKeyUri();
                                // The key file holds the 16 raw key bytes. A length AES does not
                                // accept makes init throw InvalidKeyException, which is caught
                                // below.
                                byte[] key = FileUtils2.readFileBytes(taskDir + File.separator + HashUtils.hash(keyUri));
                                if (key != null) {
                                    byte[] fileBytes = FileUtils2.readFileBytes(file.getAbsolutePath());
                                    // Without an explicit IV, the media sequence plus the segment
                                    // index is used. For example, sequence 5 and index 2 give an
                                    // IV ending in byte 7.
                                    IvParameterSpec ivParameterSpec = new IvParameterSpec(toIv(segment.getIv(), playlist.getMediaSequence() + segment.getIndex()));
                                    SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
                                    // The whole segment is held in memory and decrypted in a
                                    // single doFinal call. PKCS5 is PKCS7 padding for AES's
                                    // 16-byte blocks, under that name on every platform.
                                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                                    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
                                    byte[] result = cipher.doFinal(fileBytes);
                                    out.write(result);
                                }
                            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                                     IllegalBlockSizeException | BadPaddingException |
                                     InvalidAlgorithmParameterException e) {
                                // A segment that fails to decrypt is left out. The merge goes on
                                // with the next one.
                                e.printStackTrace();
                            }
                        } else {
                            InputStream in = FileUtils2.openFileStream(file.getAbsolutePath());
                            if (in != null) {
                                try {
                                    byte[] data = new byte[8192];
                                    int count;
                                    while ((count = in.read(data)) != -1) {
                                        out.write(data, 0, count);
                                    }
                                } finally {
                                    in.close();
                                }
                            }
                        }
                        // For encrypted segments this adds the on-disk ciphertext size, not the
                        // number of bytes written.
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
                // The last report carries the download counters, not the merge ones.
                cancelTimer();
                listener.onProgress(bytesDownloaded, totalCount, completedCount);
                // running is cleared so the task can be started or merged again.
                if (running) {
                    running = false;
                    listener.onResume();
                }
            }
        }).start();
    }

    /**
     * The IV of an AES-128 segment: the "0x" hex IV of its key tag, or else (HLS rule) its media
     * sequence number, each as 16 big-endian bytes.
     */
    private static byte[] toIv(String iv, long sequence) {
        // substring(2) drops the "0x" prefix. BigInteger.toByteArray may add a leading sign byte:
        // a 32-digit IV starting with 8 gives 17 bytes, and copying the last 16 removes the extra
        // byte. Shorter values are right-aligned with zero padding. For example, sequence 7 yields
        // fifteen zero bytes followed by 7.
        byte[] value = iv != null ? new BigInteger(iv.substring(2), 16).toByteArray() : BigInteger.valueOf(sequence).toByteArray();
        byte[] bytes = new byte[16];
        int n = Math.min(value.length, 16);
        System.arraycopy(value, value.length - n, bytes, 16 - n, n);
        return bytes;
    }

    /**
     * shutdownNow interrupts running segment tasks and drops queued ones. The listener then
     * receives the current progress and onPause.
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
