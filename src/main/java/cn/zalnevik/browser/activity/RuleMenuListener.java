/*
 * Acts on the rule chosen from a row menu; the item is looked up by the stored position at the
 * moment a choice is made.
 */
package cn.zalnevik.browser.activity;

import cn.zalnevik.bean.RuleItem;
import cn.zalnevik.database.DataPreloader;
import cn.zalnevik.view.OptionsPopup;

/**
 * 规则菜单：编辑、编辑所显示的页面代码、复制地址、删除
 */
class RuleMenuListener implements OptionsPopup.ItemSelectListener {
    private final WebAppEditActivity activity;
    /**
     * Row position captured when the menu opened; it must still be valid when a choice is made.
     */
    private final int position;

    RuleMenuListener(WebAppEditActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onItemSelected(int index) {
        RuleItem item = activity.ruleItems.get(position);
        switch (index) {
            case 0:
                WebAppEditActivity.showRuleDialog(activity, item);
                break;
            case 1:
                WebAppEditActivity.startCodeEditor(activity, item.url);
                break;
            case 2:
                WebAppEditActivity.copyText(activity, item.url);
                break;
            case 3:
                // After removal the list is reloaded from storage for this plugin and given to the
                // adapter, so the positions used by the other listeners match the rows again.
                DataPreloader.getInstance().removeHtml(item.id);
                activity.ruleItems = DataPreloader.getInstance().listByApp(activity.webApp.id);
                activity.ruleAdapter.setItems(activity.ruleItems);
                break;
        }
    }
}
