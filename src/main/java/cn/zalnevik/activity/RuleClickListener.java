/*
 * Row click handler that hands every click to HostSettingActivity.showRuleDialog for the activity
 * it was built with.
 */
package cn.zalnevik.activity;

import android.view.View;

/**
 * 规则一行：选择规则
 */
class RuleClickListener implements View.OnClickListener {
    private final HostSettingActivity activity;

    RuleClickListener(HostSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        HostSettingActivity.showRuleDialog(activity);
    }
}
