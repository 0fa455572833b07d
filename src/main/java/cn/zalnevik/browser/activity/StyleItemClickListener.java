/*
 * Shows the tapped resource in its dialog with type 3 and no file. ResourceOptionListener treats
 * that type as read-only and never saves it.
 */
package cn.zalnevik.browser.activity;

import android.view.View;
import android.widget.AdapterView;

import cn.zalnevik.webapp.model.WebAppResource;

/**
 * 点资源：只读的资源信息（修改在资源菜单中）
 */
class StyleItemClickListener implements AdapterView.OnItemClickListener {
    private final WebAppEditActivity activity;

    StyleItemClickListener(WebAppEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WebAppEditActivity.showResourceDialog(activity, activity.styleItems.get(position), 3, null);
    }
}
