/*
 * Tests document actions reached through JsBridge. CaptureActivity decodes a PNG that is passed
 * through FrameSource's image extra. Catalog tasks and text books are stored through the task,
 * book and catalog DAOs and open in the reader. ResourceFetchTask fetches a script from a local
 * HTTP server and injects it back into the page. All of these share one mocked BrowserCallback,
 * which the fetch test verifies.
 */
package cn.zalnevik.browser.action;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import cn.zalnevik.TestDb;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.CatalogDao;
import cn.zalnevik.database.TaskDao;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.meta.info.MetaInfo;
import cn.zalnevik.reader.bean.Chapter;
import cn.zalnevik.reader.document.DocumentManager;
import cn.zalnevik.zxing.CaptureActivity;
import cn.zalnevik.zxing.FrameSource;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DocumentActionsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final BrowserCallback browser = mock(BrowserCallback.class);
    /**
     * The bridge is given the test activity, so the intents it starts are read back from that
     * activity's shadow.
     */
    private final JsBridge bridge = new JsBridge(activity, mock(PermissionHelper.class), browser);

    /**
     * The bitmap goes to a PNG in the cache dir, and its plain path is passed as the image extra,
     * so FrameSource wraps it as a file URI; the scan result is already set when setup returns.
     */
    private CaptureActivity scan(Bitmap image) throws Exception {
        File png = new File(activity.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(activity, CaptureActivity.class).putExtra(FrameSource.EXTRA_IMAGE, png.getPath());
        return Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
    }

    /**
     * Native graphics mode makes setPixel and compress work on real pixels, which the decoder
     * needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrScanReturnsDecodedText() throws Exception {
        // QRCodeWriter returns a 240 by 240 BitMatrix; each set bit becomes a black pixel and
        // every other bit a white one.
        BitMatrix matrix = new QRCodeWriter().encode("http://qr.test/a?b=1", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap qr = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        ShadowActivity result = shadowOf(scan(qr));
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("http://qr.test/a?b=1", result.getResultIntent().getStringExtra("data"));

        // An all-white image holds no code, so the scanner finishes with RESULT_CANCELED instead
        // of returning data.
        Bitmap blank = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        CaptureActivity scanner = scan(blank);
        assertTrue(scanner.isFinishing());
        result = shadowOf(scanner);
        assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
    }

    @Test
    public void catalogTaskOpensInReader() throws Exception {
        // The DAO singletons are dropped so they open this test's new database and not one left
        // from an earlier test.
        TestDb.resetSingletons(TaskDao.class, BookDao.class, CatalogDao.class);
        // BrowserActivity: catalog:<url>, or the extracted page with its source
        bridge.addDocumentTask("catalog:http://book.test/list#top", "目录", null, null, "<a href=1.html>1</a>");
        // The task id is the hash of the URL with the catalog: prefix and the #top fragment both
        // removed.
        int id = "http://book.test/list".hashCode();
        MetaInfo task = TaskDao.getInstance().findById(id);
        assertEquals(DocumentManager.TYPE_PAGE, task.type);
        assertTrue(task.done);
        // The page source is saved as a file at the task's dir and name, and the task is already
        // marked done.
        assertEquals("<a href=1.html>1</a>", FileUtils2.readFileText(task.dir + "/" + task.name));
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals("cn.zalnevik.reader.activity.ReaderActivity", reader.getComponent().getClassName());
        assertEquals(id, reader.getIntExtra("id", 0));

        // the page's openDocument: same id without the #fragment; an unknown one opens nothing
        bridge.openDocumentTask("http://book.test/list#p2");
        assertEquals(id, shadowOf(activity).getNextStartedActivity().getIntExtra("id", 0));
        // A URL with no matching task starts no activity.
        bridge.openDocumentTask("http://book.test/none");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a text book keeps its chapters when renamed (its id is the file URL's hash)
        File txt = new File(StoragePaths.storageDownloadDir, "a.txt");
        FileUtils2.writeString(txt.getPath(), "第一章", false);
        DocumentManager documents = DocumentManager.getInstance();
        documents.addDocument(txt.getPath());
        int oldId = ("file://" + txt.getPath()).hashCode();
        Chapter chapter = new Chapter();
        chapter.setTitle("第一章");
        CatalogDao.getInstance().replaceCatalog(oldId, Collections.singletonList(chapter));
        new File(txt.getParent(), "b.txt").delete(); // the download folder is shared by all tests
        documents.renameDocument(txt.getParent(), "a.txt", "b.txt");
        String newUrl = "file://" + StoragePaths.storageDownloadDir + "/b.txt";
        // After the rename, the old task is gone, the book row with the new name sits under the
        // hash of the new file URL, and the chapter title has moved with it.
        assertFalse(TaskDao.getInstance().exists(oldId));
        assertEquals("b.txt", BookDao.getInstance().getById(newUrl.hashCode()).getName());
        assertEquals("第一章", CatalogDao.getInstance().getTitle(newUrl.hashCode(), 0));
        assertTrue(documents.getDocumentsJson().contains("\"exists\":true"));
        // Passing "true" deletes the file as well as the record, as the next two asserts check.
        documents.removeDocument(newUrl, "true");
        assertFalse(new File(StoragePaths.storageDownloadDir, "b.txt").exists());
        assertFalse(documents.getDocumentsJson().contains("b.txt"));
    }

    @Test
    public void resourceFetchSendsTextToPage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress; a
        // backlog of 0 uses the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.js", exchange -> {
            // The handler echoes the Referer header, so the test can see that the fetch sent the
            // page URL as referrer.
            byte[] body = ("ref=" + exchange.getRequestHeaders().getFirst("Referer")).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.js";
            ResourceFetchTask task = new ResourceFetchTask(bridge);
            // The arguments are a JSON list of resources, the page URL used as referrer, and the
            // name of the page function to call back.
            task.execute("[{\"url\":\"" + url + "\"}]", "http://page.test/", "done");
            // get waits up to 10 s for the background fetch; idling the main looper then runs the
            // completion that injects the script.
            task.get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            // The body travels as Base64 inside the script, and
            // decodeURIComponent(escape(atob(...))) turns those bytes back into a UTF-8 string in
            // the page.
            String base64 = Base64.encodeToString("ref=http://page.test/".getBytes(), Base64.NO_WRAP);
            verify(browser).injectScript("done('" + url + "',decodeURIComponent(escape(atob('" + base64 + "'))))");
        } finally {
            server.stop(0);
        }
    }
}
