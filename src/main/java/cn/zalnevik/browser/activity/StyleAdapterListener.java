/*
 * Opens a resource row's menu from its menu button. The row must hold its position as an Integer
 * tag, or unboxing fails.
 */
package cn.zalnevik.browser.activity;

import android.view.View;

/**
 * 资源行的菜单按钮（tag 为行的位置）
 */
class StyleAdapterListener implements View.OnClickListener {
    private final WebAppEditActivity activity;

    StyleAdapterListener(WebAppEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        WebAppEditActivity.showStyleItemMenu(activity, view, (Integer) view.getTag());
    }
}
