/*
 * Saves the user script when the editor's save button is tapped, by delegating to the activity.
 */
package cn.zalnevik.browser.activity;

import android.view.View;

/**
 * 用户脚本编辑页的保存按钮
 */
class ScriptSaveClickListener implements View.OnClickListener {
    private final JsEditActivity activity;

    ScriptSaveClickListener(JsEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.saveScript();
    }
}
