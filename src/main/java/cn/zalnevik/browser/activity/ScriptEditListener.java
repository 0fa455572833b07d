/*
 * Saves a script when its dialog is confirmed. All fields, including when the script runs, are
 * read from the dialog at confirm time and passed with the item the dialog was opened for.
 */
package cn.zalnevik.browser.activity;

import cn.zalnevik.bean.ScriptItem;
import cn.zalnevik.view.dialog.AlertBuilder;
import cn.zalnevik.view.dialog.ItemEditDialog;

/**
 * 脚本对话框确定：保存所填的内容
 */
class ScriptEditListener implements AlertBuilder.OnConfirmListener {
    private final WebAppEditActivity activity;
    private final ItemEditDialog dialog;
    private final ScriptItem item;

    ScriptEditListener(WebAppEditActivity activity, ItemEditDialog dialog, ScriptItem item) {
        this.activity = activity;
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public void onConfirm() {
        WebAppEditActivity.saveScript(activity, item, dialog.getPattern(), dialog.getHost(), dialog.getUrl(),
                dialog.getName(), dialog.getNote(), dialog.getRunAt());
    }
}
