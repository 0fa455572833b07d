/*
 * Downloads one inclusive byte range of a URL into the target file, resuming after the bytes this
 * chunk has already committed. run checks the stored count against the file on disk, requests the
 * remaining range, writes at the matching offset with RandomAccessFile and commits written bytes
 * to storage about once a second, reporting each step through ChunkCallback. interrupt may come
 * from another thread: it sets a flag checked between reads and disconnects the connection, while
 * running, guarded by this, decides whether run or interrupt reports onPause. A run ends by
 * committing what it wrote and then reporting at most one of onPause or onFail.
 */
package cn.zalnevik.download.core;

import cn.zalnevik.download.FileDownloadManager;
import cn.zalnevik.download.storage.DownloadStorage;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 分段下载任务：用Range请求下载[startPos, endPos]写入保存目录下的目标文件的对应位置。
 * The bytes of this chunk already committed in the storage (under url and index) are kept, so a
 * new run resumes after them.
 */
public class ChunkTask implements Runnable {
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    /**提交已下载字节的间隔*/
    private static final long COMMIT_INTERVAL_MS = 1000L;

    private final String url;
    /**目标文件路径*/
    private final String filePath;
    /**分段序号，用作存储中的分段记录*/
    private final int index;
    private final long startPos;
    /**结束位置（含），小于startPos表示总大小未知，读到流结束为止*/
    private final long endPos;
    private final Map<String, String> headers;
    private final ChunkCallback callback;
    /**
     * Set to START by the constructor and changed only under this, by run or by interrupt.
     */
    private volatile DownloadState state;
    /**
     * Never cleared once set, so an interrupted chunk does not run again; each start makes new
     * ChunkTask objects.
     */
    private volatile boolean interrupted;
    /**run正在执行，由this同步*/
    private boolean running;
    /**
     * Kept so that interrupt can disconnect a blocked connect or read from another thread.
     */
    private volatile HttpURLConnection connection;

    /**
     * 分段进度回调，由下载线程调用
     */
    public interface ChunkCallback {
        void onFail();

        /**本次新下载的字节数*/
        void onProgress(long finished);

        /**分段已停止*/
        void onPause();

        /**新写入存储的字节数*/
        void onCommit(long addSize);
    }

    /**
     * @param fileName 为null时由url得出文件名
     */
    public ChunkTask(String url, String saveDir, String fileName, int index, long startPos, long endPos,
                     Map<String, String> headers, ChunkCallback callback) {
        this.url = url;
        this.filePath = saveDir + (fileName != null ? fileName : DownloadHelper.getFileName(url));
        this.index = index;
        this.startPos = startPos;
        this.endPos = endPos;
        this.headers = headers;
        this.callback = callback;
        // 提交到线程池即视为开始
        this.state = DownloadState.START;
    }

    public DownloadState getState() {
        return state;
    }

    /**
     * Stops the chunk. A running chunk stops at its next read and then reports onPause; a chunk
     * that is not running (queued, finished or failed) becomes PAUSE and reports onPause now.
     */
    public void interrupt() {
        boolean idle;
        // Set together with run's running flag under the same lock, so only one side reports
        // onPause: interrupt for an idle chunk, run for a running one.
        synchronized (this) {
            interrupted = true;
            idle = !running;
            if (idle)
                state = DownloadState.PAUSE;
        }
        if (idle) {
            callback.onPause();
            return;
        }
        // Disconnecting makes a blocked read throw, and run turns that into PAUSE because
        // interrupted is already set.
        HttpURLConnection conn = connection;
        if (conn != null)
            conn.disconnect();
    }

