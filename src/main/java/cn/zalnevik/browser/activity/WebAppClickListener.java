/*
 * Opens the editor for the tapped plugin and passes its id under the extra name key. The position
 * indexes activity.webApps, so the adapter must be showing that list.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.zalnevik.bean.WebApp;

/**
 * 点插件：打开它的编辑页（附加数据 key 为插件 id）
 */
class WebAppClickListener implements AdapterView.OnItemClickListener {
    private final WebAppActivity activity;

    WebAppClickListener(WebAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(activity, WebAppEditActivity.class);
        intent.putExtra("key", activity.webApps.get(position).id);
        activity.startActivity(intent);
    }
}
