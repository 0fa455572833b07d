/*
 * Opens the plugin menu on long press and returns true, so the press is consumed and the editor
 * does not also open.
 */
package cn.zalnevik.browser.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * 长按插件：插件菜单
 */
class WebAppLongClickListener implements AdapterView.OnItemLongClickListener {
    private final WebAppActivity activity;

    WebAppLongClickListener(WebAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        WebAppActivity.showItemMenu(activity, view, position);
        return true;
    }
}
