/*
 * Opens the rule dialog for a tapped row. The position indexes activity.ruleItems, so the adapter
 * must show that same list, which RuleMenuListener keeps in step after a delete.
 */
package cn.zalnevik.browser.activity;

import android.view.View;
import android.widget.AdapterView;

import cn.zalnevik.bean.RuleItem;

/**
 * 点规则：编辑
 */
class RuleItemClickListener implements AdapterView.OnItemClickListener {
    private final WebAppEditActivity activity;

    RuleItemClickListener(WebAppEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WebAppEditActivity.showRuleDialog(activity, activity.ruleItems.get(position));
    }
}
