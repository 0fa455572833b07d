/*
 * Keeps the registry of web app resources in the res table, plus an in-memory map from url to
 * resource that openResource consults. The map is rebuilt from enabled rows on a background thread
 * when the instance is created and after deletions. saveResource and setEnabledByAppId update the
 * table and the map directly. openResource prefers a registered, enabled cached file, then falls
 * back to asset and meta urls, and readText turns the chosen stream into text. Resources also
 * travel as JSON: importJson takes one object at a time and exportJsonByAppId gives one array per
 * app.
 */
package cn.zalnevik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.io.CachePaths;
import cn.zalnevik.io.FileUtils;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.StreamUtils;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.jsbridge.CachedStream;
import cn.zalnevik.webapp.model.WebAppResource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceDao {

    private SQLiteDatabase db;

    /**
     * Keyed by url alone, so two apps registering the same url share one entry and the later put
     * wins. Guarded by this instance's lock in the synchronized methods and in reloadCache's
     * thread.
     */
    private HashMap<String, WebAppResource> resourceCache = new HashMap<>();

    /**
     * reloadCache only starts a thread, so right after construction the map may still be empty and
     * openResource may not find registered urls until it finishes.
     */
    private ResourceDao() {
        db = App.getDatabase();
        reloadCache();
    }

    private static volatile ResourceDao instance;

    public static ResourceDao getInstance() {
        if (instance == null) {
            synchronized (ResourceDao.class) {
                if (instance == null) {
                    instance = new ResourceDao();
                }
            }
        }
        return instance;
    }

    private WebAppResource readResource(Cursor cursor){
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        int appId = cursor.getInt(cursor.getColumnIndex("appid"));
        String url = cursor.getString(cursor.getColumnIndex("url"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String mime = cursor.getString(cursor.getColumnIndex("mime"));
        String encoding = cursor.getString(cursor.getColumnIndex("encoding"));
        boolean enabled = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
        return new WebAppResource(id, appId, url, name, mime, encoding, enabled);
    }

    private void cacheResource(WebAppResource res){
        resourceCache.put(res.url, res);
    }

    /**
     * Returns null if a put fails, and exportJsonByAppId then skips that resource; the keys are
     * the names importJson reads back.
     */
    private JSONObject toJson(WebAppResource resource){
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("id", resource.id);
            object.put("appid", resource.appId);
            object.put("enable", resource.enabled);
            object.put("url", resource.url);
            object.put("name", resource.name);
            object.put("mime", resource.mime);
            object.put("encoding", resource.encoding);
        } catch (JSONException e) {
            e.printStackTrace();
            object = null;
        }
        return object;
    }

    /**
     * Null when openResource finds no stream for url.
     */
    public String readText(String url){
        CachedStream cs = openResource(url);
        if(cs == null)return null;
        return StreamUtils.readTextWithNewlines(cs.stream);
    }

    /**
     * The map is rebuilt on a background thread, so until it finishes openResource may still find
     * the deleted url.
     */
    public void deleteById(int fileId){
        db.execSQL("delete from res where id=?", new Object[]{fileId});
        reloadCache();
    }


    /**
     * The map is updated first, even for a disabled resource, which openResource then skips.
     * Deleting by appid and url before the replace keeps one row per app and url even when res.id
     * differs from the stored id. The replace then also overwrites any row with this id, and time
     * is always the save time.
     */
    public synchronized void saveResource(WebAppResource res){
        cacheResource(res);
        db.execSQL("delete from res where appid=? and url=?", new Object[]{res.appId, res.url});
        String code = "replace into res(id,time,appid,enable,url,name,mime,encoding) values(?,?,?,?,?,?,?,?);";
        Object[] args = new Object[]{res.id, System.currentTimeMillis(), res.appId, res.enabled ? 1 : 0,
                res.url, res.name, res.mime, res.encoding};
        db.execSQL(code, args);
    }


    /**
     * Tries three sources in order: the file at CachePaths.getCachePath(url) for a registered,
     * enabled url; then the asset stream for asset urls; else the meta resource for meta urls. A
     * registered url whose file cannot be opened still falls through to the asset or meta check.
     * Null when all fail.
     */
    public synchronized CachedStream openResource(String url){
        WebAppResource res = resourceCache.get(url);
        if(res != null && res.enabled){
            InputStream inputStream = FileUtils2.openFileStream(CachePaths.getCachePath(url));
            if(inputStream != null)return new CachedStream(inputStream, mimeOf(res.mime, url), res.encoding);
        }
        if(UrlUtils.isAssetUrl(url)){
            InputStream inputStream = FileUtils2.openAssetStream(url);
            // Asset and meta streams carry no encoding; their type comes from the extension.
            if(inputStream != null)return new CachedStream(inputStream, mimeOf(null, url), null);
        }else if(UrlUtils.isMetaUrl(url)){
            InputStream inputStream = FileUtils2.openMetaResource(url);
            if(inputStream != null)return new CachedStream(inputStream, mimeOf(null, url), null);
        }
        return null;
    }

    public void reloadCache(){
        new Thread(){
            @Override
            public void run() {
                // Under the DAO's lock, so a resource saved meanwhile is either read back here or
                // put into the cache after this reload.
                synchronized (ResourceDao.this) {
                resourceCache.clear();
                // Only enabled rows are loaded, so disabled resources are absent from the map
                // after a reload.
                Cursor cursor = db.rawQuery("select * from res where enable=1", new String[]{});
                while (cursor.moveToNext()){
                    WebAppResource resource = readResource(cursor);
                    cacheResource(resource);
                }
                cursor.close();
                }
            }
        }.start();
    }

    /**
     * 资源登记的 MIME 类型；没有登记时按网址的扩展名
     */
    private static String mimeOf(String mime, String url){
        return TextUtils.isEmpty(mime) ? FileUtils.getMimeType(url) : mime;
    }

    /**
     * 插件启用或停用时，它的资源随之可用或不可用
     */
    public synchronized void setEnabledByAppId(int appid, boolean enabled){
        // Afterward listByAppId reads back every row of the app, disabled ones too, and overwrites
        // their map entries, so openResource sees the new enabled flag at once.
        db.execSQL("update res set enable=? where appid=?", new Object[]{enabled ? 1 : 0, appid});
        for (WebAppResource resource : listByAppId(appid)) {
            cacheResource(resource);
        }
    }


    /**
     * As with deleteById, the map catches up only when the background reload runs.
     */
    public void deleteByAppId(int appid){
        db.execSQL("delete from res where appid=?", new Object[]{appid});
        reloadCache();
    }

    /**
     * Reads the table, not the map, and includes disabled rows.
     */
    public List<WebAppResource> listByAppId(int appid){
        List<WebAppResource> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from res where appid=?", new String[]{String.valueOf(appid)});
        while (cursor.moveToNext()){
            WebAppResource resource = readResource(cursor);
            list.add(resource);
        }
        cursor.close();
        return list;
    }

    /**
     * id and appid are required: a missing or non-integer value throws JSONException and the
     * method returns false without saving. Absent url, name, mime or encoding become "", and
     * absent enable means enabled. An empty mime later falls back to the url's extension in
     * mimeOf.
     */
    public boolean importJson(String json){
        boolean ok = false;
        try {
            JSONObject object = new JSONObject(json);
            int id = object.getInt("id");
            int appid = object.getInt("appid");
            boolean enable = true;
            if(object.has("enable"))enable = object.getBoolean("enable");
            String url = object.has("url") ? object.getString("url") : "";
            String name = object.has("name") ? object.getString("name") : "";
            String mime = object.has("mime") ? object.getString("mime") : "";
            String enc = object.has("encoding") ? object.getString("encoding") : "";
            WebAppResource resource = new WebAppResource(id, appid, url, name, mime, enc, enable);
            saveResource(resource);
            ok = true;
        } catch (JSONException ignored) {
        }
        return ok;
    }

    /**
     * An app with no resources gives "[]".
     */
    public String exportJsonByAppId(int appId){
        List<WebAppResource> list = listByAppId(appId);
        JSONArray array = new JSONArray();
        for (WebAppResource resource : list) {
            JSONObject object = toJson(resource);
            if(object != null)array.put(object);
        }
        return array.toString();
    }

}
