/*
 * Turns a position in the add menu into the matching editor. Each new item is built with the
 * edited plugin's id, so it belongs to that plugin once saved. Positions outside 0 to 4 do
 * nothing.
 */
package cn.zalnevik.browser.activity;

import cn.zalnevik.bean.RuleItem;
import cn.zalnevik.bean.ScriptItem;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.webapp.model.WebAppResource;

/**
 * 添加菜单：规则、脚本、文本资源、文件资源（选文件，结果以请求码 10001 回到编辑页）、网址资源
 */
class AddMenuListener implements ListDialog.OnItemClickListener {
    private final WebAppEditActivity activity;

    AddMenuListener(WebAppEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(int position) {
        // Read when the item is clicked; WebApp assigns the id at construction, so it is set even
        // for a plugin that has not been saved.
        int appId = activity.webApp.id;
        switch (position) {
            case 0:
                WebAppEditActivity.showRuleDialog(activity, new RuleItem(appId));
                break;
            case 1:
                WebAppEditActivity.showScriptDialog(activity, new ScriptItem(appId));
                break;
            case 2:
                WebAppEditActivity.showResourceDialog(activity, new WebAppResource(appId), 0, null);
                break;
            case 3:
                // Only starts the file picker; the chosen file comes back later through the edit
                // page's result handling.
                IntentUtil.pickFile(activity, "*/*");
                break;
            case 4:
                WebAppEditActivity.showResourceDialog(activity, new WebAppResource(appId), 2, null);
                break;
        }
    }
}
