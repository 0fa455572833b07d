/*
 * Persists download tasks in the task table as MetaInfo objects, one row per url because the key
 * is the url's hash. saveTask and saveAll write rows stamped with the current time, and touchById
 * refreshes that time. The list methods return rows oldest first through readTask. toJson turns
 * file and HLS tasks into a JSON array and adds, from the file system, whether the data exists and
 * how long it is.
 */
package cn.zalnevik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.HashUtils;
import cn.zalnevik.meta.info.MetaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskDao {

    private SQLiteDatabase db;
    private static TaskDao instance;

    /**
     * Column order here must match the argument array built in saveTask.
     */
    private final String insertSql = "replace into task(id,time,type,url,name,finish,thread,folder,ua) values(?,?,?,?,?,?,?,?,?)";

    private TaskDao() {
        db = App.getDatabase();
    }

    public static TaskDao getInstance() {
        if (instance == null) {
            synchronized (TaskDao.class) {
                if (instance == null) {
                    instance = new TaskDao();
                }
            }
        }
        return instance;
    }

    /**
     * Columns are stored in the MetaInfo fields of the same name, except finish in done and folder
     * in dir. saveTask reads them back the same way, so both must change together.
     */
    private MetaInfo readTask(Cursor cursor) {
        MetaInfo info = new MetaInfo();
        info.setId(cursor.getInt(cursor.getColumnIndex("id")));
        info.setTime(cursor.getLong(cursor.getColumnIndex("time")));
        info.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        info.setName(cursor.getString(cursor.getColumnIndex("name")));
        info.setType(cursor.getInt(cursor.getColumnIndex("type")));
        info.setDone(cursor.getInt(cursor.getColumnIndex("finish")) == 1);
        info.setDir(cursor.getString(cursor.getColumnIndex("folder")));
        info.setUa(cursor.getString(cursor.getColumnIndex("ua")));
        info.setThread(cursor.getInt(cursor.getColumnIndex("thread")));
        return info;
    }

    /**
     * Oldest first, since time is ascending; an unmatched type gives an empty list.
     */
    public List<MetaInfo> listByType(int type) {
        List<MetaInfo> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from task where type=? order by time", new String[]{String.valueOf(type)});
        while (cursor.moveToNext()) {
            MetaInfo info = readTask(cursor);
            list.add(info);
        }
        cursor.close();
        return list;
    }

    /**
     * Moves the task to the end of the time-ordered lists without changing anything else.
     */
    public void touchById(int id) {
        db.execSQL("update task set time=? where id=?", new Object[]{System.currentTimeMillis(), id});
    }

    /**
     * The id of info is ignored and the key comes from the url, so two MetaInfo with the same url
     * leave one row; url must be non-null for hashCode. time is always now, never info.getTime().
     */
    public void saveTask(MetaInfo info) {
        long time = System.currentTimeMillis();
        int type = info.getType();
        String url = info.getUrl();
        // task id is the hash of its url
        int id = url.hashCode();
        String name = info.getName();
        int done = info.isDone() ? 1 : 0;
        String ua = info.getUa() == null ? "" : info.getUa();
        int thread = info.getThread();
        String dir = info.getDir();
        db.execSQL(insertSql, new Object[]{id, time, type, url, name, done, thread, dir, ua});
    }


    public void deleteById(int id) {
        db.execSQL("delete from task where id=?", new Object[]{id});
    }

    /**
     * Same key as saveTask, so this removes the task saved with that url.
     */
    public void deleteByUrl(String url) {
        int id = url.hashCode();
        db.execSQL("delete from task where id=?", new Object[]{id});
    }

    public boolean exists(int id) {
        return findById(id) != null;
    }

    /**
     * Null when no row matches; if several rows came back, the last one read would win.
     */
    public MetaInfo findById(int id) {
        Cursor cursor = db.rawQuery("select * from task where id=?", new String[]{String.valueOf(id)});
        MetaInfo info = null;
        while (cursor.moveToNext()) {
            info = readTask(cursor);
        }
        cursor.close();
        return info;
    }

    /**
     * Each row is stamped when its saveTask runs, so rows of one batch may share a time, and equal
     * times leave their listAll order to the database. A failure on any item rolls back the whole
     * batch.
     */
    public void saveAll(List<MetaInfo> list) {
        db.beginTransaction();
        try {
            for (MetaInfo info : list) {
                saveTask(info);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public List<MetaInfo> listAll() {
        List<MetaInfo> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from task order by time", new String[]{});
        while (cursor.moveToNext()) {
            MetaInfo info = readTask(cursor);
            list.add(info);
        }
        cursor.close();
        return list;
    }


    /**
     * Only type 1 (FILE) and type 2 (HLS) tasks are exported, others are skipped. path is dir, a
     * slash, then name, e.g. dir "d" and name "a.mp4" give "d/a.mp4".
     */
    public String toJson() {
        JSONArray array = new JSONArray();
        try {
            List<MetaInfo> list = listAll();
            for (MetaInfo next : list) {
                String type;
                if (next.type == 1) {
                    type = "FILE";
                } else if (next.type == 2) {
                    type = "HLS";
                } else {
                    continue;
                }
                JSONObject item = new JSONObject();
                item.put("id", next.id);
                item.put("url", next.url);
                item.put("name", next.name);
                item.put("thread", next.thread);
                item.put("done", next.done);
                item.put("time", next.time);
                item.put("type", type);
                item.put("dir", next.dir);
                item.put("ua", next.ua);
                String file = next.dir + "/" + next.name;
                item.put("path", file);
                // For HLS the length is read from length.txt in the folder named by the url's hash
                // under StoragePaths.videoDir; empty text gives 0, and exists is always reported
                // true.
                if (next.type == 2) {
                    String m3uHash = HashUtils.hash(next.url);
                    String dir = StoragePaths.videoDir + File.separator + m3uHash;
                    String content = FileUtils2.readFileText(dir + File.separator + "length.txt");
                    item.put("exists", true);
                    item.put("length", TextUtils.isEmpty(content) ? 0 : Long.valueOf(content));
                } else {
                    // For a plain file both values come from the file system, and File.length
                    // gives 0 for a missing file.
                    File target = new File(file);
                    item.put("exists", target.exists());
                    item.put("length", target.length());
                }
                array.put(item);
            }
        } catch (JSONException ex) {
            // A JSON error ends the loop, but the items added before it are still returned.
            ex.printStackTrace();
        }
        return array.toString();
    }
}
