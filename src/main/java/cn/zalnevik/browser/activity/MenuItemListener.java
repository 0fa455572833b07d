/*
 * Handles the plugin list's options menu by mapping each popup index to an action on the list
 * activity; indexes outside 0 to 3 do nothing.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;

import cn.zalnevik.view.OptionsPopup;

/**
 * 插件列表的菜单：新建用户脚本、新建插件、从文件导入（结果以请求码 10002 回到列表）、全部停用
 */
class MenuItemListener implements OptionsPopup.ItemSelectListener {
    private final WebAppActivity activity;

    MenuItemListener(WebAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(int index) {
        switch (index) {
            case 0:
                activity.startActivity(new Intent(activity, JsEditActivity.class));
                break;
            case 1:
                activity.startActivity(new Intent(activity, WebAppEditActivity.class));
                break;
            case 2:
                // Any openable file type can be picked. The chosen file comes back to the
                // activity's onActivityResult under request code 10002, so that handler must check
                // the same number.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                activity.startActivityForResult(intent, 10002);
                break;
            case 3:
                WebAppActivity.disableAll(activity, false);
                break;
        }
    }
}
