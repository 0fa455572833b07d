/*
 * Asks for a block rule in an input dialog and passes the trimmed text to
 * BlockSettingActivity.addBlockRule. The activity's changed flag is set only for non-empty input,
 * so a blank entry is not counted as a change.
 */
package cn.zalnevik.browser.activity;

import android.text.TextUtils;
import android.view.View;

import cn.zalnevik.R;
import cn.zalnevik.view.dialog.AlertBuilder;

/**
 * 添加按钮：输入一条规则，空的不添加
 */
class AddRuleClickListener implements View.OnClickListener {
    private final BlockSettingActivity activity;

    AddRuleClickListener(BlockSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        final AlertBuilder builder = new AlertBuilder(activity);
        builder.setTitle(R.string.block_add_rule);
        builder.setHint(R.string.block_rule_hint);
        builder.setOnConfirmListener(new AlertBuilder.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // Trimmed first, so input made only of spaces counts as empty.
                String rule = builder.getInputText().trim();
                BlockSettingActivity.addBlockRule(activity, rule);
                if (!TextUtils.isEmpty(rule)) {
                    activity.changed = true;
                }
            }
        });
        builder.show();
    }
}
