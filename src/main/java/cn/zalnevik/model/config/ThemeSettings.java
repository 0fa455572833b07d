/*
 * Static holder for theme settings backed by PrefsStore, plus per-page flags that live only in
 * memory. Night mode is cached in a nullable Boolean, loaded on first read and written through to
 * preferences whenever it is changed. The theme color and the sharing flag are read from
 * preferences on every call. Callers set the page flags and the pending media address during page
 * handling; resetPageState clears the flags, while clearMedia drops the address separately.
 */
package cn.zalnevik.model.config;

import android.support.v4.content.ContextCompat;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.helper.PrefsStore;

/**
 * 主题（夜间模式、主题色）与当前页面的临时状态，全部为静态
 */
public class ThemeSettings {

    private static final String KEY_NIGHT_MODE = "NIGHT_MODE";
    private static final String KEY_THEME_COLOR = "THEME_COLOR";
    private static final String KEY_SHARING_DISABLED = "SHARING_DISABLED";

    /** 首次读取时从偏好设置载入 */
    private static Boolean nightMode;

    private static boolean speaking;
    private static boolean inActionMode;
    private static boolean blocked;
    private static boolean pageBusy;
    /** 当前页面找到的媒体网址（前进键打开它的预览） */
    private static String pendingUrl;

    private static PrefsStore prefs() {
        return App.getConfigManager();
    }

    /**
     * 从偏好设置重新读取夜间模式
     */
    public static void refresh() {
        nightMode = prefs().getBooleanOrDefault(KEY_NIGHT_MODE, false);
    }

    public static boolean isNightMode() {
        // Loads lazily so callers need not call refresh first; after that, a preference changed
        // elsewhere is picked up only by an explicit refresh.
        if (nightMode == null) {
            refresh();
        }
        return nightMode;
    }

    /**
     * 切换夜间模式并保存
     */
    public static void setNightMode(boolean night) {
        nightMode = night;
        prefs().putBoolean(KEY_NIGHT_MODE, night);
    }

    /**
     * 栏与页面的背景色：夜间为固定的深色，日间为设置的主题色（默认白色）
     */
    public static int getThemeColor() {
        if (isNightMode()) {
            return ContextCompat.getColor(App.getAppContext(), R.color.theme_color_night);
        }
        int day = ContextCompat.getColor(App.getAppContext(), R.color.theme_color_day);
        // A stored color overrides the day resource color; when none is stored, the resource color
        // is returned.
        return prefs().getIntOrDefault(KEY_THEME_COLOR, day);
    }

    /**
     * 保存网页后不再提示分享本应用
     */
    public static boolean isSharingDisabled() {
        return prefs().getBooleanOrDefault(KEY_SHARING_DISABLED, false);
    }

    public static boolean isSpeaking() {
        return speaking;
    }

    public static void setSpeaking(boolean value) {
        speaking = value;
    }

    public static boolean isInActionMode() {
        return inActionMode;
    }

    public static void setInActionMode(boolean value) {
        inActionMode = value;
    }

    public static boolean isBlocked() {
        return blocked;
    }

    public static void setBlocked(boolean value) {
        blocked = value;
    }

    public static boolean isPageBusy() {
        return pageBusy;
    }

    public static String getPendingUrl() {
        return pendingUrl;
    }

    public static void setPendingUrl(String url) {
        pendingUrl = url;
    }

    /**
     * 离开页面时丢弃该页找到的媒体
     */
    public static void clearMedia() {
        pendingUrl = null;
    }

    /**
     * 新页面开始加载：清除上一页的长按、选择与忙碌状态
     */
    public static void resetPageState() {
        blocked = false;
        pageBusy = false;
        inActionMode = false;
    }
}
