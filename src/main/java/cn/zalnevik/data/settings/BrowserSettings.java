/*
 * Reads start-page display flags from the config manager on each call, with no cached copy, so
 * every call sees the latest stored value.
 */
package cn.zalnevik.data.settings;

import cn.zalnevik.App;

/**
 * 起始页的显示设置，保存在偏好设置里（网页可经 meta.putSharedPreferences 改动）
 */
public class BrowserSettings {

    private static final String KEY_SHOW_ADD = "SHOW_ADD_SHORTCUT";

    private static BrowserSettings instance;

    private BrowserSettings() {
    }

    public static BrowserSettings getInstance() {
        if (instance == null) {
            synchronized (BrowserSettings.class) {
                if (instance == null) {
                    instance = new BrowserSettings();
                }
            }
        }
        return instance;
    }

    /**
     * 主页快捷方式的末尾是否显示“添加快捷方式”，默认显示
     */
    public boolean isShowAdd() {
        return App.getConfigManager().getBooleanOrDefault(KEY_SHOW_ADD, true);
    }
}
