/*
 * Turns one web app into a single JSON text and back. Export collects the manifest, page rules and
 * scripts from their stores and inlines each resource's cached file as Base64. Import writes
 * rules, scripts and resources first and the manifest last, then refreshes the app list. On both
 * sides each resource file is found in the cache by the record's url.
 */
package cn.zalnevik.manager;

import android.util.Base64;

import cn.zalnevik.bean.WebApp;
import cn.zalnevik.browser.manager.AppRefresher;
import cn.zalnevik.database.DataPreloader;
import cn.zalnevik.database.ResourceDao;
import cn.zalnevik.helper.dao.ScriptRuleDao;
import cn.zalnevik.helper.dao.WebAppDao;
import cn.zalnevik.io.CachePaths;
import cn.zalnevik.io.FileUtils2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件文件（.wa）：一个 JSON 对象，manifest 为插件清单，html、js、res 为它的页面规则、脚本与资源，
 * 资源的文件内容以 Base64 放在各自的 data 中
 */
public class BackupManager {

    private static BackupManager instance;

    private BackupManager() {
    }

    public static BackupManager getInstance() {
        if (instance == null) {
            synchronized (BackupManager.class) {
                if (instance == null) {
                    instance = new BackupManager();
                }
            }
        }
        return instance;
    }

    /**
     * 插件文件的内容
     */
    public String exportWebApp(WebApp app) {
        JSONObject object = new JSONObject();
        try {
            object.put("manifest", WebAppDao.getInstance().toJson(app));
            object.put("html", new JSONArray(DataPreloader.getInstance().getHtmlArray(app.id)));
            object.put("js", new JSONArray(ScriptRuleDao.getInstance().getJsArray(app.id)));
            // Each resource record gets its file read from the cache path of its url; when that
            // file can't be read, the record has no data key.
            JSONArray resources = new JSONArray(ResourceDao.getInstance().exportJsonByAppId(app.id));
            for (int i = 0; i < resources.length(); i++) {
                JSONObject resource = resources.getJSONObject(i);
                byte[] data = FileUtils2.readFileBytes(CachePaths.getCachePath(resource.getString("url")));
                if (data != null) {
                    // NO_WRAP keeps the Base64 on one line and matches the flag used when decoding
                    // on import.
                    resource.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
                }
            }
            object.put("res", resources);
        } catch (JSONException e) {
            // A JSON error is only logged, so the caller gets the object as far as it was built.
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * 导入插件文件的内容：已有的同 id 插件、规则、脚本、资源被替换。
     * 不是插件文件（不是 JSON 或没有带 id 与 name 的 manifest）时什么也不写，返回 false
     */
    public boolean importData(String content) {
        try {
            JSONObject object = new JSONObject(content);
            JSONObject manifest = object.getJSONObject("manifest");
            // 先查清单必有的项，缺少时尚未写入任何内容
            manifest.getInt("id");
            manifest.getString("name");
            JSONArray html = object.optJSONArray("html");
            // optJSONArray gives null for a missing or non-array entry, and the null test in each
            // loop condition then skips that part.
            for (int i = 0; html != null && i < html.length(); i++) {
                DataPreloader.getInstance().putHtml(html.getJSONObject(i).toString());
            }
            JSONArray js = object.optJSONArray("js");
            for (int i = 0; js != null && i < js.length(); i++) {
                ScriptRuleDao.getInstance().putJs(js.getJSONObject(i).toString());
            }
            JSONArray resources = object.optJSONArray("res");
            for (int i = 0; resources != null && i < resources.length(); i++) {
                JSONObject resource = resources.getJSONObject(i);
                // The file is written only when the store accepted the record and the record
                // carries data, so a record without data leaves any file already cached at that
                // url as it is.
                if (ResourceDao.getInstance().importJson(resource.toString()) && resource.has("data")) {
                    FileUtils2.writeBytes(CachePaths.getCachePath(resource.getString("url")),
                            Base64.decode(resource.getString("data"), Base64.NO_WRAP));
                }
            }
            // 清单最后保存：插件的启用状态随之用于刚导入的资源
            WebAppDao.getInstance().putManifest(manifest.toString());
            AppRefresher.getInstance().refreshList();
            return true;
        } catch (JSONException | IllegalArgumentException e) {
            return false;
        }
    }
}
