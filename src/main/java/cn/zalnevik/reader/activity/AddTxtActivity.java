/*
 * Lets the user pick a plain-text file and turns it into a book on a background task. The picker
 * result runs addBook off the main thread. It registers the book, its parsed chapters and a
 * finished task under the hash of the book's file address, and returns the message to show. Back
 * on the main thread the message is shown as a toast. Unless reading failed, the reader list is
 * flagged for refresh and RESULT_OK is set before the screen closes.
 */
package cn.zalnevik.reader.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;

import cn.zalnevik.R;
import cn.zalnevik.bean.Book;
import cn.zalnevik.browser.adblock.PendingFlags;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.CatalogDao;
import cn.zalnevik.database.TaskDao;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.meta.info.MetaInfo;
import cn.zalnevik.reader.document.DocumentManager;
import cn.zalnevik.reader.parser.ChapterParser;

import java.io.File;

/**
 * 添加 TXT 书：选一个文本文件，存为书（类型 4，id 为 "file://目录/文件名" 的 hashCode）、目录与阅读页的一行，
 * 再回到阅读页（PendingFlags 的 save 让它重新列出）。file: 文件就地使用，其他来源复制到下载目录。
 */
public class AddTxtActivity extends AppCompatActivity {

    /** IntentUtil.pickFile 的请求码 */
    private static final int REQUEST_PICK_FILE = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation, so a recreated screen does not launch the picker a second
        // time.
        if (savedInstanceState == null) {
            IntentUtil.pickFile(this, "text/plain");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_FILE) return;
        // A cancelled pick or missing data closes the screen without adding anything.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        new AddTask().execute(data.getData());
    }

    private class AddTask extends AsyncTask<Uri, Void, Integer> {
        @Override
        protected Integer doInBackground(Uri... uris) {
            return addBook(uris[0]);
        }

        @Override
        protected void onPostExecute(Integer message) {
            ToastUtils.show(AddTxtActivity.this, message);
            // The already-exists result also counts as success here, so the list is still
            // refreshed.
            if (message != R.string.txt_read_failed) {
                PendingFlags.getInstance().requestSave();
                setResult(RESULT_OK);
            }
            finish();
        }
    }

    /**
     * 加入书架，返回要提示的文字。同一文件已是书时不改动它（保留阅读位置）；没有文字的文件不加入
     */
    private int addBook(Uri uri) {
        boolean local = "file".equals(uri.getScheme());
        String folder;
        String name;
        if (local) {
            File file = new File(uri.getPath());
            folder = file.getParent();
            name = file.getName();
        } else {
            folder = StoragePaths.storageDownloadDir;
            name = displayName(uri);
        }
        String url = "file://" + folder + "/" + name;
        // The check uses the original name before any renaming, so picking a file whose name is
        // already a book in the download folder adds nothing.
        if (BookDao.getInstance().getById(url.hashCode()) != null) return R.string.txt_exists;
        if (!local) {
            // 下载目录里同名的别的文件不覆盖：改名为 “名(1).txt” 等
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            // Tries suffixes until a name is free, e.g. notes.txt, then notes(1).txt, then
            // notes(2).txt; a name whose only dot comes first, like .txt, is not split into base
            // and extension.
            for (int i = 1; new File(folder, name).exists(); i++) {
                name = base + "(" + i + ")" + ext;
            }
            // The address is rebuilt after renaming because the id is its hash.
            url = "file://" + folder + "/" + name;
            FileUtils2.copyUriToFile(folder + "/" + name, uri);
        }
        ChapterParser parser = new ChapterParser(url);
        // A file with no readable lines is rejected, and any copy made for it is removed.
        if (parser.readLines().isEmpty()) {
            if (!local) FileUtils2.deleteFile(folder + "/" + name);
            return R.string.txt_read_failed;
        }
        int id = url.hashCode();
        Book book = new Book();
        book.setId(id);
        book.setType(DocumentManager.TYPE_TXT);
        book.setUrl(url);
        book.setName(name);
        BookDao.getInstance().saveBook(book);
        CatalogDao.getInstance().replaceCatalog(id, parser.parseCatalog());
        MetaInfo task = new MetaInfo();
        task.setId(id);
        task.setUrl(url);
        task.setName(name);
        task.setType(DocumentManager.TYPE_TXT);
        // Marked done because the file is already on disk.
        task.setDone(true);
        task.setDir(folder);
        TaskDao.getInstance().saveTask(task);
        return R.string.txt_added;
    }

    /**
     * 文件名：内容提供者给的显示名，没有时取地址的最后一段
     */
    private String displayName(Uri uri) {
        String name = null;
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) name = cursor.getString(0);
            cursor.close();
        }
        if (name == null || name.isEmpty()) {
            String last = uri.getLastPathSegment();
            // Takes the part after the last slash of the last segment, or book.txt when there is
            // no segment.
            name = last == null ? "book.txt" : last.substring(last.lastIndexOf('/') + 1);
        }
        return name;
    }
}
