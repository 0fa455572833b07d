/*
 * Row click handler that hands every click to HostSettingActivity.openUaSettings for the activity
 * it was built with.
 */
package cn.zalnevik.activity;

import android.view.View;

/**
 * 浏览器标识一行：打开浏览器标识设置
 */
class UaClickListener implements View.OnClickListener {
    private final HostSettingActivity activity;

    UaClickListener(HostSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        HostSettingActivity.openUaSettings(activity);
    }
}
