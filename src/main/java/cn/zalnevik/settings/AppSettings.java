/*
 * Holds the browser's main-menu toggles, the selected user-agent entry and the saved session in
 * the shared PrefsStore. Every getter reads the store afresh and every setter writes straight
 * through, with a default when a key is absent. getUserAgent joins the stored id with UserAgentDao
 * and falls back to the WebView's own user agent. The tab state and last URL are opaque strings
 * kept so the session can be restored.
 */
package cn.zalnevik.settings;

import android.text.TextUtils;
import android.webkit.WebSettings;

import cn.zalnevik.App;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.helper.PrefsStore;

/**
 * 浏览器的常用开关（主菜单）与状态，保存在偏好设置里
 */
public class AppSettings {

    private static final String KEY_FULLSCREEN = "FULLSCREEN";
    private static final String KEY_NO_IMAGE = "NO_IMAGE";
    private static final String KEY_SNIFFER = "SNIFFER";
    private static final String KEY_LOCK_SCREEN = "LOCK_SCREEN";
    private static final String KEY_USER_AGENT_ID = "USER_AGENT_ID";
    private static final String KEY_TAB_STATE = "TAB_STATE";
    private static final String KEY_LAST_URL = "LAST_URL";

    /**
     * UserAgentDao 内置默认项的 id：(类型 1 + 值 "").hashCode()
     */
    private static final int DEFAULT_USER_AGENT_ID = "1".hashCode();

    private static AppSettings instance;

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new AppSettings();
                }
            }
        }
        return instance;
    }

    private PrefsStore prefs() {
        return App.getConfigManager();
    }

    /**
     * 全屏：隐藏状态栏，工具栏随滚动隐藏
     */
    public boolean isFullscreen() {
        // Toggles default to off when their key was never written.
        return prefs().getBooleanOrDefault(KEY_FULLSCREEN, false);
    }

    public void setFullscreen(boolean fullscreen) {
        prefs().putBoolean(KEY_FULLSCREEN, fullscreen);
    }

    /**
     * 无图模式
     */
    public boolean isNoImage() {
        return prefs().getBooleanOrDefault(KEY_NO_IMAGE, false);
    }

    public void setNoImage(boolean noImage) {
        prefs().putBoolean(KEY_NO_IMAGE, noImage);
    }

    /**
     * 资源嗅探：在页面请求中找出视频
     */
    public boolean isSniffer() {
        return prefs().getBooleanOrDefault(KEY_SNIFFER, false);
    }

    public void setSniffer(boolean sniffer) {
        prefs().putBoolean(KEY_SNIFFER, sniffer);
    }

    /**
     * 主菜单的旋转开关：开着时即使系统关闭了自动旋转，屏幕也随重力旋转（BrowserActivity.updateOrientationLock）
     */
    public boolean isLockScreen() {
        return prefs().getBooleanOrDefault(KEY_LOCK_SCREEN, false);
    }

    public void setLockScreen(boolean lock) {
        prefs().putBoolean(KEY_LOCK_SCREEN, lock);
    }

    public int getUserAgentId() {
        // Without a stored id the built-in default entry is selected.
        return prefs().getIntOrDefault(KEY_USER_AGENT_ID, DEFAULT_USER_AGENT_ID);
    }

    public void setUserAgentId(int id) {
        prefs().putInt(KEY_USER_AGENT_ID, id);
    }

    /**
     * 所选的浏览器标识，对所有网址相同；选的是默认项（值为空）或该项已删除时，用 WebView 自带的标识
     */
    public String getUserAgent(String url) {
        // The url argument is not read. getValueOr returns null when no entry has the stored id,
        // e.g. after the chosen entry was deleted; TextUtils.isEmpty covers that null and the
        // default entry's empty value alike.
        String ua = UserAgentDao.getInstance().getValueOr(getUserAgentId(), null);
        if (TextUtils.isEmpty(ua)) {
            // WebSettings.getDefaultUserAgent needs a Context and gives the system WebView's own
            // user-agent string.
            ua = WebSettings.getDefaultUserAgent(App.getAppContext());
        }
        return ua;
    }

    /**
     * 保存的标签页（TabStateStore 的 JSON），没有时为 null
     */
    public String getTabState() {
        return prefs().getString(KEY_TAB_STATE);
    }

    public void setTabState(String state) {
        // Replaces any earlier state; getTabState returns exactly what was last written here.
        prefs().putString(KEY_TAB_STATE, state);
    }

    public String getLastUrl() {
        return prefs().getString(KEY_LAST_URL);
    }

    public void setLastUrl(String url) {
        // Overwritten on each call; getLastUrl returns null until the first call.
        prefs().putString(KEY_LAST_URL, url);
    }
}
