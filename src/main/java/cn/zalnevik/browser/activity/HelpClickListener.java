/*
 * Serves two pages. Each constructor sets one activity and leaves the other null, and onClick
 * checks the edit page first, so a listener built for the edit page never reaches the clear
 * dialog.
 */
package cn.zalnevik.browser.activity;

import android.view.View;

/**
 * 拦截设置页标题栏右侧按钮：询问后清空拦截记录；
 * 插件编辑页标题栏的帮助按钮：弹出编辑菜单（添加、保存）
 */
class HelpClickListener implements View.OnClickListener {
    private final BlockSettingActivity blockActivity;
    private final WebAppEditActivity editActivity;

    HelpClickListener(BlockSettingActivity activity) {
        blockActivity = activity;
        editActivity = null;
    }

    HelpClickListener(WebAppEditActivity activity) {
        blockActivity = null;
        editActivity = activity;
    }

    @Override
    public void onClick(View view) {
        if (editActivity != null) {
            WebAppEditActivity.showMenuPopup(editActivity, view);
            return;
        }
        BlockSettingActivity.showClearDialog(blockActivity);
    }
}
