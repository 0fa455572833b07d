/*
 * Keeps two tables. hostrule lists named rules that can be chosen, and host maps each domain to
 * the rule name chosen for it. Rows are keyed by the String hashCode of the name or the domain.
 * Adding the same name, or setting the same domain again, replaces the earlier row and its time.
 * name and domain must not be null, because their hashCode is taken.
 */
package cn.zalnevik.helper.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.bean.HostRule;

import java.util.ArrayList;
import java.util.List;

/**
 * 网站规则：hostrule 表是可选的规则（id 为 name.hashCode()），host 表记每个域名选用的规则
 * （id 为 host.hashCode()）
 */
public class HostDao {
    private SQLiteDatabase database;

    private HostDao() {
        database = App.getDatabase();
    }

    private static HostDao instance;

    public static HostDao getInstance() {
        if (instance == null) {
            synchronized (HostDao.class) {
                if (instance == null) {
                    instance = new HostDao();
                }
            }
        }
        return instance;
    }

    /**
     * 按添加顺序；activeOnly 时只列启用的规则
     */
    public List<HostRule> listRules(boolean activeOnly) {
        // Order is by time, and a re-added name gets a new time, so re-adding a rule moves it to
        // the end of the list.
        Cursor cursor = database.rawQuery(activeOnly
                ? "select name from hostrule where enable=1 order by time"
                : "select name from hostrule order by time", null);
        List<HostRule> rules = new ArrayList<>();
        while (cursor.moveToNext()) {
            rules.add(new HostRule(cursor.getString(0)));
        }
        cursor.close();
        return rules;
    }

    /**
     * 新规则（启用）；同名的只更新时间
     */
    public void addRule(String name) {
        // A replace also sets enable back to 1, so re-adding a disabled rule turns it on again.
        database.execSQL("replace into hostrule(id,time,name,enable) values(?,?,?,?)",
                new Object[]{name.hashCode(), System.currentTimeMillis(), name, 1});
    }

    /**
     * 域名选用的规则名，没有选时为 null
     */
    public String getRule(String domain) {
        Cursor cursor = database.rawQuery("select rule from host where id=?",
                new String[]{String.valueOf(domain.hashCode())});
        // No row for the domain's hash gives null rather than an error.
        String rule = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return rule;
    }

    public void setRule(String domain, String rule) {
        database.execSQL("replace into host(id,time,host,rule) values(?,?,?,?)",
                new Object[]{domain.hashCode(), System.currentTimeMillis(), domain, rule});
    }
}
