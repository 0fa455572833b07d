/*
 * Row click handler that hands every click to HostSettingActivity.openStorageList for the activity
 * it was built with.
 */
package cn.zalnevik.activity;

import android.view.View;

/**
 * 本地存储一行：打开本网站的存储数据
 */
class StorageClickListener implements View.OnClickListener {
    private final HostSettingActivity activity;

    StorageClickListener(HostSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        HostSettingActivity.openStorageList(activity);
    }
}
