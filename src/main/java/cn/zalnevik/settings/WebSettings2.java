package cn.zalnevik.settings;

import cn.zalnevik.App;

/**
 * 网页权限设置
 */
public class WebSettings2 {

    private static final String KEY_GEOLOCATION = "GEOLOCATION";

    private static WebSettings2 instance;

    private WebSettings2() {
    }

    public static WebSettings2 getInstance() {
        if (instance == null) {
            synchronized (WebSettings2.class) {
                if (instance == null) {
                    instance = new WebSettings2();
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