    @Override
    public void run() {
        synchronized (this) {
            // 开始前已被中断，interrupt已回调onPause
            if (interrupted)
                return;
            running = true;
        }
        // For example, start 334 and end 666 give length 333, while start 0 and end -2 give an
        // unknown size.
        boolean sizeKnown = endPos >= startPos;
        long length = endPos - startPos + 1;
        DownloadStorage storage = null;
        // 已写入未提交的字节数
        long pending = 0;
        DownloadState result;
        InputStream in = null;
        RandomAccessFile out = null;
        try {
            // Without a storage this throws, the catch yields FAIL, and nothing is committed
            // because pending is still 0.
            storage = FileDownloadManager.getStorage();
            File file = new File(filePath);
            long done;
            if (sizeKnown) {
                done = storage.getChunkSize(url, index);
                // 磁盘上的字节少于记录时以磁盘为准，并扣回记录与进度
                long onDisk = file.exists() ? Math.min(Math.max(0, file.length() - startPos), length) : 0;
                if (done > onDisk) {
                    long lost = done - onDisk;
                    storage.commit(url, index, -lost);
                    callback.onProgress(-lost);
                    callback.onCommit(-lost);
                    done = onDisk;
                }
            } else {
                // 大小未知时无法续传，从头下载
                done = storage.getChunkSize(url, index);
                // The stored count goes back to 0 before the restart, with no callback.
                if (done != 0)
                    storage.commit(url, index, -done);
                done = 0;
            }

            // A complete chunk skips the network and ends DOWNLOADED with no callback.
            if (sizeKnown && done >= length) {
                result = DownloadState.DOWNLOADED;
            } else {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                connection = conn;
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                // identity asks for an uncompressed body, so the bytes read match file offsets.
                conn.setRequestProperty("Accept-Encoding", "identity");
                if (headers != null)
                    for (Map.Entry<String, String> header : headers.entrySet())
                        conn.setRequestProperty(header.getKey(), header.getValue());
                // For example, start 334 with 100 done and end 666 sends bytes=434-666; an unknown
                // size sends an open range such as bytes=0-.
                conn.setRequestProperty("Range", "bytes=" + (startPos + done) + "-" + (sizeKnown ? String.valueOf(endPos) : ""));
                // Catches an interrupt that came before the connection was stored, when interrupt
                // had nothing to disconnect.
                if (interrupted)
                    throw new InterruptedIOException();
                int code = conn.getResponseCode();
                // Any other status, 416 included, fails the chunk.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
                    throw new IOException("HTTP " + code);
                long total = parseTotal(conn.getHeaderField("Content-Range"));
                if (total <= 0 && code == HttpURLConnection.HTTP_OK)
                    total = parseLong(conn.getHeaderField("Content-Length"));
                // The full size comes from Content-Range, or from Content-Length for a plain 200,
                // and replaces a different stored total.
                if (total > 0 && storage.getTotalSize(url) != total)
                    storage.setTotalSize(url, total);

                in = conn.getInputStream();
                // 服务器忽略Range时返回整个文件，跳过前面的部分
                if (code == HttpURLConnection.HTTP_OK)
                    skipFully(in, startPos + done);
                File dir = file.getParentFile();
                if (dir != null && !dir.exists())
                    dir.mkdirs();
                out = new RandomAccessFile(file, "rw");
                // An unknown size always rewrites the file from byte 0, as there is nothing to
                // resume.
                if (!sizeKnown)
                    out.setLength(0);
                out.seek(startPos + done);

                byte[] buffer = new byte[8192];
                long lastCommitTime = System.currentTimeMillis();
                int count;
                // Stops on interrupt, at the end of the range, or, for an unknown size, at the end
                // of the stream.
                while (!interrupted && (!sizeKnown || done < length)) {
                    // Never reads past the range, even if the server sends more.
                    int want = sizeKnown ? (int) Math.min(buffer.length, length - done) : buffer.length;
                    if ((count = in.read(buffer, 0, want)) == -1)
                        break;
                    out.write(buffer, 0, count);
                    done += count;
                    pending += count;
                    callback.onProgress(count);
                    // 大小未知时只在结束时提交
                    if (sizeKnown && System.currentTimeMillis() - lastCommitTime >= COMMIT_INTERVAL_MS) {
                        storage.commit(url, index, pending);
                        callback.onCommit(pending);
                        pending = 0;
                        lastCommitTime = System.currentTimeMillis();
                    }
                }
                if (interrupted)
                    result = DownloadState.PAUSE;
                else if (sizeKnown && done < length)
                    throw new EOFException("stream ended at " + (startPos + done));
                else {
                    if (!sizeKnown)
                        storage.setTotalSize(url, startPos + done);
                    result = DownloadState.DOWNLOADED;
                }
            }
        } catch (Exception e) {
            // Any exception counts as PAUSE once interrupt was asked for, because the disconnect
            // makes the read fail.
            result = interrupted ? DownloadState.PAUSE : DownloadState.FAIL;
        } finally {
            close(in);
            close(out);
            HttpURLConnection conn = connection;
            if (conn != null)
                conn.disconnect();
            connection = null;
        }

        // 已写入磁盘的字节都提交（大小未知时仅在完成时提交）
        boolean commit = pending != 0 && (sizeKnown || result == DownloadState.DOWNLOADED);
        if (commit)
            storage.commit(url, index, pending);
        DownloadState end;
        synchronized (this) {
            // A later interrupt then finds the chunk idle and reports onPause itself, so a pause
            // is never lost.
            running = false;
            // 结束时已被中断也算暂停
            end = interrupted ? DownloadState.PAUSE : result;
            state = end;
        }
        // Storage is committed before the state changes, and the callbacks follow, with onCommit
        // ahead of onPause or onFail.
        if (commit)
            callback.onCommit(pending);
        if (end == DownloadState.PAUSE)
            callback.onPause();
        else if (end == DownloadState.FAIL)
            callback.onFail();
    }

    /**"bytes 0-99/1000" 中的总大小，未知时为-1*/
    private static long parseTotal(String contentRange) {
        if (contentRange == null)
            return -1;
        int slash = contentRange.lastIndexOf('/');
        // For example, bytes 0-99/1000 gives 1000, and an unknown total written as * gives -1.
        return slash >= 0 ? parseLong(contentRange.substring(slash + 1)) : -1;
    }

    private static long parseLong(String value) {
        if (value == null)
            return -1;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Skips count bytes; if the stream ends first, an EOFException fails the chunk.
     */
    private static void skipFully(InputStream in, long count) throws IOException {
        byte[] buffer = new byte[8192];
        while (count > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (read == -1)
                throw new EOFException();
            count -= read;
        }
    }

    /**
     * Close errors are ignored, so the finally block always goes on to disconnect.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
