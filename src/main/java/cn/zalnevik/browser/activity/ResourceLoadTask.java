/*
 * Downloads a resource's URL off the UI thread into the cache file derived from that URL. The
 * resource record is saved and the list refreshed only after the write reports success, so a
 * failed download leaves no saved record and just shows a toast.
 */
package cn.zalnevik.browser.activity;

import android.os.AsyncTask;

import cn.zalnevik.database.ResourceDao;
import cn.zalnevik.io.CachePaths;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.HttpClient;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.webapp.model.WebAppResource;

/**
 * 网址资源：在后台下载到资源文件，成功后保存资源并刷新资源列表
 */
class ResourceLoadTask extends AsyncTask<Void, Void, Boolean> {
    private final WebAppEditActivity activity;
    private final WebAppResource item;

    ResourceLoadTask(WebAppEditActivity activity, WebAppResource item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return FileUtils2.writeStream(CachePaths.getCachePath(item.url), HttpClient.fetch(item.url, null));
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        // Runs on the UI thread after the download, which is why the resource list can be
        // refreshed here.
        if (loaded) {
            ResourceDao.getInstance().saveResource(item);
            activity.reloadStyleList();
        } else {
            ToastUtils.show("下载失败");
        }
    }
}
