/*
 * Passes the click, with the clicked view, to WebAppActivity.showMenu.
 */
package cn.zalnevik.browser.activity;

import android.view.View;

/**
 * 插件列表标题栏的菜单按钮
 */
class MenuClickListener implements View.OnClickListener {
    private final WebAppActivity activity;

    MenuClickListener(WebAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        WebAppActivity.showMenu(activity, view);
    }
}
