/*
 * Confirm handler for the resource dialog. It reads the URL, name, MIME type and encoding from the
 * dialog at confirm time and hands them, with the type and the picked file, to saveResource.
 */
package cn.zalnevik.browser.activity;

import android.net.Uri;

import cn.zalnevik.view.dialog.AlertBuilder;
import cn.zalnevik.view.dialog.ResourceEditDialog;
import cn.zalnevik.webapp.model.WebAppResource;

/**
 * 资源对话框确定：按类型保存（0 文本、1 选的文件、2 网址下载）；类型 3 只读，不保存
 */
class ResourceOptionListener implements AlertBuilder.OnConfirmListener {
    private final WebAppEditActivity activity;
    private final ResourceEditDialog dialog;
    private final WebAppResource item;
    private final int type;
    /**
     * Picked file, which only matters for type 1; StyleItemClickListener passes null together with
     * type 3.
     */
    private final Uri uri;

    ResourceOptionListener(WebAppEditActivity activity, ResourceEditDialog dialog, WebAppResource item, int type,
                           Uri uri) {
        this.activity = activity;
        this.dialog = dialog;
        this.item = item;
        this.type = type;
        this.uri = uri;
    }

    @Override
    public void onConfirm() {
        if (type != 3) {
            WebAppEditActivity.saveResource(activity, item, type, dialog.getUrl(), dialog.getName(),
                    dialog.getMimeType(), dialog.getEncoding(), uri);
        }
    }
}
