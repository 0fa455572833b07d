/*
 * Deletes block records after confirmation, both in BlockRecordDao and in the activity's in-memory
 * list, then notifies the adapter and marks the page changed. The dialog's check box chooses
 * between deleting one record and deleting every record with the same rule.
 */
package cn.zalnevik.browser.activity;

import cn.zalnevik.bean.BlockRecord;
import cn.zalnevik.helper.dao.BlockRecordDao;
import cn.zalnevik.view.dialog.AlertBuilder;
import cn.zalnevik.view.dialog.ChoiceDialog;

import java.util.Iterator;

/**
 * 确认删除一条拦截记录；勾上规则时删除所有网站中这条规则的记录
 */
class DeleteRecordConfirmListener implements AlertBuilder.OnConfirmListener {
    private final BlockListActivity activity;
    private final BlockRecord record;
    private final ChoiceDialog dialog;
    private final int position;

    DeleteRecordConfirmListener(BlockListActivity activity, BlockRecord record, ChoiceDialog dialog, int position) {
        this.activity = activity;
        this.record = record;
        this.dialog = dialog;
        this.position = position;
    }

    @Override
    public void onConfirm() {
        if (dialog.isChecked()) {
            BlockRecordDao.getInstance().deleteRule(record.getRule());
            // An iterator lets rows be removed during the loop without a
            // ConcurrentModificationException; every row with an equal rule is removed, whatever
            // its host.
            for (Iterator<BlockRecord> it = activity.blockedItems.iterator(); it.hasNext(); ) {
                if (record.getRule().equals(it.next().getRule())) {
                    it.remove();
                }
            }
        } else {
            BlockRecordDao.getInstance().deleteRecord(record.getHost(), record.getRule(), record.getType());
            // position is the row that was clicked when the dialog opened; the single record is
            // deleted by host, rule and type.
            activity.blockedItems.remove(position);
        }
        activity.adapter.notifyDataSetChanged();
        BlockListActivity.markChanged(activity, true);
    }
}
