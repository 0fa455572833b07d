/*
 * Keeps block records in the block table of the shared app database. Each row's id is derived from
 * host, type and rule, so replace into refreshes the time of a repeated record instead of adding a
 * new row. Rows can be deleted by that key, by rule across all hosts, by host, or all at once.
 * Both list methods read rows newest first through readRecords, which closes the cursor.
 */
package cn.zalnevik.helper.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.bean.BlockRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 拦截记录（block 表）：网站、规则、类型、时间。id 为 (host + type + rule).hashCode()，
 * 同一网站同一规则再记一次只更新时间。host 为 null 的是用户自己添加的规则。
 */
public class BlockRecordDao {
    private SQLiteDatabase database;

    private BlockRecordDao() {
        database = App.getDatabase();
    }

    private static BlockRecordDao instance;

    public static BlockRecordDao getInstance() {
        if (instance == null) {
            synchronized (BlockRecordDao.class) {
                if (instance == null) {
                    instance = new BlockRecordDao();
                }
            }
        }
        return instance;
    }

    private static int idOf(String host, String rule, int type) {
        // The parts are joined with no separator, and a null host becomes the text "null". For
        // example, host null, type 2 and rule x give "null2x".hashCode().
        return (host + type + rule).hashCode();
    }

    /**
     * 记一条拦截：网页 host 上的请求被规则 rule 拦下（或用户添加的规则，host 为 null）
     */
    public void addRecord(String host, String rule, int type) {
        // A row with the same id is replaced and gets the current time, so a repeated block moves
        // to the top of the time-ordered lists.
        database.execSQL("replace into block(id,time,host,rule,type) values(?,?,?,?,?)",
                new Object[]{idOf(host, rule, type), System.currentTimeMillis(), host, rule, type});
    }

    public void deleteRecord(String host, String rule, int type) {
        database.execSQL("delete from block where id=?", new Object[]{idOf(host, rule, type)});
    }

    /**
     * 删除所有网站中这条规则的记录
     */
    public void deleteRule(String rule) {
        database.execSQL("delete from block where rule=?", new Object[]{rule});
    }

    /**
     * 删除一个网站的全部记录；null 为用户添加的规则
     */
    public void removeHost(String host) {
        // "is" also matches NULL, so this one statement clears both a real host and the user-added
        // rules (host null). "=" would never match NULL.
        database.execSQL("delete from block where host is ?", new Object[]{host});
    }

    public void clear() {
        database.execSQL("delete from block");
    }

    /**
     * 全部记录，新的在前
     */
    public List<BlockRecord> listAll() {
        return readRecords(database.rawQuery("select * from block order by time desc", null));
    }

    /**
     * 一个网站的记录，新的在前
     */
    public List<BlockRecord> listByHost(String host) {
        Cursor cursor;
        // A null host needs "is null", because host=? never matches NULL in SQL.
        if (host == null) {
            cursor = database.rawQuery("select * from block where host is null order by time desc", null);
        } else {
            cursor = database.rawQuery("select * from block where host=? order by time desc",
                    new String[]{host});
        }
        return readRecords(cursor);
    }

    private List<BlockRecord> readRecords(Cursor cursor) {
        List<BlockRecord> records = new ArrayList<>();
        // Every row becomes one BlockRecord in query order. The cursor is closed only after the
        // loop has run through all rows.
        while (cursor.moveToNext()) {
            String host = cursor.getString(cursor.getColumnIndex("host"));
            String rule = cursor.getString(cursor.getColumnIndex("rule"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            long time = cursor.getLong(cursor.getColumnIndex("time"));
            records.add(new BlockRecord(host, rule, type, time));
        }
        cursor.close();
        return records;
    }
}
