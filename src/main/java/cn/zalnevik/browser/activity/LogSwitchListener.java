/*
 * Writes every toggle straight to AdvancedSettings. Unlike the block switch, it neither compares
 * with the stored value nor sets the page's changed flag.
 */
package cn.zalnevik.browser.activity;

import android.widget.CompoundButton;

import cn.zalnevik.settings.AdvancedSettings;

/**
 * 是否记录拦截日志（拦截记录）
 */
class LogSwitchListener implements CompoundButton.OnCheckedChangeListener {

    LogSwitchListener(BlockSettingActivity activity) {
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        AdvancedSettings.getInstance().setLogEnabled(isChecked);
    }
}
