/*
 * Downloads a plugin file from the first URL given, decodes it as UTF-8 and imports it through
 * BackupManager. A null download fails without importing.
 */
package cn.zalnevik.browser.activity;

import android.os.AsyncTask;

import cn.zalnevik.io.HttpClient;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.manager.BackupManager;

import java.nio.charset.Charset;

/**
 * 下载插件的新版本文件并导入，然后重新载入列表
 */
class WebAppDownloadTask extends AsyncTask<String, Void, Boolean> {
    private final WebAppActivity activity;

    WebAppDownloadTask(WebAppActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        byte[] data = HttpClient.download(urls[0]);
        return data != null && BackupManager.getInstance().importData(new String(data, Charset.forName("UTF-8")));
    }

    @Override
    protected void onPostExecute(Boolean updated) {
        // The list is reloaded whether or not the update worked.
        ToastUtils.show(updated ? "更新成功" : "更新失败");
        activity.reloadWebApps();
    }
}
