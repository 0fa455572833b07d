/*
 * Turns WebView download requests into DownloadHelper work. Each onDownloadStart builds a fresh
 * helper from the context, permission helper and start listener given at construction. It then
 * passes on the URL, content disposition, length, MIME type and user agent.
 */
package cn.zalnevik.browser.listener;

import android.content.Context;
import android.webkit.DownloadListener;

import cn.zalnevik.helper.DownloadHelper;
import cn.zalnevik.helper.PermissionHelper;

public class DownloadDelegate implements DownloadListener {

    private Context context;
    private PermissionHelper permissions;
    private DownloadHelper.DownloadStartListener downloadCallback;

    public DownloadDelegate(Context context, PermissionHelper permissions, DownloadHelper.DownloadStartListener downloadCallback) {
        this.context = context;
        this.permissions = permissions;
        this.downloadCallback = downloadCallback;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        DownloadHelper downloadHelper = new DownloadHelper(context);
        downloadHelper.setDownloadListener(downloadCallback);
        downloadHelper.setPermissions(permissions);
        // The helper takes its arguments in a different order from onDownloadStart's parameters,
        // so match them by name when editing.
        downloadHelper.startDownloadWithType(url, contentDisposition, contentLength, mimetype, userAgent);
    }
}
