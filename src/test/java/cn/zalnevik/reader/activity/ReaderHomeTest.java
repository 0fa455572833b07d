/*
 * Drives the reader's home screen against a real task and book database: tasks and their empty
 * files are saved first, then the activity is built and its rows are used through taps, popup
 * menus and dialogs. Each row is tagged with its task URL's hashCode(), the same value used as the
 * task and book id, so helpers find rows and records by URL. Dialogs and menu clicks post work to
 * the main thread, so each helper drains the looper before the test checks the database, the files
 * or the started intents. The search tests check the URLs the search box builds from typed words
 * and from suggestions.
 */
package cn.zalnevik.reader.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import cn.zalnevik.R;
import cn.zalnevik.TestDb;
import cn.zalnevik.bean.Book;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.database.*;
import cn.zalnevik.meta.info.MetaInfo;
import cn.zalnevik.settings.SearchSettings;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderHomeTest {
    /**
     * Every task file the tests create and rename lives in this one directory.
     */
    private final String dir = StoragePaths.storageDownloadDir;
    private ReaderActivity activity;

    @Before
    public void setUp() throws Exception {
        TestDb.resetSingletons(TaskDao.class, BookDao.class, CatalogDao.class, RecordDao.class);
        // Granted on the application before any activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(dir).mkdirs();
    }

    /**
     * kind is the row type as the tests use it: 1 file, 2 HLS, 3 saved page, 4 TXT; the id is the
     * URL's hashCode() and the task is saved as done.
     */
    private MetaInfo task(int kind, String url, String name) throws Exception {
        MetaInfo t = new MetaInfo();
        t.setUrl(url);
        t.setId(url.hashCode());
        t.setName(name);
        t.setDir(dir);
        t.setType(kind);
        t.setDone(true);
        TaskDao.getInstance().saveTask(t);
        // Creates an empty file under the task's name so open, rename and delete have a real file
        // to act on.
        new FileOutputStream(new File(dir, name)).close();
        return t;
    }

    private void start() {
        activity = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)).setup().get();
    }

    private View row(String url) {
        // Rows are found by the tag their URL's hashCode() gives them.
        return activity.findViewById(R.id.meta_container).findViewWithTag(url.hashCode());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** opens the row's menu (tap on its button, or a long press) and picks an entry */
    private void menu(View row, boolean longPress, int index) {
        if (longPress) row.performLongClick();
        else row.findViewById(R.id.item_download_action).performClick();
        // Reads the latest popup window; the same index means a different entry on different row
        // types.
        ViewGroup list = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.options_list);
        list.getChildAt(index).performClick();
        idle();
    }

    private static void confirm(String input) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With null the dialog's input is left as it is, as for plain confirmations.
        if (input != null) ((EditText) dialog.findViewById(R.id.dialog_input)).setText(input);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Intent started() {
        // Robolectric hands back the most recently started intent and consumes it.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rowsFromTheDatabaseOpenDeleteAndRename() throws Exception {
        MetaInfo file = task(1, "http://127.0.0.1:9/a.bin", "a.bin");
        MetaInfo hls = task(2, "http://127.0.0.1:9/v.m3u8", "v.ts");
        MetaInfo page = task(3, "http://127.0.0.1:9/p.html", "p.html");
        String txtUrl = "file://" + dir + "/b.txt";
        task(4, txtUrl, "b.txt");
        Book book = new Book();
        book.setUrl(txtUrl);
        book.setName("b.txt");
        book.setType(4);
        BookDao.getInstance().saveBook(book);
        // a TXT task whose book is gone is dropped while its row is built
        String lost = "file://" + dir + "/lost.txt";
        task(4, lost, "lost.txt");
        start();

        ViewGroup container = (ViewGroup) activity.findViewById(R.id.meta_container);
        // Four rows for five tasks: the TXT task without a book is dropped, and its task is
        // deleted from the database.
        assertEquals(4, container.getChildCount());
        assertNull(row(lost));
        assertNull(TaskDao.getInstance().findById(lost.hashCode()));
        assertEquals(View.GONE, activity.findViewById(R.id.meta_empty_text).getVisibility());

        // file row: open hands the file to a viewer, rename renames the task and the file
        menu(row(file.getUrl()), false, 0);
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString().endsWith("/a.bin"));
        menu(row(file.getUrl()), false, 3);
        confirm("c.bin");
        assertEquals("c.bin", TaskDao.getInstance().findById(file.getId()).getName());
        // Renaming moves the file on disk as well as the task's name.
        assertTrue(new File(dir, "c.bin").exists() && !new File(dir, "a.bin").exists());
        // an empty name is ignored
        menu(row(file.getUrl()), false, 3);
        // A name of only spaces counts as empty, so the task keeps its name.
        confirm(" ");
        assertEquals("c.bin", TaskDao.getInstance().findById(file.getId()).getName());

        // HLS row: delete with its file removes the row, the task and the file
        menu(row(hls.getUrl()), true, 1);
        confirm(null);
        assertNull(row(hls.getUrl()));
        assertNull(TaskDao.getInstance().findById(hls.getId()));
        assertFalse(new File(dir, "v.ts").exists());
        assertEquals(3, container.getChildCount());

        // saved page: a tap opens the saved file
        row(page.getUrl()).performClick();
        assertTrue(started().getDataString().endsWith("/p.html"));

        // TXT row: a tap opens the reader at the book, rename moves task and book to the new name
        row(txtUrl).performClick();
        Intent read = started();
        assertEquals(TxtReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(txtUrl.hashCode(), read.getIntExtra("id", 0));
        menu(row(txtUrl), true, 1);
        confirm("d.txt");
        // The new id is the hashCode() of the renamed file's URL, so both task and book change id
        // along with the name.
        int newId = ("file://" + dir + "/d.txt").hashCode();
        assertEquals("d.txt", TaskDao.getInstance().findById(newId).getName());
        assertNull(TaskDao.getInstance().findById(txtUrl.hashCode()));
        assertEquals("d.txt", BookDao.getInstance().getById(newId).getName());
        assertTrue(new File(dir, "d.txt").exists());
    }

    /** a URL sent to the reader whose check fails (host unreachable) is not stored, so it can be added again */
    @Test
    public void uncheckedUrlAddsNoTask() throws Exception {
        String url = "http://127.0.0.1:9/x.bin";
        activity = Robolectric.buildActivity(ReaderActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ReaderActivity.class).setData(Uri.parse(url))).setup().get();
        // Accepts the add dialog the incoming URL opens.
        confirm(null);
        // Polls up to 100 × 50 ms = 5 s for the toast that ends the failed check.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNull(TaskDao.getInstance().findById(url.hashCode()));
    }

    @Test
    public void typedSearchAndChosenSuggestionStartTheSearch() {
        start();
        // Tapping the title opens the search mask over the page.
        activity.findViewById(R.id.top_title).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mask_view).getVisibility());
        EditText input = (EditText) activity.findViewById(R.id.top_input);
        input.setText("三体");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The typed word goes into the query as percent-encoded UTF-8, and starting the search
        // hides the mask.
        assertEquals("https://www.baidu.com/s?wd=%E4%B8%89%E4%BD%93", started().getDataString());
        assertEquals(View.GONE, activity.findViewById(R.id.mask_view).getVisibility());

        // the typed word is now a suggestion; choosing it searches for novels ("小说")
        activity.findViewById(R.id.top_title).performClick();
        ListView list = (ListView) activity.findViewById(R.id.suggest_list);
        // A chosen suggestion adds the word "小说", joined by an encoded space ("+").
        list.performItemClick(null, 0, 0);
        assertEquals("https://www.baidu.com/s?wd=%E4%B8%89%E4%BD%93+%E5%B0%8F%E8%AF%B4", started().getDataString());
        // except with the engine pinned at 0x7f0800f9
        SearchSettings.getInstance().setEngineRes(R.drawable.engine_bing);
        activity.findViewById(R.id.top_title).performClick();
        list.performItemClick(null, 0, 0);
        assertEquals("https://cn.bing.com/search?q=%E4%B8%89%E4%BD%93", started().getDataString());
    }
}
