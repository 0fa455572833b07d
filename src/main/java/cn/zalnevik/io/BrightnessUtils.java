/*
 * Applies a brightness level to an activity's window and remembers the last value set, so page
 * styling can read it back through getBrightness and formatBrightness. It also converts dp sizes
 * and reads the screen width from the application's display metrics.
 */
package cn.zalnevik.io;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import cn.zalnevik.App;

import java.util.Locale;

/**
 * 窗口亮度与尺寸换算
 */
public final class BrightnessUtils {

    // 最近一次设置的窗口亮度（0~1），页面模板按它调暗
    private static float brightness = 1.0f;

    private BrightnessUtils() {
    }

    /**
     * 设置窗口亮度
     *
     * @param level 0~1
     */
    public static void setBrightness(Activity activity, float level) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = level;
        window.setAttributes(params);
        // Stored after the window is updated and, being static, shared across all activities. It
        // is only the last value passed in, never read back from a window.
        brightness = level;
    }

    public static float getBrightness() {
        return brightness;
    }

    /**
     * 亮度写入页面（CSS），小数点不随系统语言变化；0~1 以外（如 -1 跟随系统）按 1 不调暗
     */
    public static String formatBrightness(float level) {
        // Out-of-range levels such as -1 become 1 before formatting: formatBrightness(-1f) gives
        // "1.00" and formatBrightness(0.456f) gives "0.46".
        float value = level < 0f || level > 1f ? 1f : level;
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * dp 转像素，四舍五入
     */
    public static int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds positive values to nearest: 10dp at density 2.625
        // is 26.25 + 0.5 = 26.75, giving 26.
        return (int) (dp * metrics().density + 0.5f);
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    private static DisplayMetrics metrics() {
        return App.getAppContext().getResources().getDisplayMetrics();
    }
}
