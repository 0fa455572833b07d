/*
 * Opens a fixed web address through IntentUtil.openUrl from the title bar of the plugin list;
 * nothing from the page is passed along.
 */
package cn.zalnevik.browser.activity;

import android.view.View;

import cn.zalnevik.io.IntentUtil;

/**
 * 插件列表标题栏的云按钮：打开共享插件列表的网页
 */
class CloudClickListener implements View.OnClickListener {
    private final WebAppActivity activity;

    CloudClickListener(WebAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        IntentUtil.openUrl(activity, "http://apps.example/webapp/");
    }
}
