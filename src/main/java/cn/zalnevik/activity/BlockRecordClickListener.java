/*
 * Row click handler on the host settings page that hands every click to
 * HostSettingActivity.openBlockList, using the activity it was built with.
 */
package cn.zalnevik.activity;

import android.view.View;

/**
 * 拦截记录一行：打开本网站的拦截记录
 */
class BlockRecordClickListener implements View.OnClickListener {
    private final HostSettingActivity activity;

    BlockRecordClickListener(HostSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        HostSettingActivity.openBlockList(activity);
    }
}
