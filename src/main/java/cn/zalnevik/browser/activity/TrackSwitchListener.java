/*
 * Writes each switch change straight into the advanced settings, so the stored value follows the
 * last toggle.
 */
package cn.zalnevik.browser.activity;

import android.widget.CompoundButton;

import cn.zalnevik.settings.AdvancedSettings;

/**
 * 是否通知跟踪
 */
class TrackSwitchListener implements CompoundButton.OnCheckedChangeListener {

    TrackSwitchListener(BlockSettingActivity activity) {
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        AdvancedSettings.getInstance().setTrackEnabled(isChecked);
    }
}
