package cn.zalnevik.storage;

import android.content.Context;

import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.io.HashUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * Local HTTP proxy on 127.0.0.1. A request for "/&lt;absolute url&gt;" is answered from, in order:
 * the proxy playlist or cached copy in proxyDir/&lt;hash(url)&gt;, a downloaded HLS file in
 * videoDir/&lt;task&gt;/&lt;hash(url)&gt;, or the network (a whole 200 answer is cached in proxyDir).
 */
public class StorageManager {
    private static final String HOST = "http://127.0.0.1:";
    private static final String MPEGURL = "application/vnd.apple.mpegurl";
    /**
     * Null when binding failed; getPort and getProxyUrl test it, and acceptLoop ends once accept
     * throws.
     */
    private ServerSocket serverSocket;

    /** Starts the server on a free port. The context is not needed and may be null. */
    public StorageManager(Context context) {
        try {
            serverSocket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
            // accept blocks, so the loop gets its own thread and the constructor returns at once.
            startThread(new Runnable() {
                @Override
                public void run() {
                    acceptLoop();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            serverSocket = null;
        }
    }

    /** The port the server listens on, or -1 when it could not start. */
    public int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    /** Proxy address for an http(s) URL; null when the server is down or the URL is not http(s). */
    public String getProxyUrl(String url) {
        if (serverSocket == null || url == null || !url.matches("(?i)https?://.+")) {
            return null;
        }
        return toProxyUrl(url);
    }

    /** The URL the local server serves url under: http://127.0.0.1:port/url. */
    public String toProxyUrl(String url) {
        return HOST + getPort() + "/" + url;
    }

    private static void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "StorageManager");
        // Daemon threads do not keep the process alive, so the server ends with it.
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (true) {
            try {
                // One thread per connection, with no pool; the socket is final so the handler
                // thread can capture it.
                final Socket socket = serverSocket.accept();
                startThread(new Runnable() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                // Any accept failure, such as the server socket being closed, ends the loop for
                // good.
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try {
            // ISO-8859-1 maps every byte to one char, so header bytes are read without decoding
            // errors.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            // readLine gives null when the client closes before sending a line; String.valueOf
            // turns that into "null", which splits into one part, so url below becomes "" and the
            // answer is 404.
            String[] request = String.valueOf(reader.readLine()).split(" ");
            String range = null;
            // Headers end at the first empty line; only Range is kept, the last one wins when it
            // repeats, and no request body is read.
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                if (line.toLowerCase().startsWith("range:")) {
                    // substring(6) drops "range:" in any case, so "Range: bytes=0-99" keeps
                    // "bytes=0-99".
                    range = line.substring(6).trim();
                }
            }
            OutputStream out = socket.getOutputStream();
            // Some clients fold "//" in a path, so "https:/host" is mended back.
            String url = request.length < 2 ? "" : request[1].replaceFirst("^/(https?):/*", "$1://");
            File file = url.matches("(?i)https?://.+") ? findLocal(url) : null;
            // Any method but GET, HEAD included, gets 404, as does a path that is not an absolute
            // http(s) URL.
            if (!"GET".equals(request[0]) || !url.matches("(?i)https?://.+")) {
                writeHead(out, "404 Not Found", null, 0, null);
            } else if (file != null) {
                serveFile(out, file, url, range);
            } else {
                forward(out, url, range);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closed after every answer, which matches the Connection: close header.
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The proxy playlist or cached copy, else a segment or key of a downloaded HLS task. */
    private static File findLocal(String url) {
        // Both folders use the hash of the full url, query included, as the file name.
        String name = HashUtils.hash(url);
        File file = new File(StoragePaths.proxyDir, name);
        // Empty files are passed over, so an empty cache entry counts as a miss.
        if (file.isFile() && file.length() > 0) {
            return file;
        }
        // listFiles gives null when videoDir is missing, which the loop condition handles; every
        // entry is taken as a task folder, and listing order decides which copy wins when several
        // match.
        File[] tasks = new File(StoragePaths.videoDir).listFiles();
        for (int i = 0; tasks != null && i < tasks.length; i++) {
            file = new File(tasks[i], name);
            if (file.isFile() && file.length() > 0) {
                return file;
            }
        }
        return null;
    }

    private static void serveFile(OutputStream out, File file, String url, String range) throws IOException {
        long length = file.length();
        long start = 0;
        // end is inclusive; for an empty file it is -1, and a request without a range gets a
        // zero-length 200.
        long end = length - 1;
        String status = "200 OK";
        String contentRange = null;
        // The -1 limit keeps empty parts, so "bytes=500-" gives ["500", ""] and "bytes=-100" gives
        // ["", "100"]; a multi-range value such as "bytes=0-1,5-6" splits into three parts and
        // gets the whole file.
        String[] parts = range == null || !range.startsWith("bytes=") ? new String[0] : range.substring(6).split("-", -1);
        if (parts.length == 2) {
            try {
                // With a 1000-byte file: "0-99" gives 0..99, "500-" gives 500..999, "-100" (the
                // last 100 bytes) gives 900..999, and "0-5000" is clamped to 0..999.
                start = parts[0].isEmpty() ? length - Long.parseLong(parts[1]) : Long.parseLong(parts[0]);
                end = parts[0].isEmpty() || parts[1].isEmpty() ? end : Math.min(end, Long.parseLong(parts[1]));
            } catch (NumberFormatException e) {
                // An unparsable number resets start to 0 while end keeps whatever value it already
                // had.
                start = 0;
            }
            if (start < 0 || start > end) {
                writeHead(out, "416 Range Not Satisfiable", null, 0, "bytes */" + length);
                return;
            }
            status = "206 Partial Content";
            contentRange = "bytes " + start + "-" + end + "/" + length;
        }
        RandomAccessFile input = new RandomAccessFile(file, "r");
        try {
            // The proxy playlist has no extension, so it is told apart by its first tag.
            byte[] tag = new byte[7];
            // Reading the tag moves the file pointer, which the seek below sets back to start.
            boolean playlist = input.read(tag) == 7 && "#EXTM3U".equals(new String(tag, "ISO-8859-1"));
            // Content-Length is the inclusive span, e.g. 0..99 gives 100.
            writeHead(out, status, playlist ? MPEGURL : contentType(url), end - start + 1, contentRange);
            input.seek(start);
            byte[] buffer = new byte[8192];
            long left = end - start + 1;
            int count;
            // Reads never ask for more than is left, so the body stops exactly at end.
            while (left > 0 && (count = input.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                out.write(buffer, 0, count);
                left -= count;
            }
        } finally {
            input.close();
        }
    }

    /** Streams url to the client; a whole 200 answer is also kept as proxyDir/hash(url). */
    private static void forward(OutputStream out, String url, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 10 s to connect and 30 s between reads; a timeout while streaming becomes an IOException
        // that handle catches.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        if (range != null) {
            // The client's Range is passed on unchanged, so the origin decides between 200 and
            // 206.
            connection.setRequestProperty("Range", range);
        }
        try {
            int code;
            try {
                // getResponseCode throws when the origin cannot be reached or answers with
                // something unreadable; that case becomes 502.
                code = connection.getResponseCode();
            } catch (IOException e) {
                code = 502;
            }
            // 502 stands for an origin that could not be reached.
            if (code >= 400) {
                // The origin's reason phrase is not copied: a 404 from the origin goes out as "404
                // Error" with an empty body.
                writeHead(out, code + " Error", null, 0, null);
                return;
            }
            String lengthField = connection.getHeaderField("Content-Length");
            // -1 when the origin sends no Content-Length; writeHead then leaves the header out and
            // the body runs until the connection closes.
            long length = lengthField == null ? -1 : Long.parseLong(lengthField.trim());
            String type = connection.getContentType();
            // The origin's type wins, and only when it is missing is one guessed from the url;
            // Content-Range is copied so a 206 stays consistent.
            writeHead(out, code + " " + connection.getResponseMessage(), type != null ? type : contentType(url),
                    length, connection.getHeaderField("Content-Range"));
            File dir = new File(StoragePaths.proxyDir);
            // The temp name is the cache name plus ".temp", so findLocal, which looks only for the
            // bare hash, never serves a half-written copy.
            File temp = new File(dir, HashUtils.hash(url) + ".temp");
            // Playlists may change (live streams), so only media and keys are cached.
            boolean keep = code == 200 && (type == null || !type.contains("mpegurl")) && (dir.isDirectory() || dir.mkdirs());
            // A 206 partial answer is never cached because code must be 200, and if proxyDir
            // cannot be created the body is only streamed.
            OutputStream cache = keep ? new FileOutputStream(temp) : null;
            InputStream input = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                int count;
                // Each block goes to the client first, then to the cache file.
                while ((count = input.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    if (cache != null) {
                        cache.write(buffer, 0, count);
                    }
                    total += count;
                }
                if (cache != null) {
                    cache.close();
                    // Set to null so the finally block does not close it a second time.
                    cache = null;
                    // Only a complete copy is kept; the next request is then served from it.
                    if (total > 0 && (length < 0 || total == length)) {
                        // E.g. Content-Length 5000 with 5000 bytes read is renamed into place,
                        // while 4800 bytes read is left for the delete below; the result of
                        // renameTo is not checked.
                        temp.renameTo(new File(dir, HashUtils.hash(url)));
                    }
                }
            } finally {
                input.close();
                if (cache != null) {
                    cache.close();
                }
                // Runs on every path: after a rename the temp file is already gone, otherwise the
                // partial copy is removed.
                temp.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String contentType(String url) {
        String path = url.replaceFirst("[?#].*", "").toLowerCase();
        return path.matches(".*\\.m3u8?") ? MPEGURL : path.endsWith(".ts") ? "video/mp2t"
                : path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }

    /** Writes the status line and headers; length &lt; 0 leaves Content-Length out. */
    private static void writeHead(OutputStream out, String status, String type, long length, String contentRange) throws IOException {
        // The status is written as given, e.g. "206 Partial Content".
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        head.append(type == null ? "" : "Content-Type: " + type + "\r\n");
        head.append(length < 0 ? "" : "Content-Length: " + length + "\r\n");
        head.append(contentRange == null ? "" : "Content-Range: " + contentRange + "\r\n");
        // Every answer offers range requests and closes the connection, since handle closes the
        // socket after one answer.
        head.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));
    }
}
