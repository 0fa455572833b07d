/*
 * Clears all block records in BlockRecordDao, then reloads the list from the DAO and hands it to
 * the adapter, so the screen shows whatever is still stored. It then marks the page changed.
 */
package cn.zalnevik.browser.activity;

import cn.zalnevik.helper.dao.BlockRecordDao;
import cn.zalnevik.view.dialog.AlertBuilder;
import cn.zalnevik.view.dialog.ChoiceDialog;

/**
 * 确认清空：删除全部拦截记录并刷新列表（按钮本身会关闭对话框）
 */
class ClearConfirmListener implements AlertBuilder.OnConfirmListener {
    private final BlockSettingActivity activity;

    ClearConfirmListener(BlockSettingActivity activity, ChoiceDialog dialog) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        BlockRecordDao.getInstance().clear();
        activity.blockedItems = activity.loadBlockedItems();
        activity.blockAdapter.setItems(activity.blockedItems);
        activity.changed = true;
    }
}
