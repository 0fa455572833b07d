/*
 * Holds the page rules of enabled plugins in memory and answers which local resource should
 * replace a URL. preload runs the html and webapp join and swaps in a new volatile list; save,
 * removeHtml and removeByApp each call it after writing, so the list follows the table.
 * getPreloaded tests the list in order with matches, returns the first resource that ResourceDao
 * opens, and otherwise falls back to bundled meta pages.
 */
package cn.zalnevik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.bean.RuleItem;
import cn.zalnevik.constant.AppUrls;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.jsbridge.CachedStream;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * html 表：插件的页面规则。与规则相符的网页不从网络载入，而显示规则地址所指的本地资源。
 * 启用插件的规则在启动时（SplashActivity）载入内存，规则或插件改变时重新载入。
 */
public class DataPreloader {

    private SQLiteDatabase db;
    /** 启用插件的规则，优先级高的在前；null 为尚未载入 */
    private volatile List<RuleItem> rules;

    private static DataPreloader instance;

    private DataPreloader() {
        db = App.getDatabase();
    }

    public static DataPreloader getInstance() {
        if (instance == null) {
            synchronized (DataPreloader.class) {
                if (instance == null) {
                    instance = new DataPreloader();
                }
            }
        }
        return instance;
    }

    /**
     * 载入（或重新载入）启用插件的页面规则
     */
    public static void preload() {
        DataPreloader preloader = getInstance();
        // A new list is built and then assigned in one step, so a loop already iterating the old
        // list is not disturbed; within one plugin, older rules come first.
        preloader.rules = preloader.query("select html.* from html join webapp on html.appid=webapp.id "
                + "where webapp.enable=1 order by webapp.priority desc, html.time");
    }

    private List<RuleItem> query(String sql, String... args) {
        List<RuleItem> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            RuleItem item = new RuleItem(cursor.getInt(cursor.getColumnIndex("appid")));
            item.readRow(cursor);
            list.add(item);
        }
        cursor.close();
        return list;
    }

    /**
     * 规则是否适用于网址：host 为空、与网址的主机相同、是其上级域名或（如 .*）作为正则与之相符，
     * 且整个网址与正则 pattern 相符（空 pattern 相当于 .*）；写错的正则不相符
     */
    public static boolean matches(String host, String pattern, String url) {
        if (url == null) {
            return false;
        }
        try {
            if (!TextUtils.isEmpty(host)) {
                String urlHost = UrlUtils.getHost(url);
                // For host example.com, a.example.com passes by the suffix test; a.example.comx
                // fails because the suffix must start with a dot.
                if (!urlHost.equals(host) && !urlHost.endsWith("." + host) && !urlHost.matches(host)) {
                    return false;
                }
            }
            return TextUtils.isEmpty(pattern) || Pattern.compile(pattern).matcher(url).matches();
        } catch (PatternSyntaxException e) {
            return false;
        }
    }

    /**
     * 网址 url 的本地页面：第一条相符且资源存在的规则所指的资源（带 MIME 类型与编码）；没有时为 null
     */
    public CachedStream getPreloaded(String url) {
        // Loads on first use when startup did not call preload.
        if (rules == null) {
            preload();
        }
        for (RuleItem rule : rules) {
            // A matching rule whose resource cannot be opened is skipped, so a later rule can
            // still serve the URL.
            if (matches(rule.host, rule.pattern, url)) {
                CachedStream stream = ResourceDao.getInstance().openResource(rule.url);
                if (stream != null) {
                    return stream;
                }
            }
        }
        // 菜单打开的内部页面（meta:history、meta:bookmark/文件夹 …）与起始页“添加”的 meta:add：assets/meta/ 下同名的 html
        String page = url == null ? "" : url.split("[/?#]")[0];
        if (AppUrls.historyTypes.contains(page) || AppUrls.downloadableTypes.contains(page) || "meta:document".equals(page)
                || "meta:add".equals(page)) {
            return ResourceDao.getInstance().openResource("file:///meta_asset/meta/" + page.substring(5) + ".html");
        }
        return null;
    }

    public List<RuleItem> listByApp(int appId) {
        return query("select * from html where appid=? order by time", String.valueOf(appId));
    }

    public void save(RuleItem item) {
        // The time is reset to now on every save, so an edited rule moves behind the older rules
        // of its plugin in preload order.
        db.execSQL("replace into html(id,time,appid,name,pattern,host,url,note) values(?,?,?,?,?,?,?,?)",
                new Object[]{item.id, System.currentTimeMillis(), item.appId, item.name, item.pattern, item.host,
                        item.url, item.note});
        preload();
    }

    public void removeHtml(int id) {
        db.execSQL("delete from html where id=?", new Object[]{id});
        preload();
    }

    public void removeByApp(int appId) {
        db.execSQL("delete from html where appid=?", new Object[]{appId});
        preload();
    }

    public String getHtmlArray(int appId) {
        JSONArray array = new JSONArray();
        // A JSON error stops the loop, so the array holds only the rules converted before it.
        try {
            for (RuleItem item : listByApp(appId)) {
                array.put(item.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * 由 JSON 新增或更新一条规则。id、appid 与 url 必有，否则不保存并返回 false
     */
    public boolean putHtml(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // A missing or non-numeric appid throws JSONException, so nothing is saved and false
            // is returned.
            RuleItem item = new RuleItem(object.getInt("appid"));
            item.readJson(object);
            save(item);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
