/*
 * Acts on the script chosen from a row menu, looked up by the position captured when the menu
 * opened; other indexes do nothing.
 */
package cn.zalnevik.browser.activity;

import cn.zalnevik.bean.ScriptItem;
import cn.zalnevik.helper.dao.ScriptRuleDao;
import cn.zalnevik.view.OptionsPopup;

/**
 * 脚本菜单：编辑、编辑脚本代码、复制地址、删除
 */
class ScriptMenuListener implements OptionsPopup.ItemSelectListener {
    private final WebAppEditActivity activity;
    /**
     * Row position; it must still index activity.scriptItems when a choice is made.
     */
    private final int position;

    ScriptMenuListener(WebAppEditActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onItemSelected(int index) {
        ScriptItem item = activity.scriptItems.get(position);
        switch (index) {
            case 0:
                WebAppEditActivity.showScriptDialog(activity, item);
                break;
            case 1:
                WebAppEditActivity.startCodeEditor(activity, item.url);
                break;
            case 2:
                WebAppEditActivity.copyText(activity, item.url);
                break;
            case 3:
                // The list is reloaded for this plugin after the delete and handed to the adapter,
                // so row positions match activity.scriptItems again.
                ScriptRuleDao.getInstance().delete(item.id);
                activity.scriptItems = ScriptRuleDao.getInstance().listByApp(activity.webApp.id);
                activity.scriptAdapter.setItems(activity.scriptItems);
                break;
        }
    }
}
