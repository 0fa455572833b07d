/*
 * Registers reader documents, both local text books and saved web pages, and keeps the task, book
 * and catalog records for each in step. Every document is keyed by the hash of its address.
 * addTask and addDocument reduce the address and save through saveTxt or savePage into the shared
 * save method; addTask then opens the reader. Removal and rename look records up by the same key.
 * Files are created, deleted or renamed only inside the storage roots that isInSandbox accepts,
 * and each save raises the document-changed flag so lists can reload.
 */
package cn.zalnevik.reader.document;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.zalnevik.R;
import cn.zalnevik.bean.Book;
import cn.zalnevik.browser.adblock.PendingFlags;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.CatalogDao;
import cn.zalnevik.database.TaskDao;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.io.UrlSchemes;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.meta.info.MetaInfo;
import cn.zalnevik.reader.bean.Chapter;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读器的文档：task 表中类型 3（网页、目录，阅读器中的网页行）与类型 4（本地文本书）的任务。
 * 任务 id 是地址的 hashCode()，也是它在 BookDao 中的书、在 CatalogDao 中的章节的 id；
 * ReaderActivity 以 extra "id" 打开其中一个
 */
public class DocumentManager {
    public static final int TYPE_PAGE = 3;
    public static final int TYPE_TXT = 4;
    // 阅读器首页；按名字启动
    private static final String READER_ACTIVITY = "cn.zalnevik.reader.activity.ReaderActivity";

    private static DocumentManager instance;

    private DocumentManager() {
    }

    public static DocumentManager getInstance() {
        if (instance == null) {
            synchronized (DocumentManager.class) {
                if (instance == null) {
                    instance = new DocumentManager();
                }
            }
        }
        return instance;
    }

    /**
     * 添加并打开一个文档或目录。url 可带 catalog: 等阅读前缀与 #片段，去掉后作为任务地址，与 openTask 的 id 一致；
     * title 为名称（空时取地址的文件名），folder 为保存目录（空时为书目录），type 为 "TXT" 时是本地文本书，
     * 否则是网页；source 是已取到的网页源码，有则直接存为文档文件并记为已完成。已有的文档只打开
     */
    public void addTask(Activity activity, String url, String title, String folder, String type, String source) {
        String key = UrlUtils.toCacheKey(UrlUtils.normalize(url));
        // An address that reduces to an empty key is ignored.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        MetaInfo info = TaskDao.getInstance().findById(key.hashCode());
        // An existing task is reused unless source is given; in that case it is saved again so the
        // new source is written to its file.
        if (info == null || source != null) {
            info = "TXT".equalsIgnoreCase(type) ? saveTxt(key, title) : savePage(key, title, folder, source);
        }
        // info is null when the save is refused, for example a text path that is not a file or a
        // folder outside the sandbox; then nothing opens.
        if (info != null) {
            openTask(activity, info.getId());
        }
    }

