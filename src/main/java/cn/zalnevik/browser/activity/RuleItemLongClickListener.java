/*
 * Opens the rule menu on long press. Returning true consumes the press, so the row's click handler
 * does not also open the edit dialog.
 */
package cn.zalnevik.browser.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * 长按规则：规则菜单
 */
class RuleItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private final WebAppEditActivity activity;

    RuleItemLongClickListener(WebAppEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        WebAppEditActivity.showRuleItemMenu(activity, view, position);
        return true;
    }
}
