package cn.zalnevik.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.zalnevik.*;
import cn.zalnevik.database.TaskDao;
import cn.zalnevik.download.core.DownloadTaskListener;
import cn.zalnevik.download.core.DownloadState;
import cn.zalnevik.helper.DownloadHelper;
import cn.zalnevik.io.HashUtils;
import cn.zalnevik.meta.info.MetaInfo;
import cn.zalnevik.meta.view.*;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import javax.crypto.Cipher;
import javax.crypto.spec.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private HttpServer server;
    private String base;
    /**
     * Maps a request path to its response body; tests fill it before a download starts.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Range headers the server honoured, in order of arrival; a thread-safe list because handlers
     * run on the server's pool threads.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private File dir;

    /** "/r…" answers Range requests, others send the whole file; "/rs…" sends slowly, "/u…" with no length */
    @Before
    public void setUp() throws Exception {
        TestDb.resetSingletons(TaskDao.class, cn.zalnevik.browser.adblock.DownloadManager2.class,
                cn.zalnevik.download2.PlaylistFetcher.class);
        dir = Files.createTempDirectory("dl").toFile();
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the server answer several chunks of one download at once.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath(), range = ex.getRequestHeaders().getFirst("Range");
            // Any path ending in moved.m3u8 is redirected with 302 to /w/b.m3u8, the nested
            // playlist used in the redirect test.
            if (path.endsWith("/moved.m3u8")) {
                ex.getResponseHeaders().set("Location", "/w/b.m3u8");
                ex.sendResponseHeaders(302, -1);
                ex.close();
                return;
            }
            byte[] body = files.get(path);
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            // Ranges are honoured only for paths under /r; elsewhere a Range header is ignored and
            // the whole body goes out with status 200.
            boolean ranged = range != null && path.startsWith("/r");
            int start = 0, end = body.length - 1;
            if (ranged) {
                ranges.add(range);
                // Skips the 6-character prefix "bytes=" and splits with limit -1 so an open range
                // such as "bytes=500-" yields an empty end, which means up to the last byte;
                // "bytes=10001-20000" gives start 10001 and end 20000.
                String[] p = range.substring(6).split("-", -1);
                start = Integer.parseInt(p[0]);
                end = p[1].isEmpty() ? end : Integer.parseInt(p[1]);
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            }
            if (path.startsWith("/r")) ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            // /u paths send no Content-Length and a response length of 0, which HttpServer treats
            // as chunked, so the client cannot know the size in advance.
            boolean sized = !path.startsWith("/u");
            if (sized) ex.getResponseHeaders().set("Content-Length", "" + (end - start + 1));
            // A HEAD request gets length -1, meaning headers only.
            ex.sendResponseHeaders(ranged ? 206 : 200, "HEAD".equals(ex.getRequestMethod()) ? -1 : sized ? end - start + 1 : 0);
            try {
                // Writes the body in 1000-byte steps, with the last step cut to end + 1 - i: for
                // the range 20001 to 29999, the step at 29001 writes 999 bytes.
                for (int i = start; i <= end; i += 1000) {
                    ex.getResponseBody().write(body, i, Math.min(1000, end + 1 - i));
                    // /rs paths flush and sleep 5 ms per step, so a test can stop the download
                    // partway through.
                    if (path.startsWith("/rs")) { ex.getResponseBody().flush(); Thread.sleep(5); }
                }
            } catch (Exception ignored) {
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static byte[] bytes(int n, int seed) {
        // Repeatable random bytes from the seed, so every file has distinct content that can be
        // compared.
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 400 times with 25 ms sleeps, about 10 seconds, idling the main looper
        // between checks, and then asserts the condition.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }

    private static class Listener extends DownloadTaskListener {
        /**
         * Each latch counts down once, on finish or on pause; tests wait on them or read getCount
         * to see whether the event happened.
         */
        CountDownLatch finished = new CountDownLatch(1), paused = new CountDownLatch(1);
        @Override public void onFinished() { finished.countDown(); }
        @Override public void onPause() { paused.countDown(); }
    }

    private FileDownloadManager.DownloadTask task(String path, int threads, Listener l) {
        // Saves into the temp directory under the path without its leading slash.
        return FileDownloadManager.newTask().setUrl(base + path).setSaveDir(dir.getPath())
                .setFileName(path.substring(1)).setThreadCount(threads).setListener(l);
    }

    private void assertFile(String path) throws IOException {
        assertArrayEquals(files.get(path), Files.readAllBytes(new File(dir, path.substring(1)).toPath()));
    }

    @Test
    public void fileDownloadsInRangesAndWithoutRangeSupport() throws Exception {
        files.put("/r1.bin", bytes(30000, 1));
        files.put("/p1.bin", bytes(30000, 2));
        Listener a = new Listener(), b = new Listener();
        task("/r1.bin", 3, a).start();
        task("/p1.bin", 3, b).start();
        assertTrue(a.finished.await(10, TimeUnit.SECONDS) && b.finished.await(10, TimeUnit.SECONDS));
        // 30000 bytes on 3 threads: the first range starts at 0 and ends at 10000 inclusive, the
        // next two follow it, and the last ends at 29999. Only /r1.bin ranges are recorded;
        // /p1.bin answers 200 with the whole body, and its matching content shows the client copes
        // with that.
        assertEquals(new HashSet<>(Arrays.asList("bytes=0-10000", "bytes=10001-20000", "bytes=20001-29999")), new HashSet<>(ranges));
        assertFile("/r1.bin");
        assertFile("/p1.bin");
    }

    @Test
    public void pausedDownloadResumesFromDisk() throws Exception {
        files.put("/rs.bin", bytes(400000, 3));
        Listener l = new Listener();
        FileDownloadManager.DownloadTask t = task("/rs.bin", 1, l);
        t.start();
        // Waits until at least 100000 bytes are on disk, then stops the chunks; the pause latch
        // confirms the stop.
        await(() -> new File(dir, "rs.bin").length() >= 100000);
        t.cancelChunks();
        assertTrue(l.paused.await(10, TimeUnit.SECONDS));
        // The size stored for the url is where the resume starts: the second recorded range runs
        // from that offset to the last byte, 399999.
        long kept = FileDownloadManager.getStorage().getDownloadedSize(base + "/rs.bin");
        assertTrue(kept >= 100000);
        t.start();
        assertTrue(l.finished.await(20, TimeUnit.SECONDS));
        assertEquals("bytes=" + kept + "-399999", ranges.get(1));
        assertFile("/rs.bin");
    }

    /** a file of unknown size ends DOWNLOADED; cancel forgets its bytes; deleteFile while running stops the chunks */
    @Test
    public void taskStateAfterEndCancelAndDelete() throws Exception {
        files.put("/u.bin", bytes(20000, 9));
        files.put("/rs2.bin", bytes(400000, 10));
        Listener a = new Listener(), b = new Listener();
        FileDownloadManager.DownloadTask u = task("/u.bin", 1, a);
        u.start();
        assertTrue(a.finished.await(10, TimeUnit.SECONDS));
        // Without a Content-Length, the task still ends DOWNLOADED once the body ends.
        assertEquals(DownloadState.DOWNLOADED, u.getState());
        assertFile("/u.bin");
        // cancel sets the downloaded size back to 0.
        u.cancel();
        assertEquals(0, u.getDownloadedSize());
        FileDownloadManager.DownloadTask t = task("/rs2.bin", 1, b);
        t.start();
        File file = new File(dir, "rs2.bin");
        await(() -> file.length() >= 100000);
        // The test expects false while chunks are running; the two 300 ms samples check that the
        // file stops growing, and a restart still produces the whole file.
        assertFalse(t.deleteFile());
        Thread.sleep(300);
        long stopped = file.length();
        Thread.sleep(300);
        assertEquals(stopped, file.length());
        t.start();
        assertTrue(b.finished.await(20, TimeUnit.SECONDS));
        assertFile("/rs2.bin");
    }

    /** the chunk list is stored before its chunks run, so a finished one is not put back for cancel to pause */
    @Test
    public void finishedChunksAreNotStoredAgain() throws Exception {
        files.put("/r2.bin", bytes(20000, 11));
        // Swaps the manager's private executor, by reflection, for a mock that runs each task on
        // the calling thread, so start() returns only once the download is over.
        java.lang.reflect.Field pool = FileDownloadManager.class.getDeclaredField("executor");
        pool.setAccessible(true);
        Object threads = pool.get(FileDownloadManager.getInstance());
        ExecutorService direct = Mockito.mock(ExecutorService.class);
        Mockito.doAnswer(call -> { ((Runnable) call.getArgument(0)).run(); return null; }).when(direct).execute(Mockito.any());
        pool.set(FileDownloadManager.getInstance(), direct);
        try {
            Listener l = new Listener();
            FileDownloadManager.DownloadTask t = task("/r2.bin", 1, l);
            t.start();
            // finished has already counted down by the time start returns.
            assertEquals(0, l.finished.getCount());
            // cancel on a finished task must not pause anything, so the pause latch stays at 1.
            t.cancel();
            assertEquals(1, l.paused.getCount());
        } finally {
            // Restores the real executor so later tests use the pooled one again.
            pool.set(FileDownloadManager.getInstance(), threads);
        }
    }

    /** R1: finished rows show the local and the remote size (the stored total), not the task's time */
    @Test
    public void finishedRowsShowTheirSizes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Creates the app's download directory, because these rows save there rather than in the
        // temp directory.
        new File(cn.zalnevik.constant.StoragePaths.downloadDir).mkdirs();
        MetaItemView.ItemActionListener none = Mockito.mock(MetaItemView.ItemActionListener.class);
        // 300 KiB and 1200 KiB, shown as 300K and 1.2M: 1200 / 1024 ≈ 1.17, which rounds to 1.2.
        int[] sizes = {300 * 1024, 1200 * 1024};
        for (int n : sizes) {
            files.put("/r" + n + ".bin", bytes(n, n));
            MetaInfo item = new MetaInfo();
            item.setUrl(base + "/r" + n + ".bin");
            item.setName("r" + n + ".bin");
            item.setDir(cn.zalnevik.constant.StoragePaths.downloadDir);
            item.setType(1);
            TaskDao.getInstance().saveTask(item);
            // resumeDownload starts the stored task, and await then polls until every task is
            // done.
            new DownloadItemView(activity, item, none).resumeDownload();
        }
        await(() -> TaskDao.getInstance().listAll().stream().allMatch(MetaInfo::isDone));
        String[] shown = {"300K | 300K", "1.2M | 1.2M"};
        for (int i = 0; i < 2; i++) {
            MetaInfo done = TaskDao.getInstance().findById((base + "/r" + sizes[i] + ".bin").hashCode());
            // A new row built from the finished task shows the local and remote sizes separated by
            // " | ".
            View row = new DownloadItemView(activity, done, none);
            assertEquals(shown[i], ((TextView) row.findViewById(R.id.item_download_info)).getText().toString());
        }
    }

    /** blank and comment lines, key from the media sequence, METHOD=NONE, one discontinuity */
    @Test
    public void hlsRowDownloadsDecryptsAndMerges() throws Exception {
        // A 16-byte key and 10000 bytes of content: the first two segments are encrypted, the
        // third is plain, and /v.ts holds the expected merged output.
        byte[] key = bytes(16, 4), all = bytes(10000, 5);
        files.put("/v/key.bin", key);
        // Media sequence 7 gives the first segment IV 7 and the next one 8, matching aes(), which
        // puts the sequence number in the IV's last byte.
        files.put("/v/s0.ts", aes(key, 7, Arrays.copyOfRange(all, 0, 5000)));
        files.put("/v/s1.ts", aes(key, 8, Arrays.copyOfRange(all, 5000, 8000)));
        files.put("/v/s2.ts", Arrays.copyOfRange(all, 8000, 10000));
        files.put("/v.ts", all);
        // The playlist mixes a blank line, a plain comment, a key tag, one discontinuity and a
        // METHOD=NONE key that turns decryption off for s2.
        files.put("/v/a.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:5\n#EXT-X-MEDIA-SEQUENCE:7\n\n# note\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:4.0,\ns0.ts\n#EXT-X-DISCONTINUITY\n#EXTINF:4.0,\ns1.ts\n"
                + "#EXT-X-KEY:METHOD=NONE\n#EXTINF:4.0,\ns2.ts\n#EXT-X-ENDLIST\n").getBytes());
        String url = base + "/v/a.m3u8";
        MetaInfo item = new MetaInfo();
        item.setUrl(url);
        item.setName("v.ts");
        item.setDir(dir.getPath());
        item.setType(2);
        TaskDao.getInstance().saveTask(item);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new PendingItemView(activity, item, Mockito.mock(MetaItemView.ItemActionListener.class)).resumeDownload();
        await(() -> TaskDao.getInstance().findById(url.hashCode()).isDone());
        assertFile("/v.ts");
        String hash = HashUtils.hash(url);
        // The index file lives under the video directory in a folder named by the url's hash;
        // splitting it on DISCONTINUITY into 2 pieces means the tag appears once, with text after
        // it.
        File index = new File(cn.zalnevik.constant.StoragePaths.videoDir + "/" + hash, hash + ".index");
        assertEquals(2, new String(Files.readAllBytes(index.toPath())).split("DISCONTINUITY").length);
    }

    /** a nested playlist behind a redirect: its segments resolve against the address it moved to */
    @Test
    public void hlsNestedPlaylistBehindRedirect() throws Exception {
        byte[] all = bytes(6000, 11);
        files.put("/w/s0.ts", Arrays.copyOfRange(all, 0, 3000));
        files.put("/w/s1.ts", Arrays.copyOfRange(all, 3000, 6000));
        files.put("/w.ts", all);
        files.put("/w/b.m3u8", "#EXTM3U\n#EXTINF:4.0,\ns0.ts\n#EXTINF:4.0,\ns1.ts\n#EXT-X-ENDLIST\n".getBytes());
        files.put("/m/a.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nmoved.m3u8\n".getBytes());
        String url = base + "/m/a.m3u8";
        hlsRow(url, "w.ts");
        await(() -> TaskDao.getInstance().findById(url.hashCode()).isDone());
        assertFile("/w.ts");
    }

    /** a segment the server refuses: the row shows the failure and the task stays unfinished */
    @Test
    public void hlsMissingSegmentIsAFailure() throws Exception {
        files.put("/x/s0.ts", bytes(3000, 13));
        // s1.ts is not in the map, so the server answers 404 for it.
        files.put("/x/a.m3u8", "#EXTM3U\n#EXTINF:4.0,\ns0.ts\n#EXTINF:4.0,\ns1.ts\n#EXT-X-ENDLIST\n".getBytes());
        String url = base + "/x/a.m3u8";
        TextView status = (TextView) hlsRow(url, "x.ts").findViewById(R.id.item_download_status);
        // The status text must become the retry string while the task stays unfinished.
        await(() -> status.getText().toString().equals(cn.zalnevik.io.ResourceUtils.getString(R.string.download_retry)));
        assertFalse(TaskDao.getInstance().findById(url.hashCode()).isDone());
    }

    private PendingItemView hlsRow(String url, String name) {
        MetaInfo item = new MetaInfo();
        item.setUrl(url);
        item.setName(name);
        item.setDir(dir.getPath());
        item.setType(2);
        TaskDao.getInstance().saveTask(item);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PendingItemView row = new PendingItemView(activity, item, Mockito.mock(MetaItemView.ItemActionListener.class));
        activity.setContentView(row); // posts to the row run once it is attached
        row.resumeDownload();
        return row;
    }

    private static byte[] aes(byte[] key, int sequence, byte[] plain) throws Exception {
        // The IV is 16 zero bytes with the sequence number in the last byte, so only sequences up
        // to 255 are represented as given.
        byte[] iv = new byte[16];
        iv[15] = (byte) sequence;
        // AES in CBC mode with PKCS#5 padding, the scheme HLS uses for METHOD=AES-128 segments.
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(plain);
    }

    @Test
    public void taskListReportsStatesAndCompletion() throws Exception {
        files.put("/r3.bin", bytes(20000, 8));
        String url = base + "/r3.bin";
        cn.zalnevik.browser.adblock.DownloadManager2 list = cn.zalnevik.browser.adblock.DownloadManager2.getInstance();
        // Queues a FILE download; the test then polls getStatesJson until it reports done true.
        list.addTask(url, "FILE", "r3.bin", null);
        await(() -> list.getStatesJson().contains("\"done\":true"));
        JSONObject state = new JSONArray(list.getStatesJson()).getJSONObject(0);
        // Once finished, the current and maximum lengths are both 20000, downloading is false, and
        // getTaskJson reports that the file exists.
        assertTrue(state.getLong("curLength") == 20000 && state.getLong("maxLength") == 20000 && !state.getBoolean("downloading"));
        assertTrue(list.getTaskJson().contains("\"exists\":true"));
        // the broadcast follows the done state on the download thread
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                i.getLongExtra("extra_download_id", 0) == url.hashCode() && App.getAppContext().getPackageName().equals(i.getPackage())));
    }

    @Test
    public void downloadDialogRefusesEmptyName() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two rounds: an empty name must add no task, and then x.bin adds one.
        for (String name : new String[]{"", "x.bin"}) {
            new DownloadHelper(activity).startDownloadWithType("http://127.0.0.1:1/a.bin", "attachment; filename=a.bin", 100, "application/octet-stream", "ua");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            EditText input = (EditText) dialog.findViewById(R.id.dialog_name);
            assertEquals("a.bin", input.getText().toString()); // from Content-Disposition
            input.setText(name);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the main looper's posted work before the task count is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(name.isEmpty() ? 0 : 1, TaskDao.getInstance().listAll().size());
        }
        assertEquals("x.bin", TaskDao.getInstance().listAll().get(0).getName()); // the name typed
        // a disposition without a file name: the name comes from the URL
        new DownloadHelper(activity).startDownloadWithType("http://127.0.0.1:1/b.bin", "inline", 100, "application/octet-stream", "ua");
        assertEquals("b.bin", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_name)).getText().toString());
    }
}
