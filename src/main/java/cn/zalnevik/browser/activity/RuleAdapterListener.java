/*
 * Opens a rule row's menu from its menu button. The adapter must have stored the row position as
 * an Integer tag, since a missing tag fails on unboxing.
 */
package cn.zalnevik.browser.activity;

import android.view.View;

/**
 * 规则行的菜单按钮（tag 为行的位置）
 */
class RuleAdapterListener implements View.OnClickListener {
    private final WebAppEditActivity activity;

    RuleAdapterListener(WebAppEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        WebAppEditActivity.showRuleItemMenu(activity, view, (Integer) view.getTag());
    }
}
