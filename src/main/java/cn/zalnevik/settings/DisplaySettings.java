/*
 * Reads and writes the advanced display, download, cookie, video and input settings in the shared
 * PrefsStore. The string settings treat null (never set), "" and a package name as three separate
 * choices, so callers must not merge null with "". Each boolean getter carries its own default for
 * a missing key: most are off, while swipe gestures, suggestions, the custom action menu and tab
 * restoring default to on. Several getters have no setter in this class, so renaming a key string
 * detaches them from whatever writes that key and sends them back to their defaults.
 */
package cn.zalnevik.settings;

import cn.zalnevik.App;
import cn.zalnevik.helper.PrefsStore;

/**
 * 高级设置页与设置页面（经 meta 接口）写入的显示、下载、视频等设置
 */
public class DisplaySettings {

    /**
     * These strings are the stored keys; changing one makes saved values unreadable and the getter
     * returns its default.
     */
    private static final String KEY_PROXY = "PROXY_PACKAGE";
    private static final String KEY_DOWNLOADER = "DOWNLOADER";
    private static final String KEY_PLAYER = "PLAYER_PACKAGE";
    private static final String KEY_USER_FILE_MANAGER = "USER_FILE_MANAGER";
    private static final String KEY_TAB_REUSE = "TAB_REUSE";
    private static final String KEY_IGNORE_COOKIE = "IGNORE_COOKIE";
    private static final String KEY_AUTO_COOKIE = "AUTO_COOKIE";
    private static final String KEY_VIDEO_REUSE = "VIDEO_REUSE";
    private static final String KEY_VIDEO_AUTO_PLAY = "VIDEO_AUTO_PLAY";
    private static final String KEY_SWIPE_GESTURE = "SWIPE_GESTURE";
    private static final String KEY_VOLUME_KEY_SCROLL = "VOLUME_KEY_SCROLL";
    private static final String KEY_SUGGEST = "SUGGEST";
    private static final String KEY_JS_ALWAYS_ON = "JS_ALWAYS_ON";
    private static final String KEY_CUSTOM_ACTION_MENU = "CUSTOM_ACTION_MENU";
    private static final String KEY_RESTORE_TABS = "RESTORE_TABS";

    private static DisplaySettings instance;

    private DisplaySettings() {
    }

    public static DisplaySettings getInstance() {
        if (instance == null) {
            synchronized (DisplaySettings.class) {
                if (instance == null) {
                    instance = new DisplaySettings();
                }
            }
        }
        return instance;
    }

    private PrefsStore prefs() {
        return App.getConfigManager();
    }

    /**
     * null 为第一个预设（未设置），"" 为不使用，其他为包名
     */
    public String getProxyPackage() {
        // getString gives null for a missing key, which is what keeps the "first preset" case
        // apart from an explicit "".
        return prefs().getString(KEY_PROXY);
    }

    public void setProxyPackage(String proxy) {
        // To choose no proxy store "", which is returned as is and differs from the unset null.
        prefs().putString(KEY_PROXY, proxy);
    }

    /**
     * 下载方式：null 为应用内下载（未设置），"" 为系统下载，其他为下载器的包名
     */
    public String getDownloader() {
        return prefs().getString(KEY_DOWNLOADER);
    }

    public void setDownloader(String downloader) {
        // setDownloader("") selects the system downloader; a package name hands downloads to that
        // app.
        prefs().putString(KEY_DOWNLOADER, downloader);
    }

    /**
     * 外部播放器的包名；null（未设置）用应用内播放器
     */
    public String getPlayerPackage() {
        // No setter here; while the key is unset the in-app player is used.
        return prefs().getString(KEY_PLAYER);
    }

    public boolean isUserFileManager() {
        return prefs().getBooleanOrDefault(KEY_USER_FILE_MANAGER, false);
    }

    public void setUserFileManager(boolean enabled) {
        prefs().putBoolean(KEY_USER_FILE_MANAGER, enabled);
    }

    public boolean isTabReuse() {
        return prefs().getBooleanOrDefault(KEY_TAB_REUSE, false);
    }

    public void setTabReuse(boolean enabled) {
        prefs().putBoolean(KEY_TAB_REUSE, enabled);
    }

    public boolean isIgnoreCookie() {
        return prefs().getBooleanOrDefault(KEY_IGNORE_COOKIE, false);
    }

    public void setIgnoreCookie(boolean enabled) {
        prefs().putBoolean(KEY_IGNORE_COOKIE, enabled);
    }

    public boolean isAutoCookie() {
        return prefs().getBooleanOrDefault(KEY_AUTO_COOKIE, false);
    }

    public void setAutoCookie(boolean enabled) {
        prefs().putBoolean(KEY_AUTO_COOKIE, enabled);
    }

    public boolean isVideoReuse() {
        return prefs().getBooleanOrDefault(KEY_VIDEO_REUSE, false);
    }

    public void setVideoReuse(boolean enabled) {
        prefs().putBoolean(KEY_VIDEO_REUSE, enabled);
    }

    public boolean isVideoAutoPlay() {
        return prefs().getBooleanOrDefault(KEY_VIDEO_AUTO_PLAY, false);
    }

    public void setVideoAutoPlay(boolean enabled) {
        prefs().putBoolean(KEY_VIDEO_AUTO_PLAY, enabled);
    }

    /**
     * 左右滑动前进后退
     */
    public boolean isSwipeGestureEnabled() {
        // Defaults to on when never set, unlike most switches in this class.
        return prefs().getBooleanOrDefault(KEY_SWIPE_GESTURE, true);
    }

    /**
     * 音量键翻页
     */
    public boolean isVolumeKeyScroll() {
        return prefs().getBooleanOrDefault(KEY_VOLUME_KEY_SCROLL, false);
    }

    /**
     * 输入时显示搜索建议
     */
    public boolean isSuggestEnabled() {
        // On by default, like swipe gestures.
        return prefs().getBooleanOrDefault(KEY_SUGGEST, true);
    }

    /**
     * 后台页面也保持脚本运行
     */
    public boolean isJsAlwaysOn() {
        // Off by default, so background pages follow the normal behaviour unless this is turned
        // on.
        return prefs().getBooleanOrDefault(KEY_JS_ALWAYS_ON, false);
    }

    /**
     * 选中文字时的菜单加入分享、搜索等项
     */
    public boolean isCustomizeActionMenu() {
        return prefs().getBooleanOrDefault(KEY_CUSTOM_ACTION_MENU, true);
    }

    /**
     * 启动时恢复上次的标签页
     */
    public boolean shouldRestoreTabs() {
        // On by default: tabs come back at launch unless the key was set to false.
        return prefs().getBooleanOrDefault(KEY_RESTORE_TABS, true);
    }
}
