/*
 * Saves the plugin when the edit page's save button is tapped, using the same call as the menu's
 * save entry.
 */
package cn.zalnevik.browser.activity;

import android.view.View;

/**
 * 插件编辑页的保存按钮
 */
class SaveClickListener implements View.OnClickListener {
    private final WebAppEditActivity activity;

    SaveClickListener(WebAppEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        WebAppEditActivity.save(activity, true);
    }
}
