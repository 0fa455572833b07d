/*
 * Receives the index of the plugin row whose state button was tapped.
 */
package cn.zalnevik.browser.adapter;

/**
 * 插件列表一行的状态按钮：启用、停用或下载更新
 */
public interface WebAppItemListener {
    void toggleItem(int position);
}
