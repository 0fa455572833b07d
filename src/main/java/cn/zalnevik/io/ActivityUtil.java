/*
 * Static helpers for the status and navigation bars. The status bar height is measured once by
 * initStatusBarHeight and cached in a static field, and getStatusBarHeight reads the cached value.
 * setStatusBarTransparent extends the layout behind the bar and then clears its colour through
 * setStatusBarColor. setStatusBarDark switches the icon colour only from API 23 on.
 */
package cn.zalnevik.io;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.zalnevik.App;

/**
 * 状态栏与导航栏的样式工具
 */
public final class ActivityUtil {

    // 状态栏高度（像素），-1 表示尚未测量
    private static int statusBarHeight = -1;

    private ActivityUtil() {
    }

    /**
     * @return 已测量的状态栏高度，未测量时为 -1
     */
    public static int getStatusBarHeight() {
        return statusBarHeight;
    }

    /**
     * 测量状态栏高度并缓存，须在状态栏透明或隐藏之前调用
     */
    public static void initStatusBarHeight(Activity activity) {
        Resources res = activity.getResources();
        // The system dimen is looked up by name. If it is not found the height becomes 0, so
        // callers can tell "measured, no height" (0) from "not measured" (-1).
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * 显示或隐藏状态栏（隐藏即全屏）
     */
    public static void setStatusBarVisible(Activity activity, boolean show) {
        Window window = activity.getWindow();
        if (show) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * 状态栏透明，内容延伸到状态栏下方，颜色由页面背景决定
     */
    public static void setStatusBarTransparent(Activity activity) {
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        // ORing keeps the flags already set. LAYOUT_FULLSCREEN draws content under the bar, and
        // LAYOUT_STABLE keeps insets steady when bars are shown or hidden.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setStatusBarColor(activity, Color.TRANSPARENT);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // The translucent flag is cleared and bar backgrounds are drawn, so the window paints the
        // bar in the given colour.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * @param dark true：深色状态栏、浅色图标（夜间模式）；false：浅色状态栏、深色图标（API 23 起）
     */
    public static void setStatusBarDark(Activity activity, boolean dark) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so on older versions the bar is
        // left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            // Clearing the light flag gives light icons, and setting it gives dark icons. Other
            // visibility flags are kept.
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * 是否给导航栏着色：只有显示着虚拟导航栏时才着色
     */
    public static boolean isNavigationBarTinted() {
        // Any measured navigation bar height above 0 counts as a virtual bar being shown.
        return NavigationBarUtils.getNavigationBarHeight(App.getAppContext()) > 0;
    }
}