    /**
     * 在阅读器中打开 id（地址的 hashCode()）对应的任务；没有这个任务时只提示
     */
    public void openTask(Activity activity, int id) {
        // The reader is started by class name with the id extra; an unknown id only shows a toast.
        if (!TaskDao.getInstance().exists(id)) {
            ToastUtils.show(activity, R.string.document_not_found);
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(activity, READER_ACTIVITY);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    /**
     * 网页添加文档：本地文本文件（路径或 file:// 地址）为文本书，http(s) 地址为网页
     */
    public void addDocument(String url) {
        if (UrlSchemes.isHttpUrl(url)) {
            // Web pages are keyed by their cache key, while local paths are passed on as given.
            savePage(UrlUtils.toCacheKey(url), null, null, null);
        } else if (!TextUtils.isEmpty(url)) {
            saveTxt(url, null);
        }
    }

    // 文本书留在原处：任务地址是 file:// 加路径，目录与文件名取自路径，与 TxtItemView 一致
    private MetaInfo saveTxt(String url, String title) {
        File file = new File(FileUtils2.getLocalPath(url));
        // Requires an existing regular file whose parent folder lies in the sandbox.
        if (!file.isFile() || !isInSandbox(file.getParent())) {
            return null;
        }
        return save("file://" + file.getPath(), file.getName(), title, file.getParent(), TYPE_TXT, null);
    }

    private MetaInfo savePage(String url, String title, String folder, String source) {
        String dir = TextUtils.isEmpty(folder) ? StoragePaths.bookDir : folder;
        if (!isInSandbox(dir)) {
            return null;
        }
        String name = UrlUtils.sanitizeFileName(TextUtils.isEmpty(title) ? UrlUtils.getFileName(url) : title);
        // Ensures an .html name: the title News becomes News.html, while News.html is left as it
        // is.
        if (!name.endsWith(".html")) {
            name += ".html";
        }
        return save(url, name, title, dir, TYPE_PAGE, source);
    }

    private MetaInfo save(String url, String name, String title, String dir, int type, String source) {
        MetaInfo info = new MetaInfo();
        // The id is the hash of the final address, the same id that openTask and the book and
        // catalog records use.
        info.setId(url.hashCode());
        info.setUrl(url);
        info.setName(name);
        info.setType(type);
        info.setDir(dir);
        // Only when source is given is the file written and the task marked done; otherwise done
        // stays unset.
        if (source != null) {
            FileUtils2.writeString(dir + File.separator + name, source, false);
            info.setDone(true);
        }
        TaskDao.getInstance().saveTask(info);
        // 已有的书保留阅读位置
        if (BookDao.getInstance().getById(info.getId()) == null) {
            Book book = new Book();
            book.setUrl(url);
            book.setName(TextUtils.isEmpty(title) ? name : title);
            book.setType(type);
            BookDao.getInstance().saveBook(book);
        }
        // Raised on every save, including re-saves of existing documents.
        PendingFlags.getInstance().requestDocumentChanged();
        return info;
    }

    /**
     * 文档列表（旧的在前）：id、url、name、type（PAGE/TXT）、dir、time、done、exists（文件是否在）
     */
    public String getDocumentsJson() {
        JSONArray array = new JSONArray();
        try {
            for (MetaInfo info : TaskDao.getInstance().listAll()) {
                // Tasks of other types are skipped.
                if (!isDocument(info)) {
                    continue;
                }
                JSONObject item = new JSONObject();
                item.put("id", info.id);
                item.put("url", info.url);
                item.put("name", info.name);
                item.put("type", info.type == TYPE_TXT ? "TXT" : "PAGE");
                item.put("dir", info.dir);
                item.put("time", info.time);
                item.put("done", info.done);
                // exists reflects the file on disk at this moment, so a record whose file is gone
                // is still listed.
                item.put("exists", new File(info.dir, info.name).exists());
                array.put(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * 删除文档：任务、书与章节；deleteFile 为 "true" 时连同文件。下载任务不在此删除
     */
    public void removeDocument(String url, String deleteFile) {
        // The id is the hash of the address exactly as given, so it must match the stored task
        // address.
        MetaInfo info = url == null ? null : TaskDao.getInstance().findById(url.hashCode());
        if (!isDocument(info)) {
            return;
        }
        TaskDao.getInstance().deleteById(info.id);
        BookDao.getInstance().deleteById(info.id);
        // The file is deleted only for the exact string true and a folder inside the sandbox.
        if ("true".equals(deleteFile) && isInSandbox(info.dir)) {
            new File(info.dir, info.name).delete();
        }
    }

    /**
     * 按目录与文件名找到文档并改名，文件随之改名；新名已被占用时不改。文本书的地址是文件地址，
     * 任务、书与章节移到新地址的 id 下
     */
    public void renameDocument(String folder, String name, String newName) {
        // The new name is sanitized before it is compared and used for the rename.
        String target = UrlUtils.sanitizeFileName(newName);
        for (MetaInfo info : TaskDao.getInstance().listAll()) {
            if (!isDocument(info) || !TextUtils.equals(folder, info.dir) || !TextUtils.equals(name, info.name)) {
                continue;
            }
            File file = new File(info.dir, info.name);
            File dest = new File(info.dir, target);
            // Stops without changes when the folder is outside the sandbox, the target name is
            // taken, or an existing file fails to rename. A missing file still lets the records be
            // renamed.
            if (!isInSandbox(info.dir) || dest.exists() || (file.exists() && !file.renameTo(dest))) {
                return;
            }
            int oldId = info.id;
            Book book = BookDao.getInstance().getById(oldId);
            info.setName(target);
            // Text books are keyed by their file address, so the chapters are read under the old
            // id before the old records are deleted, then stored under the new id.
            if (info.type == TYPE_TXT) {
                List<Chapter> chapters = CatalogDao.getInstance().getByBook(oldId);
                TaskDao.getInstance().deleteById(oldId);
                BookDao.getInstance().deleteById(oldId);
                info.setUrl("file://" + dest.getPath());
                info.setId(info.url.hashCode());
                CatalogDao.getInstance().replaceCatalog(info.id, chapters);
            }
            TaskDao.getInstance().saveTask(info);
            if (book != null) {
                book.setUrl(info.url);
                book.setName(target);
                BookDao.getInstance().saveBook(book);
            }
            // Only the first matching document is handled.
            return;
        }
    }

    private static boolean isDocument(MetaInfo info) {
        return info != null && (info.type == TYPE_PAGE || info.type == TYPE_TXT);
    }

    // 只用外部存储与应用文件目录（与 meta 接口的文件沙盒相同）
    private static boolean isInSandbox(String dir) {
        try {
            // Canonical paths resolve .. and links, and the trailing separator keeps a sibling
            // folder such as storage2 from matching storage.
            String path = new File(dir).getCanonicalPath() + File.separator;
            return path.startsWith(new File(StoragePaths.externalStorageDir).getCanonicalPath() + File.separator)
                    || path.startsWith(new File(StoragePaths.externalFilesDir).getCanonicalPath() + File.separator);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
