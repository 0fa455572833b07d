/*
 * Runs URL-keyed downloads that split a file into byte ranges handled by ChunkTask objects on a
 * shared pool. A caller makes a task with newTask, sets its listener, save directory and URL
 * (setUrl registers it), then calls start. The setup job started by start fetches resource info,
 * checks for an already complete file, builds the chunks and stores them in chunkTasksByUrl before
 * submitting them. A single ChunkCallback per start gathers the chunk reports into
 * downloadedBytes, completedBytes and currentBytes and turns them into listener calls and state
 * changes. The static storage holds committed sizes and totals per URL and is shared by every
 * task.
 */
package cn.zalnevik.download;

import cn.zalnevik.download.core.ChunkTask;
import cn.zalnevik.download.core.DownloadHelper;
import cn.zalnevik.download.core.DownloadTaskListener;
import cn.zalnevik.download.core.DownloadState;
import cn.zalnevik.download.core.ResourceInfo;
import cn.zalnevik.download.storage.DownloadStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton. One pool of three threads runs both the setup job of each start and all
 * chunk tasks, so any extra chunks wait in the queue.
 */
public class FileDownloadManager {
    private ExecutorService executor;
    /**
     * Created on first registration; a URL registered again keeps its first place in the order.
     */
    private LinkedHashMap<String, DownloadTask> tasks;
    /**
     * Chunk lists of running downloads by URL; an entry leaves when cancelChunks runs or when
     * commits reach the total.
     */
    private Map<String, List<ChunkTask>> chunkTasksByUrl;
    private static FileDownloadManager instance;
    /**
     * Static, so one storage serves every task in the process; setStorage replaces it for all of
     * them.
     */
    private static DownloadStorage storage;

    private FileDownloadManager() {
        executor = Executors.newFixedThreadPool(3);
        // 分段线程与调用线程同时增删
        chunkTasksByUrl = Collections.synchronizedMap(new LinkedHashMap<String, List<ChunkTask>>());
    }

    /**
     * Throws if setStorage was never called. DownloadTask reads the storage field directly, so
     * setStorage must run before any task is used.
     */
    public static DownloadStorage getStorage() {
        if(storage == null)
            throw new RuntimeException("");
        return storage;
    }

    /**
     * Tasks are keyed by URL, so a second task with the same URL replaces the first.
     */
    private void registerTask(DownloadTask task) {
        if(tasks == null)
            tasks = new LinkedHashMap<>();
        tasks.put(task.url, task);
    }

    public static void setStorage(DownloadStorage storage) {
        FileDownloadManager.storage = storage;
    }

    public static FileDownloadManager getInstance() {
        // 双重检查加锁
        if(instance == null)
            synchronized (FileDownloadManager.class) {
                if(instance == null)
                    instance = new FileDownloadManager();
            }
        return instance;
    }

    public static DownloadTask newTask() {
        return new DownloadTask();
    }

    private Map<String, List<ChunkTask>> getChunkTasks() {
        return chunkTasksByUrl;
    }

    public static class DownloadTask {
        /**
         * Called without a null check by start, deleteFile and the chunk callback, so it must be
         * set before either method runs.
         */
        private DownloadTaskListener listener;
        /**线程计数*/
        private int threadCount;
        private String url;
        /**文件保存路径*/
        private String saveDir;
        /**
         * 文件名称
         * 若为null则由url得出文件名
         */
        private String fileName;
        /**分段任务*/
        private List<ChunkTask> chunks;
        /**当前的下载字节数*/
        private volatile long downloadedBytes;
        /**已提交的分段字节数*/
        private volatile long completedBytes;
        /**当前的下载状态 */
        private volatile DownloadState state;
        /**onProgress触发频率设置，默认1000ms*/
        private long progressIntervalMs;
        /**上次回调进度的时间*/
        private long lastProgressTime;
        /**资源信息*/
        private ResourceInfo info;
        /**当前已完成的字节数*/
        private long currentBytes;
        /**
         * The same map is handed to every chunk of every start.
         */
        private Map<String, String> headers;

