/*
 * Passes the clicked row's position to BlockSettingActivity.openBlockList, which works out the
 * site from it; the id argument is not used.
 */
package cn.zalnevik.browser.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * 点击网站分组：打开该网站的拦截记录
 */
class BlockGroupClickListener implements AdapterView.OnItemClickListener {
    private final BlockSettingActivity activity;

    BlockGroupClickListener(BlockSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BlockSettingActivity.openBlockList(activity, position);
    }
}
