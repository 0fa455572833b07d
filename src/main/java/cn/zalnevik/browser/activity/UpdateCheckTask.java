/*
 * Posts the installed plugins' id and version pairs to the plugin server and marks the plugins the
 * reply reports as newer. The network call runs in doInBackground and returns null on an empty
 * map, on an I/O or JSON error, or when there is no body; onPostExecute then leaves the list
 * untouched.
 */
package cn.zalnevik.browser.activity;

import android.net.Uri;
import android.os.AsyncTask;

import cn.zalnevik.bean.WebApp;
import cn.zalnevik.helper.WebAppUploader;
import cn.zalnevik.io.StreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向插件服务器查询更新：以表单提交 id=版本，服务器答有新版本的 {"id": 新版本}。
 * 有新版本的插件标上 hasUpdate 并记下新版本（下载地址由它生成）。
 */
class UpdateCheckTask extends AsyncTask<Map<String, String>, Void, JSONObject> {
    private final WebAppActivity activity;

    UpdateCheckTask(WebAppActivity activity) {
        this.activity = activity;
    }

    @Override
    protected JSONObject doInBackground(Map<String, String>... maps) {
        if (maps[0].isEmpty()) {
            return null;
        }
        // Each entry becomes one form field; for example, {12: 3, 15: 1} encodes to 12=3&15=1 in
        // the map's iteration order.
        Uri.Builder form = new Uri.Builder();
        for (Map.Entry<String, String> entry : maps[0].entrySet()) {
            form.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(WebAppUploader.getServerUrl() + "CheckWebApp").openConnection();
            // Connecting and reading each give up after 15 seconds, which ends in the IOException
            // branch.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.build().getEncodedQuery().getBytes("UTF-8"));
            out.close();
            String response = StreamUtils.readTextWithNewlines(conn.getInputStream());
            return response == null ? null : new JSONObject(response);
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject versions) {
        if (versions == null) {
            return;
        }
        for (WebApp app : activity.webApps) {
            // optInt yields 0 for an id missing from the reply, and 0 is not newer than any
            // version of 0 or above. Example: a reply of {"12": 4} with app 12 at version 3 sets
            // hasUpdate and version 4.
            int version = versions.optInt(String.valueOf(app.id));
            if (version > app.version) {
                app.hasUpdate = true;
                app.version = version;
            }
        }
        activity.adapter.notifyDataSetChanged();
    }
}