        {
            // 默认采用单线程下载
            threadCount = 1;
            downloadedBytes = 0L;
            completedBytes = 0L;
            state = DownloadState.PAUSE;
            progressIntervalMs = 1000L;
            lastProgressTime = 0L;
            currentBytes = 0L;
            headers = new HashMap<>();
        }

        /**
         * A zero time makes the next progress report of a later run come at once.
         */
        private void resetProgressTime() {
            lastProgressTime = 0L;
        }

        /**
         * Clamps to the range 1 to 5; for example 0 becomes 1 and 8 becomes 5.
         */
        public DownloadTask setThreadCount(int count) {
            if(count <= 0)
                count = 1;
            // 最多五个线程
            this.threadCount = count < 5 ? count : 5;
            return this;
        }

        public DownloadTask setListener(DownloadTaskListener listener) {
            this.listener = listener;
            return this;
        }

        /**任务注册到管理器*/
        public DownloadTask setUrl(String url) {
            this.url = url;
            // This is the only place a task is registered; newTask does not register it.
            getInstance().registerTask(this);
            return this;
        }

        public DownloadState getState() {
            return state;
        }

        public long getTotalSize() {
            // Before the first start has fetched info, the total stored for the URL is used.
            return info != null ? info.getLength() : storage.getTotalSize(url);
        }

        /**
         * saveDir must not be null. A trailing separator is added so file names can be appended
         * directly.
         */
        public DownloadTask setSaveDir(String saveDir) {
            String save = saveDir;
            // For example /sdcard/dl becomes /sdcard/dl/ on Android, where File.separator is a
            // slash.
            if(!save.endsWith("/"))
                save = save + File.separator;
            this.saveDir = save;
            return this;
        }

        /**
         * Once a running download has reported progress, this returns that live figure. Otherwise
         * it adds in-memory bytes to the stored committed size. For example, 400 stored plus 100
         * with a total of 500 gives 500, and the task is also marked DOWNLOADED. Returns 0 when
         * the total is 0.
         */
        public long getDownloadedSize() {
            long totalSize, currentSize = 0;

            // A paused task keeps reporting its last live figure here, because pause leaves
            // currentBytes as it was.
            if(currentBytes > 0)
                currentSize = currentBytes;
            else {
                currentSize = storage.getDownloadedSize(this.url) + downloadedBytes;

                // A zero total, whether unknown or not stored, reports 0 even when bytes exist.
                if((totalSize = info != null ? info.getLength() : storage.getTotalSize(this.url)) == 0)
                    currentSize = 0;

                if(totalSize > 0 && currentSize == totalSize)
                    state = DownloadState.DOWNLOADED;
            }

            return currentSize;
        }

        public DownloadTask setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        /**中断所有分段线程*/
        public void cancelChunks() {
            // Does nothing if no chunk list is stored for this URL. start stores the list before
            // it submits the chunks.
            List<ChunkTask> allRunningChunks = getInstance().getChunkTasks().get(url);
            if(allRunningChunks != null && allRunningChunks.size() > 0) {
                for(int i = 0; i < allRunningChunks.size(); i++)
                    allRunningChunks.get(i).interrupt();
                // After the removal a second cancelChunks does nothing until start stores a new
                // list.
                getInstance().getChunkTasks().remove(url);
            }
        }

        public void cancel() {
            cancelChunks();
            // Drops the stored record for the URL, so the next start downloads from byte 0; the
            // file on disk is kept, and the state is left to the chunks' onPause.
            storage.remove(this.url);
            currentBytes = downloadedBytes = 0;
        }

