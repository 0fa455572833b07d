/*
 * Sends the back button to WebAppEditActivity.showConfirmDialog instead of closing the page
 * directly.
 */
package cn.zalnevik.browser.activity;

import android.view.View;

/**
 * 插件编辑页的返回按钮：询问是否保存后退出
 */
class BackClickListener implements View.OnClickListener {
    private final WebAppEditActivity activity;

    BackClickListener(WebAppEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        WebAppEditActivity.showConfirmDialog(activity);
    }
}
