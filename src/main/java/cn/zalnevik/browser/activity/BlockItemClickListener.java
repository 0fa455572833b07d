/*
 * Passes only the clicked position to showDeleteDialog, which handles the record and the deletion
 * from there.
 */
package cn.zalnevik.browser.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * 点击拦截记录：询问后删除
 */
class BlockItemClickListener implements AdapterView.OnItemClickListener {
    private final BlockListActivity activity;

    BlockItemClickListener(BlockListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.showDeleteDialog(position);
    }
}
