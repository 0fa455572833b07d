/*
 * Opens a script row's menu from its menu button. The row must carry its position as an Integer
 * tag, or unboxing fails.
 */
package cn.zalnevik.browser.activity;

import android.view.View;

/**
 * 脚本行的菜单按钮（tag 为行的位置）
 */
class ScriptAdapterListener implements View.OnClickListener {
    private final WebAppEditActivity activity;

    ScriptAdapterListener(WebAppEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        WebAppEditActivity.showScriptItemMenu(activity, view, (Integer) view.getTag());
    }
}
