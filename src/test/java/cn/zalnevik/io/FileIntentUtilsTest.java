/*
 * Checks the file and intent helpers: extension and MIME rules read from URLs and paths, the media
 * and download checks, and what IntentUtil starts under Robolectric. newFile writes files into the
 * app's files directory. nextStarted takes back each started intent, or null when nothing was
 * started. The player test registers a package, plus an activity with a video intent filter, in
 * the shadow package manager, so that a video intent can resolve.
 */
package cn.zalnevik.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;

import cn.zalnevik.App;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileIntentUtilsTest {

    @Test
    public void extensionAndMimeIgnoreHostQueryAndFragment() {
        // A bare host has no path, so .com gives no extension. The query and fragment are cut off
        // before the extension is read, and the result is lower-cased: Clip.MP4?name=a.txt gives
        // mp4.
        assertEquals("", FileUtils.getFileExtension("http://example.com"));
        assertEquals("mp4", FileUtils.getFileExtension("http://h.cn/v/Clip.MP4?name=a.txt#t=1.5"));
        // A leading dot on the file name does not start an extension.
        assertEquals("", FileUtils.getFileExtension("/sdcard/.nomedia"));
        assertEquals("application/vnd.android.package-archive", FileUtils.getMimeType("file:///sdcard/下载/app.apk"));
        // An unknown extension maps to ANY_TYPE, and such a file cannot be opened.
        assertEquals(FileUtils.ANY_TYPE, FileUtils.getMimeType("/sdcard/data.unknownext"));
        assertFalse(FileUtils.canOpen("/sdcard/data.unknownext"));
    }

    @Test
    public void m3u8VideoAndDownloadRules() {
        assertTrue(FileUtils.isM3u8("https://h.cn/live/INDEX.M3U8?token=x"));
        // Only the path counts, so an m3u8 name in the query does not make the URL a playlist;
        // case is ignored.
        assertFalse(FileUtils.isM3u8("https://h.cn/play.html?src=a.m3u8"));
        assertTrue(FileUtils.isVideoResource("https://h.cn/a.flv"));
        // .ts segments are not video resources, and script and JSON files are not downloads.
        assertFalse(FileUtils.isVideoResource("https://h.cn/seg-001.ts"));
        assertTrue(FileUtils.isDownloadable("https://h.cn/a.zip"));
        assertFalse(FileUtils.isDownloadable("https://h.cn/app.js"));
        assertFalse(FileUtils.isDownloadable("https://h.cn/data.json"));
    }

    @Test
    public void localFileIsOnlyAFileTheBrowserCannotShow() throws Exception {
        File dir = App.getAppContext().getFilesDir();
        // A file the browser can show itself, such as an HTML page, is not a local file in this
        // sense, and neither is a directory.
        assertTrue(FileUtils.isLocalFile("file://" + newFile("book.pdf").getPath()));
        assertFalse(FileUtils.isLocalFile("file://" + newFile("page.html").getPath()));
        assertFalse(FileUtils.isLocalFile("file://" + dir.getPath()));
    }

    @Test
    public void openFileSendsContentUriWithTypeAndGrant() throws Exception {
        File file = newFile("book.pdf");
        IntentUtil.openFile(App.getAppContext(), null, "file://" + file.getPath());
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("cn.zalnevik.browser.fileprovider", intent.getData().getAuthority());
        assertEquals("application/pdf", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A path that does not exist starts nothing.
        IntentUtil.openFile(App.getAppContext(), null, "/no/such/file.pdf");
        assertNull(nextStarted());
    }

    @Test
    public void openUrlGoesToAnotherAppWhenTheBrowserCannot() {
        // A web URL stays inside the app and opens BrowserActivity. A market: URL goes out as a
        // plain ACTION_VIEW with no package set, so the system picks the app.
        IntentUtil.openUrl(App.getAppContext(), "https://example.com/help.html");
        assertEquals("cn.zalnevik.browser.activity.BrowserActivity", nextStarted().getComponent().getClassName());
        IntentUtil.openUrl(App.getAppContext(), "market://details?id=a");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=a", intent.getDataString());
        assertNull(intent.getPackage());
    }

    @Test
    public void playerAndInstallCheckUseThePackageManager() {
        Context context = App.getAppContext();
        // With checkActivities(true), starting an intent that no activity resolves fails, so
        // openWithPlayer returns false before the player is registered.
        shadowOf((Application) context).checkActivities(true);
        assertFalse(IntentUtil.isAppInstalled("com.example.player"));
        assertFalse(IntentUtil.openWithPlayer(context, null, "http://h.cn/a.mp4", "com.example.player", "片名"));

        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.player";
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Play");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        // addDataType throws a checked exception for a malformed type; it is wrapped in an
        // AssertionError so that the test fails on it.
        try {
            filter.addDataType("video/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(player, filter);

        assertTrue(IntentUtil.isAppInstalled("com.example.player"));
        assertTrue(IntentUtil.openWithPlayer(context, null, "http://h.cn/a.mp4", "com.example.player", "片名"));
        Intent intent = nextStarted();
        assertEquals("com.example.player", intent.getPackage());
        assertEquals("video/*", intent.getType());
        assertEquals("片名", intent.getStringExtra("title"));
    }

    @Test
    public void intArrayKeepsReferencedResourceIds() {
        Resources res = App.getAppContext().getResources();
        // preloaded_drawables is a framework array whose items refer to drawables, so getIntArray
        // must return those referenced ids, whose type name is drawable.
        int id = res.getIdentifier("preloaded_drawables", "array", "android");
        int[] ids = ResourceUtils.getIntArray(id);
        assertTrue(ids.length > 0);
        assertEquals("drawable", res.getResourceTypeName(ids[0]));
    }

    /**
     * Pops the next intent recorded by the shadow application, or null when none is queued.
     */
    private static Intent nextStarted() {
        return shadowOf((Application) App.getAppContext()).getNextStartedActivity();
    }

    private static File newFile(String name) throws Exception {
        // The file only has to exist under the right name; one byte is written so that it is not
        // empty.
        File file = new File(App.getAppContext().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        return file;
    }
}
