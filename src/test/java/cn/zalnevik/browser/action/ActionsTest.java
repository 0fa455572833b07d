/*
 * Tests the browser action helpers against a plain Robolectric activity. It covers script
 * wrapping, URL joining and URL handling in BrowserActions, image extraction from MHTML archives
 * built here with JavaMail, and the translation dialog fed by a local TranslateServer. The archive
 * helpers write a multipart/related message to the external cache dir. Each part carries a
 * Content-Location header, and WebArchiveExtractor reads the file from there.
 */
package cn.zalnevik.browser.action;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.helper.PermissionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own freshly
     * set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void pageRules() throws Exception {
        BrowserCallback callback = mock(BrowserCallback.class);
        PermissionHelper permissions = mock(PermissionHelper.class);
        BrowserActions actions = new BrowserActions(activity, permissions, callback);
        // The expected string shows that wrapScript drops the javascript: prefix and prepends a
        // guard that creates metax once and sets its URL to the page address.
        assertEquals("if(!metax) var metax={};metax.URL=\"http://a.test/\";f()",
                actions.wrapScript("http://a.test/", "javascript:f()"));
        // Three inputs give two outputs, so joinUrls drops the repeated URL, and every kept URL
        // ends with a comma, the last one included.
        assertEquals("http://a.test/1,http://a.test/2,",
                actions.joinUrls("a.test", new JSONArray("[\"http://a.test/1\",\"http://a.test/1\",\"http://a.test/2\"]")));

        // The permission mock answers false by default, so without storage permission handleUrl
        // does not touch the callback at all.
        actions.handleUrl("http://a.test/", "http://b.test/");
        verifyNoInteractions(callback);
        when(permissions.checkStoragePermission()).thenReturn(true);
        // Once permission is granted, a URL equal to the current page reloads it, while a
        // different one opens in the current tab.
        actions.handleUrl("http://a.test/", "http://a.test/");
        verify(callback).reloadPage();
        actions.handleUrl("http://a.test/", "http://b.test/");
        verify(callback).openUrlInCurrent("http://b.test/");
    }

    /**
     * The data source gives the part its content type, and Content-Location carries the URL that
     * the extractor is given to match.
     */
    private static MimeBodyPart part(String location, String type, byte[] data) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, type)));
        part.setHeader("Content-Location", location);
        return part;
    }

    private static File archive(String name, MimeBodyPart... parts) throws Exception {
        MimeMultipart related = new MimeMultipart("related");
        for (MimeBodyPart part : parts) {
            related.addBodyPart(part);
        }
        // A default Session with empty Properties is enough to serialise the message to a file;
        // nothing is sent.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setContent(related);
        File archive = new File(StoragePaths.externalCacheDir, name);
        try (FileOutputStream out = new FileOutputStream(archive)) {
            message.writeTo(out);
        }
        return archive;
    }

    @Test
    public void mhtArchiveImagesExtracted() throws Exception {
        File archive = archive("page", part("http://x.test/p.html", "text/html", "<p>".getBytes()),
                part("http://x.test/a.png", "image/png", new byte[]{1, 2}),
                part("http://x.test/app.js", "text/javascript", "f()".getBytes()));
        // Of the three parts, only the image/png one ends up in picturesMetaDir under a folder
        // named after the archive, and the archive file is deleted afterwards.
        assertTrue(new WebArchiveExtractor(activity).extractAll("http://x.test/p.html", archive.getPath()));
        assertArrayEquals(new String[]{"a.png"}, new File(StoragePaths.picturesMetaDir, "page").list());
        assertFalse(archive.exists());
    }

    @Test
    public void oneImageWithoutExtensionIsScannedUnderItsSavedName() throws Exception {
        // The single part's URL has no file extension, so the saved name must get one from the
        // image's MIME type.
        File archive = archive("one", part("http://x.test/pic", "image/png", new byte[]{1, 2}));
        final ContentResolver resolver = mock(ContentResolver.class);
        // Wrapping the activity swaps only the content resolver for a mock; broadcasts still go
        // through the real application, where the test reads them back.
        Context context = new ContextWrapper(activity) {
            @Override
            public ContentResolver getContentResolver() {
                return resolver;
            }
        };
        // The two bytes are not a real image, so BitmapFactory is mocked statically; the answer
        // fills outMimeType as a bounds-only decode would and returns null.
        try (MockedStatic<BitmapFactory> decoder = mockStatic(BitmapFactory.class)) {
            decoder.when(() -> BitmapFactory.decodeFile(anyString(), any(BitmapFactory.Options.class))).thenAnswer(call -> {
                call.<BitmapFactory.Options>getArgument(1).outMimeType = "image/png";
                return null;
            });
            assertTrue(new WebArchiveExtractor(context).extractOne("http://x.test/pic", archive.getPath()));
        }
        // The last broadcast is taken as the media scan request, and its path must be the saved
        // file: pic plus the .png extension from the MIME type.
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        File scanned = new File(sent.get(sent.size() - 1).getData().getPath());
        assertEquals(new File(StoragePaths.picturesDir, "pic.png").getPath(), scanned.getPath());
        assertTrue(scanned.exists());
    }

    @Test
    public void translationThroughTheStandIn() throws Exception {
        TranslateServer server = new TranslateServer("YOUR_APP_ID", "YOUR_SECRET_KEY");
        // The property is pointed at the local server's URL before translate runs; setProperty
        // returns the previous value so it can be put back.
        String saved = System.setProperty("translate.url", server.getUrl());
        try {
            new Translator(activity, "你好 世界").translate();
            // The dialog appears asynchronously, so the loop polls up to 100 times at 50 ms, about
            // five seconds, running main-looper work each time until a dialog exists.
            for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("你好 世界", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        } finally {
            System.setProperty("translate.url", saved == null ? "" : saved);
            server.stop();
        }
    }
}
