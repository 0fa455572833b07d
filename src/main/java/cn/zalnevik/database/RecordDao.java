/*
 * Stores browsing records of several numeric types in one record table, each row keyed by the hash
 * of its type written before its url. Adding the same type and url again therefore replaces the
 * row instead of duplicating it. One instance is built on first use, and building it deletes type
 * 2 rows more than a week old (7 * 24 * 3600 * 1000 = 604,800,000 ms). Reads pass their cursors to
 * readRecords, which turns each row into a SuggestItem. Plain statements do the writes, and the
 * bulk writes run in a transaction.
 */
package cn.zalnevik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.io.UrlSchemes;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.bean.SuggestItem;

import java.util.ArrayList;
import java.util.List;

public class RecordDao {

    private SQLiteDatabase db;
    private static RecordDao instance;

    private RecordDao() {
        db = App.getDatabase();
        // drop type 2 records older than one week
        db.execSQL("delete from record where type=2 and time<" + (System.currentTimeMillis() - 7 * 24 * 3600 * 1000));
    }

    public static RecordDao getInstance() {
        if (instance == null) {
            synchronized (RecordDao.class) {
                if (instance == null) {
                    instance = new RecordDao();
                }
            }
        }
        return instance;
    }

    /**
     * Walks every remaining row and closes the cursor itself, so the caller must not use it
     * afterward; no rows gives an empty list, never null.
     */
    private List<SuggestItem> readRecords(Cursor cursor) {
        List<SuggestItem> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            SuggestItem item = new SuggestItem();
            item.setId(cursor.getInt(cursor.getColumnIndex("id")));
            item.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            item.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
            item.setType(cursor.getInt(cursor.getColumnIndex("type")));
            item.setTime(cursor.getLong(cursor.getColumnIndex("time")));
            list.add(item);
        }
        cursor.close();
        return list;
    }

    /**
     * The single param binds the one placeholder in sql, so every query passed here must have
     * exactly one ?.
     */
    private List<SuggestItem> queryRecords(String sql, String param) {
        Cursor cursor = db.rawQuery(sql, new String[]{param});
        return readRecords(cursor);
    }


    public List<SuggestItem> listByType(int type) {
        // Newest first; the type is bound as text, e.g. 3 is passed as "3".
        return queryRecords("select * from record where type=? order by time desc", "" + type);
    }


    public void addRecord(int type, String url, String title, String icon) {
        addRecordAt(type, url, title, icon, System.currentTimeMillis());
    }

    /**
     * Nothing is written when url or title is empty; a null icon is stored as "", which is also
     * what listByIcon searches for when given null.
     */
    public void addRecordAt(int type, String url, String title, String icon, long time) {
        if (TextUtils.isEmpty(url)) return;
        if (TextUtils.isEmpty(title)) return;
        if (icon == null) icon = "";
        // record id is the hash of type followed by url
        int id = (type + url).hashCode();
        // Replace means a second call with the same type and url overwrites time, title and icon;
        // e.g. type 3 and url "a" give the key "3a".hashCode(), since int + String concatenates.
        db.execSQL("replace into record(id,time,type,url,title,icon) values(?,?,?,?,?,?)", new Object[]{id, time, type, url, title, icon});
    }

    /**
     * Only type 3 rows are removed, so a type 5 row with the same icon stays, although listByIcon
     * returns both types.
     */
    public void deleteByIcon(String icon) {
        db.execSQL("delete from record where type=3 and icon=?", new String[]{icon});
    }

    /**
     * As in deleteByIcon, only type 3 rows are renamed.
     */
    public void replaceIcon(String oldIcon, String newIcon) {
        String sql = "update record set icon=? where type=3 and icon=?";
        db.execSQL(sql, new Object[]{newIcon, oldIcon});
    }

    /**
     * Gives each url a new time in list order: with begin = 1000 and three urls they get 1000,
     * 1001 and 1002, so time-descending listings show the last url first. The key is rebuilt as
     * addRecordAt builds it, with type 5 for meta urls and type 3 otherwise; a url with no such
     * row changes nothing.
     */
    public void updateTimes(List<String> list) {
        db.beginTransaction();
        try {
            long begin = System.currentTimeMillis();
            for (int i = 0; i < list.size(); i++) {
                String item = list.get(i);
                int id = ((UrlSchemes.isMetaUrl(item) ? 5 : 3) + item).hashCode();
                db.execSQL("update record set time=? where id=?", new Object[]{begin + i, id});
            }
            // Any exception skips this line, so endTransaction rolls back every update of the
            // batch.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public boolean hasRecord(int type, String url) {
        Cursor cursor = db.rawQuery("select * from record where id=?", new String[]{"" + (type + url).hashCode()});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * The returned item has no id set; url and type come from the arguments and the rest from the
     * row. Null when no row matches.
     */
    public SuggestItem getRecord(int type, String url) {
        Cursor cursor = db.rawQuery("select * from record where id=?", new String[]{"" + (type + url).hashCode()});
        SuggestItem item = null;
        if (cursor.moveToFirst()) {
            item = new SuggestItem();
            item.setUrl(url);
            item.setType(type);
            item.setTime(cursor.getLong(cursor.getColumnIndex("time")));
            item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            item.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
        }
        cursor.close();
        return item;
    }

    public List<SuggestItem> listAll() {
        Cursor cursor = db.rawQuery("select * from record order by time desc", new String[]{});
        return readRecords(cursor);
    }

    public List<SuggestItem> listByIcon(String res) {
        if (res == null) res = "";
        // A meta:bookmark url is reduced to the stored icon value: the prefix and every slash are
        // removed, then UrlUtils.decodeUrl runs, e.g. "meta:bookmark/abc" becomes "abc" before
        // decoding.
        if (res.startsWith("meta:bookmark")) {
            res = res.replace("meta:bookmark", "").replace("/", "");
            res = UrlUtils.decodeUrl(res);
        }
        return queryRecords("select * from record where (type=3 or type=5) and icon=? order by time desc", res);
    }

    public void deleteByType(int type) {
        db.execSQL("delete from record where type=?", new Object[]{type});
    }

    /**
     * Keys are recomputed from each item's type and url, so the item's own id is ignored; unlike
     * addRecordAt, empty urls or titles and null icons are written as they are. One failure rolls
     * back the whole list.
     */
    public void saveAll(List<SuggestItem> items) {
        db.beginTransaction();
        try {
            for (SuggestItem next : items) {
                String url = next.getUrl();
                int type = next.getType();
                int id = (type + url).hashCode();
                String title = next.getTitle();
                long time = next.getTime();
                String icon = next.getIcon();
                db.execSQL("replace into record(id,time,type,url,title,icon) values(?,?,?,?,?,?)", new Object[]{id, time, type, url, title, icon});
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns at most 20 type 1 records whose title contains keyword, newest first, leaving out
     * titles equal to keyword; reading stops once 20 are kept. A % or _ in keyword acts as a LIKE
     * wildcard.
     */
    public List<SuggestItem> search(String keyword) {
        List<SuggestItem> items = new ArrayList<>();
        String sql = "select * from record where type=? and title like ? order by time desc";
        String param = "%" + keyword + "%";
        Cursor cursor = db.rawQuery(sql, new String[]{"1", param});
        while (cursor.moveToNext() && items.size() < 20) {
            String title = cursor.getString(cursor.getColumnIndex("title"));
            if (!keyword.equals(title)) {
                SuggestItem item = new SuggestItem();
                item.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                item.setTitle(title);
                item.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
                item.setType(cursor.getInt(cursor.getColumnIndex("type")));
                item.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                items.add(item);
            }
        }
        cursor.close();
        return items;
    }

    /**
     * Uses the same key as addRecordAt, so it removes exactly the row addRecord(type, url, ...)
     * wrote.
     */
    public void deleteRecord(int type, String url) {
        db.execSQL("delete from record where id=?", new Object[]{(type + url).hashCode()});
    }
}
