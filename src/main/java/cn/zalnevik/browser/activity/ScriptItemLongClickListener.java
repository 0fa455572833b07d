/*
 * Opens the script menu on long press and returns true to consume it, so the row's click handler
 * does not also open the edit dialog.
 */
package cn.zalnevik.browser.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * 长按脚本：脚本菜单
 */
class ScriptItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private final WebAppEditActivity activity;

    ScriptItemLongClickListener(WebAppEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        WebAppEditActivity.showScriptItemMenu(activity, view, position);
        return true;
    }
}