        /**
         * While a download is running, this only stops its chunks, switches the state to PAUSE and
         * returns false.
         * Otherwise it deletes the file named by fileName, or by the URL when fileName is null. A
         * listener must be set.
         */
        public boolean deleteFile() {
            boolean deleted = false;
            if(state != DownloadState.START) {
                storage.remove(this.url);
                currentBytes = downloadedBytes = 0;
                String filePath = saveDir + (fileName != null ? fileName : DownloadHelper.getFileName(url));
                deleted = new File(filePath).delete();
                // The listener hears the result even when no file existed, which gives false.
                listener.onDelete(deleted);
                state = DownloadState.DELETE;
            }
            // 正在下载时停止分段并改为暂停状态
            else {
                cancelChunks();
                state = DownloadState.PAUSE;
            }
            return deleted;
        }

        /**
         * Ignored while already started. The committed size is read once here, and this run's
         * bytes are added to it, so downloadedBytes and completedBytes restart at zero.
         */
        public void start() {
            if(state != DownloadState.START) {
                state = DownloadState.START;
                // onStart runs on the calling thread before any network work; everything after
                // this runs on the pool.
                listener.onStart();
                downloadedBytes = 0;
                completedBytes = 0;
                // Read before the setup job, so bytes committed during this run are counted only
                // through completedBytes and never twice.
                final long commitSize = storage.getDownloadedSize(url);
                // 线程池启动下载
                getInstance().executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A new list on every start; the callback's onPause reads this field to
                        // check the chunks of the current run.
                        chunks = new ArrayList<>();
                        // 资源信息无效时重新获取
                        if(info == null || info.getLength() <= 0) {
                            // Runs on a pool thread, and valid info is reused by later starts
                            // without fetching again.
                            info = DownloadHelper.fetchInfo(url);
                        }
                        final long totalSize = info.getLength();
                        String fullPath = saveDir + (fileName != null ? fileName : DownloadHelper.getFileName(url));
                        // An existing file whose stored size equals the total is reported as
                        // finished without starting any chunks.
                        if(new File(fullPath).exists() && totalSize == storage.getDownloadedSize(url)) {
                            state = DownloadState.DOWNLOADED;
                            listener.onFinished();
                            listener.onProgress(totalSize, totalSize);
                            return;
                        }
                        // Computed with the requested count. If the count is forced to 1 below,
                        // only the last-chunk branch runs. For example, 1000 bytes over 3 threads
                        // gives 333 per chunk, with ranges 0-333, 334-666 and 667-999.
                        final long eachThreadSize = totalSize / threadCount;
                        long startPos = 0, endPos;
                        ChunkTask task;
                        // 汇总所有分段线程的进度与状态
                        ChunkTask.ChunkCallback callback = new ChunkTask.ChunkCallback() {
                            @Override
                            public void onFail() {
                                // The lock is the anonymous callback object shared by every chunk
                                // of this start, so its four methods run one at a time across
                                // chunk threads.
                                synchronized (this) {
                                    // Several chunks may fail, but the listener hears only the
                                    // first failure.
                                    if(state != DownloadState.FAIL) {
                                        // The state is set first, so a listener that acts on the
                                        // call (a retry, say) finds the task no longer started.
                                        completedBytes = 0;
                                        state = DownloadState.FAIL;
                                        listener.onFail();
                                    }
                                }
                            }

                            @Override
                            public void onProgress(long finished) {
                                synchronized (this) {
                                    // finished is negative when a chunk takes back bytes that were
                                    // recorded but missing on disk.
                                    downloadedBytes += finished;
                                    currentBytes = downloadedBytes + commitSize;
                                    boolean finishedFlag = currentBytes == totalSize;
                                    // Progress arriving after a pause or fail still updates the
                                    // counters but is not reported.
                                    if(state == DownloadState.START) {
                                        // 按设定的频率回调进度
                                        if(System.currentTimeMillis() - lastProgressTime > progressIntervalMs) {
                                            listener.onProgress(totalSize, currentBytes);
                                            lastProgressTime = System.currentTimeMillis();
                                        }
                                        if(finishedFlag) {
                                            // The last bytes may come within the interval, so
                                            // the whole size is reported here.
                                            listener.onProgress(totalSize, totalSize);
                                            String fullPath = saveDir + (fileName != null ? fileName : DownloadHelper.getFileName(url));
                                            // The state becomes DOWNLOADED even if the file is
                                            // missing; onFinished is skipped in that case.
                                            state = DownloadState.DOWNLOADED;
                                            resetProgressTime();
                                            if(new File(fullPath).exists())
                                                listener.onFinished();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onPause() {
                                synchronized (this) {
                                    // 所有分段都已暂停时才算暂停
                                    boolean allPaused = true;
                                    // An empty or null chunk list counts as all paused.
                                    if(chunks != null && chunks.size() > 0)
                                        for(ChunkTask chunk : chunks) {
                                            // Idle chunks become PAUSE when interrupted, and
                                            // running ones only after they stop, so a pause from
                                            // cancelChunks reaches the listener once the last
                                            // running chunk has stopped.
                                            if(!(allPaused = chunk.getState() == DownloadState.PAUSE))
                                                break;
                                        }
                                    // Each chunk reports its own pause, and this check lets the
                                    // listener hear onPause only once.
                                    if(allPaused && state != DownloadState.PAUSE) {
                                        state = DownloadState.PAUSE;
                                        completedBytes = 0;
                                        listener.onPause();
                                    }
                                }
                            }

                            @Override
                            public void onCommit(long addSize) {
                                synchronized (this) {
                                    // addSize is negative when a chunk takes back bytes missing on
                                    // disk.
                                    completedBytes += addSize;
                                    // Finished when this run's commits plus the size committed
                                    // before start reach the total; for example, 400 before plus
                                    // 600 now makes 1000.
                                    if (totalSize == completedBytes + commitSize) {
                                        currentBytes = totalSize;
                                        // Drops the chunk list, so a later cancelChunks no longer
                                        // interrupts these chunks.
                                        getInstance().getChunkTasks().remove(url);

                                        // Avoids a second onFinished if onProgress already marked
                                        // the task DOWNLOADED.
                                        if(getState() != DownloadState.DOWNLOADED) {
                                            state = DownloadState.DOWNLOADED;
                                            listener.onProgress(totalSize, totalSize);
                                            String fullPath = saveDir + (fileName != null ? fileName : DownloadHelper.getFileName(url));
                                            if(new File(fullPath).exists())
                                                listener.onFinished();
                                        }
                                    } else {
                                        // With an unknown size, every commit reports the file's
                                        // current length as both total and progress, then calls
                                        // onFinished.
                                        if (threadCount == 1 && totalSize <= 0) {
                                            // 总大小未知时以文件实际大小为准
                                            File downloadedFile = new File(saveDir + (fileName != null ? fileName : DownloadHelper.getFileName(url)));
                                            listener.onProgress(downloadedFile.length(), downloadedFile.length());
                                            state = DownloadState.DOWNLOADED;
                                            listener.onFinished();
                                        }
                                    }
                                }
                            }
                        };
                        // 不支持分段或大小未知时单线程下载
                        if (!info.isRangeSupported() || info.getLength() <= 0) {
                            // Also covers an unknown size: the last-chunk branch then gives a
                            // range such as 0 to -2 for a length of -1, whose end lies below its
                            // start, which ChunkTask reads as an unknown size.
                            threadCount = 1;
                        }
                        for (int i = 0; i < threadCount; i++) {
                            if (i != threadCount - 1) {
                                endPos = (i + 1) * eachThreadSize;
                                task = new ChunkTask(url, saveDir, fileName, i, startPos, endPos, headers, callback);
                            } else {
                                task = new ChunkTask(url, saveDir, fileName, i, startPos, totalSize - 1, headers, callback);
                            }
                            chunks.add(task);
                            startPos = (i + 1) * eachThreadSize + 1;
                        }
                        // Stored before any chunk runs, so cancelChunks finds them all and a
                        // finished chunk's remove is not undone.
                        getInstance().getChunkTasks().put(url, chunks);
                        for (ChunkTask chunk : chunks)
                            getInstance().executor.execute(chunk);
                    }
                });
            }
        }
    }
}
