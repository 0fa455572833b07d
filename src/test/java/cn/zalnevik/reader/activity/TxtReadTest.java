/*
 * Robolectric tests for TXT books. The first test writes a book into the app's files directory and
 * imports it by feeding a file URI into AddTxtActivity's picker result. It then checks the rows
 * BookDao, TaskDao and CatalogDao hold. Next it opens TxtReadActivity, pages through the book with
 * taps and the menu, leaves, and checks that reopening lands on the saved page. The second test
 * calls ChapterParser directly to pin down which lines count as headings and the line range each
 * chapter covers. Import and page parsing finish asynchronously, so every wait goes through
 * await(), which keeps idling the main looper until a condition holds.
 */
package cn.zalnevik.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.TestDb;
import cn.zalnevik.bean.Book;
import cn.zalnevik.browser.adblock.PendingFlags;
import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.CatalogDao;
import cn.zalnevik.database.TaskDao;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.reader.bean.Chapter;
import cn.zalnevik.reader.parser.ChapterParser;
import cn.zalnevik.reader.view.ReadView;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A TXT book added through AddTxtActivity and read in TxtReadActivity; the chapter rules. */
@RunWith(RobolectricTestRunner.class)
public class TxtReadTest {

    @Before
    public void setUp() throws Exception {
        // Each DAO and the flag holder are singletons, so rows and flags from an earlier test
        // would otherwise still be present when this one starts.
        TestDb.resetSingletons(BookDao.class, CatalogDao.class, TaskDao.class, PendingFlags.class);
    }

    private static File write(String name, String text) {
        File file = new File(App.getAppContext().getFilesDir(), name);
        FileUtils2.writeStringSafe(file.getPath(), text);
        return file;
    }

    /** A chapter of n paragraphs of 100 characters. */
    private static String chapter(String heading, int n) {
        // Paragraph i starts with the heading's second character and then i, followed by 98 '字'.
        // For example, paragraph 0 of "第二章 相遇" is "二0" plus 98 characters, 100 in all; from i = 10
        // on, a line is one character longer.
        StringBuilder text = new StringBuilder(heading).append('\n');
        for (int i = 0; i < n; i++) {
            text.append(heading.charAt(1)).append(i);
            for (int k = 0; k < 98; k++) text.append('字');
            text.append('\n');
        }
        return text.toString();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // This polls up to 400 rounds of 10 ms, about four seconds. Each round idles the main
        // looper so that posted results can run. The final assertTrue fails the test if the
        // condition never became true.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** Started as TxtItemView starts it; returns once the pages are parsed. */
    private static TxtReadActivity open(int id) throws Exception {
        Intent intent = new Intent(App.getAppContext(), TxtReadActivity.class).putExtra("id", id);
        final TxtReadActivity activity = Robolectric.buildActivity(TxtReadActivity.class, intent).setup().get();
        // A non-null pageMap is the sign that the activity has finished parsing pages.
        await(() -> activity.pageMap != null);
        return activity;
    }

    private static void tap(ReadView view, float x) {
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same x make a tap. In these tests, the x position
        // picks the action: the centre shows the menu, the right edge moves to the next page and x
        // = 1 moves to the previous one.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 50, 0));
    }

    private static String text(TxtReadActivity activity) {
        // The ReadView's first child is the TextView that shows the current page.
        return ((TextView) activity.readView.getChildAt(0)).getText().toString();
    }

    @Test
    public void addedBookOpensAtFirstChapterAndReopensWhereLeft() throws Exception {
        File txt = write("novel.txt", chapter("第一章 出发", 3) + chapter("第二章 相遇", 20) + chapter("第三章 离别", 2));
        final AddTxtActivity add = Robolectric.buildActivity(AddTxtActivity.class).setup().get();
        // AddTxtActivity starts the picker as soon as it is set up, wrapped in a chooser under
        // request code 10001. Delivering a result for that request stands in for the user picking
        // the file.
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(10001, pick.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(txt)));
        await(add::isFinishing);

        int id = ("file://" + txt.getPath()).hashCode();
        Book book = BookDao.getInstance().getById(id);
        assertEquals(4, book.getType());
        assertEquals(4, TaskDao.getInstance().findById(id).getType());
        List<Chapter> chapters = CatalogDao.getInstance().getByBook(id);
        assertEquals(3, chapters.size());
        assertEquals("第二章 相遇", chapters.get(1).getTitle());
        // The range is the heading line followed by an end that is one past the last line: 5 + 1 +
        // 20 = 26.
        assertEquals("5,26", chapters.get(1).getRange());
        assertTrue(PendingFlags.getInstance().consumeSave());

        TxtReadActivity read = open(id);
        // A new book opens at chapter one, with its heading followed by paragraph "一0".
        assertTrue(text(read).startsWith("第一章 出发\n一0"));
        int width = read.readView.getWidth();
        tap(read.readView, width / 2f);
        read.findViewById(R.id.read_menu_next).performClick();
        assertTrue(text(read).startsWith("第二章 相遇\n二0"));
        // Paragraphs 0 to 7 fit on chapter two's first page at this screen size, so the next page
        // begins with "二8".
        tap(read.readView, width - 1);
        String page = text(read);
        assertTrue(page.startsWith("二8"));
        // The first back press does not finish the activity; only the second one does. The reading
        // position checked below is stored by then.
        read.onBackPressed();
        assertFalse(read.isFinishing());
        read.onBackPressed();
        assertTrue(read.isFinishing());

        book = BookDao.getInstance().getById(id);
        assertEquals(1, book.getChapterIndex());
        // Chapter index 1 is the second chapter. The stored position is what lets the reopen below
        // show exactly the same page text.
        assertEquals(14, book.getPosition());
        read = open(id);
        assertEquals(page, text(read));
        // Reopening also checks the catalog row of the saved chapter.
        assertEquals(1, ((ListView) read.findViewById(R.id.catalog_list)).getCheckedItemPosition());
        tap(read.readView, 1);
        assertTrue(text(read).startsWith("第二章 相遇"));
    }

    @Test
    public void headingsAreWholeShortLinesStartingWithANumberedUnit() {
        File txt = write("story.txt", "他是第一个到的。\n第一次见面\n第1章 开始\n第一回合他就输了。\n\u3000Chapter 2\n正文\n");
        List<Chapter> chapters = new ChapterParser("file://" + txt.getPath()).parseCatalog();
        assertEquals(3, chapters.size());
        assertEquals("story", chapters.get(0).getTitle());
        assertEquals("1,3", chapters.get(0).getRange());
        assertEquals("第1章 开始", chapters.get(1).getTitle());
        assertEquals("Chapter 2", chapters.get(2).getTitle());
        assertEquals("5,7", chapters.get(2).getRange());

        ChapterParser plain = new ChapterParser(write("plain.txt", "\n第一天\n他在第三排。\n").getPath());
        chapters = plain.parseCatalog();
        assertEquals(1, chapters.size());
        assertEquals("1,4", chapters.get(0).getRange());
        assertFalse(plain.getPageMap().isEmpty());
    }
}
