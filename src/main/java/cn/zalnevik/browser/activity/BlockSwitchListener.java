/*
 * Saves the ad block switch to AdvancedSettings and marks the settings page changed, but only when
 * the new state differs from the stored one.
 */
package cn.zalnevik.browser.activity;

import android.widget.CompoundButton;

import cn.zalnevik.settings.AdvancedSettings;

/**
 * 广告拦截开关（AdFilter 按它决定是否拦截）；真正改变时离开前提示刷新
 */
class BlockSwitchListener implements CompoundButton.OnCheckedChangeListener {
    private final BlockSettingActivity activity;

    BlockSwitchListener(BlockSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // onCreate 里 setChecked 设的是已存的值，不算修改
        if (AdvancedSettings.getInstance().isAdBlockEnabled() != isChecked) {
            // Saved before the flag is set, so the stored value already matches the switch.
            AdvancedSettings.getInstance().setAdBlockEnabled(isChecked);
            activity.changed = true;
        }
    }
}
