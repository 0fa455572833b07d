/*
 * Saves a rule when its dialog is confirmed. Every field is read from the dialog at confirm time,
 * not when the listener is built, so what the user typed is saved together with the item the
 * dialog was opened for.
 */
package cn.zalnevik.browser.activity;

import cn.zalnevik.bean.RuleItem;
import cn.zalnevik.view.dialog.AlertBuilder;
import cn.zalnevik.view.dialog.ItemEditDialog;

/**
 * 规则对话框确定：保存所填的内容
 */
class RuleEditListener implements AlertBuilder.OnConfirmListener {
    private final WebAppEditActivity activity;
    private final ItemEditDialog dialog;
    private final RuleItem item;

    RuleEditListener(WebAppEditActivity activity, ItemEditDialog dialog, RuleItem item) {
        this.activity = activity;
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public void onConfirm() {
        WebAppEditActivity.saveRule(activity, item, dialog.getPattern(), dialog.getHost(), dialog.getUrl(),
                dialog.getName(), dialog.getNote());
    }
}
