/*
 * Opens the script dialog for a tapped row. The position indexes activity.scriptItems, so the
 * adapter must show that same list, which ScriptMenuListener refreshes after a delete.
 */
package cn.zalnevik.browser.activity;

import android.view.View;
import android.widget.AdapterView;

import cn.zalnevik.bean.ScriptItem;

/**
 * 点脚本：编辑
 */
class ScriptItemClickListener implements AdapterView.OnItemClickListener {
    private final WebAppEditActivity activity;

    ScriptItemClickListener(WebAppEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WebAppEditActivity.showScriptDialog(activity, activity.scriptItems.get(position));
    }
}
