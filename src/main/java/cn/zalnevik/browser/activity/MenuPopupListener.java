/*
 * Routes the plugin edit page's popup menu: index 0 opens the add dialog and index 1 saves the
 * same way as the save button. Other indexes are ignored.
 */
package cn.zalnevik.browser.activity;

import cn.zalnevik.view.OptionsPopup;

/**
 * 插件编辑页的菜单：添加（规则、脚本、资源）、保存
 */
class MenuPopupListener implements OptionsPopup.ItemSelectListener {
    private final WebAppEditActivity activity;

    MenuPopupListener(WebAppEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(int index) {
        if (index == 0) {
            WebAppEditActivity.showAddDialog(activity);
        } else if (index == 1) {
            WebAppEditActivity.save(activity, true);
        }
    }
}
