/*
 * Reads and writes the webapp table of plugins and user scripts and keeps the related stores in
 * step. save writes the row, copies the enabled flag to the plugin's resources through
 * ResourceDao, and reloads page rules with DataPreloader.preload. delete removes the row, its
 * scripts and its resources, and drops the plugin from the preloader. toJson and putManifest
 * convert between a WebApp and its manifest JSON. The manifest keys match and enable differ from
 * the column names matchurl and enable's boolean form.
 */
package cn.zalnevik.helper.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.bean.WebApp;
import cn.zalnevik.database.DataPreloader;
import cn.zalnevik.database.ResourceDao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * webapp 表：网页插件与用户脚本；JSON 形式即插件清单（manifest），供页面接口与插件文件使用。
 * 插件停用时它的页面、脚本与资源都不再提供给网页。
 */
public class WebAppDao {

    private SQLiteDatabase db;

    private static WebAppDao instance;

    private WebAppDao() {
        db = App.getDatabase();
    }

    public static WebAppDao getInstance() {
        if (instance == null) {
            synchronized (WebAppDao.class) {
                if (instance == null) {
                    instance = new WebAppDao();
                }
            }
        }
        return instance;
    }

    /**
     * The matchurl column fills app.match, and enabled is true only when the stored value is
     * exactly 1.
     */
    private WebApp read(Cursor cursor) {
        WebApp app = new WebApp();
        app.id = cursor.getInt(cursor.getColumnIndex("id"));
        app.name = cursor.getString(cursor.getColumnIndex("name"));
        app.url = cursor.getString(cursor.getColumnIndex("url"));
        app.match = cursor.getString(cursor.getColumnIndex("matchurl"));
        app.include = cursor.getString(cursor.getColumnIndex("include"));
        app.exclude = cursor.getString(cursor.getColumnIndex("exclude"));
        app.path = cursor.getString(cursor.getColumnIndex("path"));
        app.author = cursor.getString(cursor.getColumnIndex("author"));
        app.intro = cursor.getString(cursor.getColumnIndex("intro"));
        app.remark = cursor.getString(cursor.getColumnIndex("remark"));
        app.note = cursor.getString(cursor.getColumnIndex("note"));
        app.icon = cursor.getString(cursor.getColumnIndex("icon"));
        app.priority = cursor.getInt(cursor.getColumnIndex("priority"));
        app.type = cursor.getInt(cursor.getColumnIndex("type"));
        app.status = cursor.getInt(cursor.getColumnIndex("status"));
        app.version = cursor.getInt(cursor.getColumnIndex("version"));
        app.enabled = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
        return app;
    }

    /**
     * All matching rows are read before the cursor is closed. The id is passed as text, so get(5)
     * binds "5".
     */
    private List<WebApp> query(String sql, String... args) {
        List<WebApp> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            list.add(read(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * @return 没有该插件时为 null
     */
    public WebApp get(int id) {
        List<WebApp> list = query("select * from webapp where id=?", String.valueOf(id));
        // Only the first row is used, and no row gives null.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 按优先级从高到低
     */
    public List<WebApp> listAll() {
        // Plugins with the same priority come in ascending time order. save sets the time, so this
        // order follows the last save rather than creation.
        return query("select * from webapp order by priority desc, time");
    }

    /**
     * 新增或更新；启用状态随之用于它的资源，页面规则重新载入
     */
    public void save(WebApp app) {
        // replace into with the given id updates an existing plugin or adds a new one, and time is
        // always reset to now.
        db.execSQL("replace into webapp(id,time,name,url,matchurl,include,exclude,path,author,intro,remark,note,icon,"
                        + "priority,type,status,version,enable) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{app.id, System.currentTimeMillis(), app.name, app.url, app.match, app.include,
                        app.exclude, app.path, app.author, app.intro, app.remark, app.note, app.icon,
                        app.priority, app.type, app.status, app.version, app.enabled ? 1 : 0});
        // The resource flag and the rule reload run on every save, even when only the text fields
        // changed.
        ResourceDao.getInstance().setEnabledByAppId(app.id, app.enabled);
        DataPreloader.preload();
    }

    public void setAllEnabled(boolean enabled) {
        // Each plugin goes through save separately, so preload runs once per plugin. For example,
        // 10 plugins give 10 reloads.
        for (WebApp app : listAll()) {
            app.enabled = enabled;
            save(app);
        }
    }

    /**
     * 删除插件及其页面规则、脚本与资源
     */
    public void delete(int id) {
        db.execSQL("delete from webapp where id=?", new Object[]{id});
        ScriptRuleDao.getInstance().deleteByScript(id);
        ResourceDao.getInstance().deleteByAppId(id);
        // The preloader is updated by removing this one plugin rather than by a full preload.
        DataPreloader.getInstance().removeByApp(id);
    }

    public JSONObject toJson(WebApp app) {
        JSONObject object = new JSONObject();
        try {
            object.put("id", app.id);
            object.put("name", app.name);
            object.put("url", app.url);
            object.put("match", app.match);
            object.put("include", app.include);
            object.put("exclude", app.exclude);
            object.put("path", app.path);
            object.put("author", app.author);
            object.put("intro", app.intro);
            object.put("remark", app.remark);
            object.put("note", app.note);
            object.put("icon", app.icon);
            object.put("priority", app.priority);
            object.put("type", app.type);
            object.put("status", app.status);
            object.put("version", app.version);
            // enable is written as a JSON boolean, which putManifest reads back with optBoolean.
            object.put("enable", app.enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * @return 插件清单的 JSON；没有该插件时为 null
     */
    public String getManifest(int id) {
        WebApp app = get(id);
        return app == null ? null : toJson(app).toString();
    }

    public String getManifestArray() {
        JSONArray array = new JSONArray();
        for (WebApp app : listAll()) {
            // The array follows the listAll order: priority first, then time.
            array.put(toJson(app));
        }
        return array.toString();
    }

    /**
     * 由清单新增或更新插件。id 与 name 必有，否则不保存并返回 false；enable 缺省为 true，其余缺省为空
     */
    public boolean putManifest(String json) {
        try {
            JSONObject object = new JSONObject(json);
            WebApp app = new WebApp();
            // getInt and getString throw when id or name is missing, which leads to the false
            // return without saving.
            app.id = object.getInt("id");
            app.name = object.getString("name");
            // optString and optInt give "" and 0 for missing keys, so absent fields are stored as
            // empty text or zero, not null.
            app.url = object.optString("url");
            app.match = object.optString("match");
            app.include = object.optString("include");
            app.exclude = object.optString("exclude");
            app.path = object.optString("path");
            app.author = object.optString("author");
            app.intro = object.optString("intro");
            app.remark = object.optString("remark");
            app.note = object.optString("note");
            app.icon = object.optString("icon");
            app.priority = object.optInt("priority");
            app.type = object.optInt("type");
            app.status = object.optInt("status");
            app.version = object.optInt("version");
            // A manifest with no enable key produces an enabled plugin.
            app.enabled = object.optBoolean("enable", true);
            save(app);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
