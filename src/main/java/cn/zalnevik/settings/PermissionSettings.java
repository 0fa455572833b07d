/*
 * Reports whether web pages may ask for the device location, read from the shared PrefsStore and
 * allowed unless the key was set to false; this class has no setter for it.
 */
package cn.zalnevik.settings;

import cn.zalnevik.App;

/**
 * 网页权限设置
 */
public class PermissionSettings {

    private static final String KEY_GEOLOCATION = "GEOLOCATION";

    private static PermissionSettings instance;

    private PermissionSettings() {
    }

    public static PermissionSettings getInstance() {
        if (instance == null) {
            synchronized (PermissionSettings.class) {
                if (instance == null) {
                    instance = new PermissionSettings();
                }
            }
        }
        return instance;
    }

    /**
     * 允许网页请求位置
     */
    public boolean isGeolocation() {
        return App.getConfigManager().getBooleanOrDefault(KEY_GEOLOCATION, true);
    }
}
