/*
 * Lazily created singleton that reads the app name from resources and packs it with the package
 * name, version and app type into a JSON string.
 */
package cn.zalnevik.manager;

import android.content.Context;

import cn.zalnevik.App;
import cn.zalnevik.browser.R;
import cn.zalnevik.io.AppFlags;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本应用的名称与版本：地址栏没有网页时的标题，网页经 meta.getApplicationInfo 读取的信息
 */
public class AppInfo {

    private static AppInfo instance;

    private AppInfo() {
    }

    public static AppInfo getInstance() {
        // Double-checked creation: the outer check skips the lock after the first call, and the
        // inner one stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (AppInfo.class) {
                if (instance == null) {
                    instance = new AppInfo();
                }
            }
        }
        return instance;
    }

    /**
     * 还没有网页时地址栏显示的标题：应用名
     */
    public String getDefaultTitle() {
        return App.getAppContext().getString(R.string.app_name);
    }

    /**
     * {"name","packageName","versionName","versionCode","type"}
     */
    public String getInfoJson() {
        Context context = App.getAppContext();
        JSONObject json = new JSONObject();
        try {
            json.put("name", getDefaultTitle());
            json.put("packageName", context.getPackageName());
            json.put("versionName", AppFlags.getVersionName());
            json.put("versionCode", AppFlags.getVersionCode());
            json.put("type", AppFlags.appType);
        } catch (JSONException e) {
            // A failed put is only logged; the text of whatever keys were added before it is still
            // returned.
            e.printStackTrace();
        }
        return json.toString();
    }
}
