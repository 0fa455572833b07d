/*
 * Change journal for history, bookmarks and shortcuts, where each add, remove, rename or clear
 * becomes a JSON object queued in memory. flush reads the existing journal file, appends the queue
 * in order, writes the whole array back and empties the queue. The public mutators and flush share
 * the instance lock, so records keep their order. clearAll throws away both the queue and the file
 * before recording a single clear entry.
 */
package cn.zalnevik.data;

import cn.zalnevik.App;
import cn.zalnevik.bean.SuggestItem;
import cn.zalnevik.io.FileUtils2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * 历史、书签与主页快捷方式的改动记录（同步日志）：每次添加、删除、改名、清空记一条，先留在内存里，
 * flush 时追加到应用文件目录下的 sync/records.json（JSON 数组），供同步时按顺序重放。
 * addRecord/removeRecord 的最后一个参数为 true 时立即写入
 */
public class ShortcutSync {

    private static ShortcutSync instance;

    /**
     * Records not yet written; emptied at the end of every flush and by clearAll.
     */
    private final JSONArray pending = new JSONArray();

    private ShortcutSync() {
    }

    public static ShortcutSync getInstance() {
        if (instance == null) {
            synchronized (ShortcutSync.class) {
                if (instance == null) {
                    instance = new ShortcutSync();
                }
            }
        }
        return instance;
    }

    /**
     * 日志文件
     */
    public static File getJournalFile() {
        // Resolved under the app's files directory on every call.
        return new File(App.getAppContext().getFilesDir(), "sync/records.json");
    }

    public void addRecord(int type, String url, String title, String icon, long time, boolean flushNow) {
        append(entry("add", type, url, title, icon, time), flushNow);
    }

    public void removeRecord(int type, String url, String title, String icon, long time, boolean flushNow) {
        append(entry("remove", type, url, title, icon, time), flushNow);
    }

    /**
     * 书签（含其目录下的记录）按地址删除
     */
    public void removeByUrl(String url) {
        // Has no title or icon, and is queued without flushing.
        append(entry("remove", 5, url, null, null, System.currentTimeMillis()), false);
    }

    public void renameRecord(String newTitle, SuggestItem old) {
        JSONObject object = entry("rename", old.getType(), old.getUrl(), newTitle, old.getIcon(),
                System.currentTimeMillis());
        try {
            // Stores the previous title alongside the new one in the same record.
            object.put("oldTitle", old.getTitle());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        append(object, false);
    }

    /**
     * 清空历史与书签：之前的记录都不必再同步，日志只留下这一条
     */
    public synchronized void clearAll() {
        // Emptied in place because the field is final.
        while (pending.length() > 0) {
            pending.remove(0);
        }
        FileUtils2.deleteFile(getJournalFile().getAbsolutePath());
        // Flushed at once, so the file holds exactly this one record.
        append(entry("clear", 0, null, null, null, System.currentTimeMillis()), true);
    }

    /**
     * 内存中的记录追加到日志文件
     */
    public synchronized void flush() {
        // When nothing is queued, the file is left untouched.
        if (pending.length() == 0) {
            return;
        }
        File file = getJournalFile();
        JSONArray journal = new JSONArray();
        // With no file yet, a fresh array is used.
        String saved = file.exists() ? FileUtils2.readFileText(file.getAbsolutePath()) : null;
        if (saved != null) {
            try {
                journal = new JSONArray(saved);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < pending.length(); i++) {
            journal.put(pending.opt(i));
        }
        // The whole array is rewritten rather than added to the end of the file.
        FileUtils2.writeStringSafe(file.getAbsolutePath(), journal.toString());
        while (pending.length() > 0) {
            pending.remove(0);
        }
    }

    private synchronized void append(JSONObject object, boolean flushNow) {
        // Queued first; with flushNow it is written together with everything queued before it.
        pending.put(object);
        if (flushNow) {
            flush();
        }
    }

    /**
     * Every record uses the same six keys; a null url, title or icon leaves its key out, because
     * JSONObject.put removes the key for a null value.
     */
    private JSONObject entry(String action, int type, String url, String title, String icon, long time) {
        JSONObject object = new JSONObject();
        try {
            object.put("action", action);
            object.put("type", type);
            object.put("url", url);
            object.put("title", title);
            object.put("icon", icon);
            object.put("time", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
