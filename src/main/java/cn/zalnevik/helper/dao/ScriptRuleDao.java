/*
 * Stores plugin scripts in the js table, each row tied to a webapp id through appid, and picks the
 * ones that apply to a URL. URL lookups join js to webapp so that only enabled plugins take part.
 * They order rows by plugin priority, then by script time, and then keep each row whose host and
 * pattern pass DataPreloader.matches. Scripts are also exchanged as JSON: getJsArray reads them
 * and putJs writes them.
 */
package cn.zalnevik.helper.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.bean.ScriptItem;
import cn.zalnevik.database.DataPreloader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * js 表：插件的脚本，每条带适用的域名与网址规则，代码在地址为 url 的资源中
 */
public class ScriptRuleDao {

    private SQLiteDatabase db;

    private static ScriptRuleDao instance;

    private ScriptRuleDao() {
        db = App.getDatabase();
    }

    public static ScriptRuleDao getInstance() {
        if (instance == null) {
            synchronized (ScriptRuleDao.class) {
                if (instance == null) {
                    instance = new ScriptRuleDao();
                }
            }
        }
        return instance;
    }

    private List<ScriptItem> query(String sql, String... args) {
        List<ScriptItem> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            // The item starts from the row's appid, and readRow fills in the remaining columns.
            ScriptItem item = new ScriptItem(cursor.getInt(cursor.getColumnIndex("appid")));
            item.readRow(cursor);
            list.add(item);
        }
        cursor.close();
        return list;
    }

    public void save(ScriptItem item) {
        // The id comes from the item, so saving an existing id replaces that row and gives it the
        // current time.
        db.execSQL("replace into js(id,time,appid,name,pattern,host,url,note,runat) values(?,?,?,?,?,?,?,?,?)",
                new Object[]{item.id, System.currentTimeMillis(), item.appId, item.name, item.pattern, item.host,
                        item.url, item.note, item.runAt});
    }

    public List<ScriptItem> listByApp(int appId) {
        return query("select * from js where appid=? order by time", String.valueOf(appId));
    }

    public void delete(int id) {
        db.execSQL("delete from js where id=?", new Object[]{id});
    }

    /**
     * 删除插件（用户脚本）appId 的全部脚本
     */
    public void deleteByScript(int appId) {
        db.execSQL("delete from js where appid=?", new Object[]{appId});
    }

    /**
     * 适用于网址 url 的脚本，只取启用的插件，优先级高的在前
     */
    public List<ScriptItem> getScripts(String url) {
        // An empty condition adds no filter beyond the enabled check.
        return getScripts(url, "");
    }

    /**
     * 页面载完时自动执行的脚本：用户脚本的“自动执行”存于 webapp.status（1 为自动执行），
     * 与插件列表的启用开关 webapp.enable 是两个字段
     */
    public List<ScriptItem> getAutoRunScripts(String url) {
        // The trailing space is needed because the condition is joined straight before "order by".
        return getScripts(url, "and webapp.status=1 ");
    }

    private List<ScriptItem> getScripts(String url, String condition) {
        List<ScriptItem> list = new ArrayList<>();
        // With the auto-run condition the SQL reads "where webapp.enable=1 and webapp.status=1
        // order by ...". URL matching is done in Java afterwards, so the query returns every
        // script of the enabled plugins.
        for (ScriptItem item : query("select js.* from js join webapp on js.appid=webapp.id where webapp.enable=1 "
                + condition + "order by webapp.priority desc, js.time")) {
            if (DataPreloader.matches(item.host, item.pattern, url)) {
                list.add(item);
            }
        }
        return list;
    }

    public String getJsArray(int appId) {
        JSONArray array = new JSONArray();
        try {
            // A JSONException from one item stops the loop, but the items already added are still
            // returned as the array.
            for (ScriptItem item : listByApp(appId)) {
                array.put(item.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * 由 JSON 新增或更新一个脚本。id、appid 与 url 必有，否则不保存并返回 false
     */
    public boolean putJs(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // A missing or non-integer appid throws JSONException here and is reported as false
            // before anything is saved.
            ScriptItem item = new ScriptItem(object.getInt("appid"));
            item.readJson(object);
            save(item);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
