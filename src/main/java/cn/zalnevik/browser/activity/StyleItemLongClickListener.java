/*
 * Opens the resource menu on long press and returns true, so the press is consumed and the
 * read-only info dialog does not also open.
 */
package cn.zalnevik.browser.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * 长按资源：资源菜单
 */
class StyleItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private final WebAppEditActivity activity;

    StyleItemLongClickListener(WebAppEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        WebAppEditActivity.showStyleItemMenu(activity, view, position);
        return true;
    }
}
