/*
 * Reads and writes ad-blocking rules in the adb table of the App database, through a lazily
 * created singleton. Each row is keyed by the hash of its rule text. readRules turns a query
 * cursor into AdRule objects for the full-row queries. getEnabledRules returns only the rule
 * strings of rows whose enable column is 1.
 */
package cn.zalnevik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.browser.tab.AdRule;

import java.util.ArrayList;
import java.util.List;

public class AdRuleDao {
    private SQLiteDatabase database;

    private AdRuleDao(){
        database = App.getDatabase();
    }

    private static AdRuleDao instance;
    public static AdRuleDao getInstance(){
        if(instance == null){
            synchronized (AdRuleDao.class){
                if(instance == null){
                    instance = new AdRuleDao();
                }
            }
        }
        return instance;
    }

    /**
     * Consumes and closes the cursor, so callers must not touch it afterwards. An enable value of
     * 1 becomes true and anything else becomes false.
     */
    private List<AdRule> readRules(Cursor cursor) {
        List<AdRule> rules = new ArrayList<>();
        while (cursor.moveToNext()) {
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String host = cursor.getString(cursor.getColumnIndex("host"));
            String rule = cursor.getString(cursor.getColumnIndex("rule"));
            String origin = cursor.getString(cursor.getColumnIndex("origin"));
            long time = cursor.getLong(cursor.getColumnIndex("time"));
            boolean status = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
            rules.add(new AdRule(type, host, rule, origin, time, status));
        }
        cursor.close();
        return rules;
    }

    public void deleteWhere(String key, String value){
        // key is joined into the SQL text as a column name, so it must be a real column of adb.
        // Only value is bound as a parameter.
        String sql = "delete from adb where " + key + "=?";
        database.execSQL(sql, new Object[] {value});
    }

    public void insert(String type, String host, String rule, String origin){

        // The row id is rule.hashCode(), so inserting the same rule text again replaces the old
        // row, with a fresh time and enable set to 1. Two rule texts with equal hashes would also
        // replace each other.
        database.execSQL("replace into adb(id,time,type,host,rule,origin,enable) values(?" +
                        ",?,?,?,?,?,?)",
                new Object[] { rule.hashCode(), System.currentTimeMillis(), type, host, rule,
                        origin, 1 });
    }

    public void setEnabled(String rule, boolean enable){
        // Matches on the rule text, so every row holding that exact text changes. If no row
        // matches, nothing happens.
        database.execSQL("update adb set enable=? where rule=?", new Object[] { enable ? 1 : 0
                , rule });
    }

    public boolean exists(String rule){
        Cursor cursor;
        cursor = database.rawQuery("select * from adb where rule=?", new String[] { rule });
        // True when at least one row has this rule text.
        boolean exists = cursor.moveToNext();
        cursor.close();
        return exists;
    }

    public List<String> getEnabledRules(){
        List<String> contents = new ArrayList<>();
        Cursor cursor;
        cursor = database.rawQuery("select * from adb where enable=1", new String[] {});
        while (cursor.moveToNext()){
            contents.add(cursor.getString(cursor.getColumnIndex("rule")));
        }
        cursor.close();
        return contents;
    }

    public List<AdRule> queryWhere(String key, String value){
        // Newest first, ordered by the time column, which holds milliseconds since the epoch. key
        // is spliced in as a column name, as in deleteWhere.
        String sql = "select * from adb where " + key + "=? order by time desc";
        Cursor cursor = database.rawQuery(sql, new String[] { value });
        return readRules(cursor);
    }

    public void deleteByRule(String rule){
        database.execSQL("delete from adb where rule=?", new Object[] {rule});
    }

    public List<AdRule> getAll() {
        Cursor cursor;
        cursor = database.rawQuery(
                "select * from adb", new String[] {});
        return readRules(cursor);
    }
}
