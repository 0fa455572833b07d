/*
 * Keeps the switch state only in the activity's autoRun field; nothing is written until the script
 * is saved.
 */
package cn.zalnevik.browser.activity;

import android.view.View;

import cn.zalnevik.view.setting.ViewToggleListener;

/**
 * 用户脚本的“自动执行”开关，保存时记入脚本的状态
 */
class AutoRunSwitchListener implements ViewToggleListener {
    private final JsEditActivity activity;

    AutoRunSwitchListener(JsEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onViewToggled(View view, boolean checked) {
        activity.autoRun = checked;
    }
}
