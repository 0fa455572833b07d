/*
 * Calls WebAppEditActivity.save with true and then finish. finish runs as soon as save returns,
 * whatever save did.
 */
package cn.zalnevik.browser.activity;

import cn.zalnevik.view.dialog.AlertBuilder;
import cn.zalnevik.view.dialog.ChoiceDialog;

/**
 * 确认保存并退出：保存（有错时提示）后关闭编辑页（按钮本身会关闭对话框）
 */
class ConfirmDialogListener implements AlertBuilder.OnConfirmListener {
    private final WebAppEditActivity activity;

    ConfirmDialogListener(WebAppEditActivity activity, ChoiceDialog dialog) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        WebAppEditActivity.save(activity, true);
        activity.finish();
    }
}
