/*
 * Decides whether the device shows a soft navigation bar and how tall it is, and toggles
 * full-screen mode on an activity. hasSoftNavigationBar gates each public method; it reads a
 * framework resource that a system property can override. isNavigationBarShown then checks a
 * settings value under a brand-dependent key, where a value of 1 means the bar is hidden. The key
 * is chosen once, when the class loads.
 */
package cn.zalnevik.io;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * 虚拟按键相关工具
 */
public class NavigationBarUtils {

    private static String navigationBarSettingKey = getNavigationBarKey();

    /**
     * 获取导航栏高度
     *
     * @param context 上下文
     * @return 导航栏高度
     */
    public static int getNavigationBarHeight(Context context) {
        // Returns 0 when the bar is absent or hidden; otherwise it returns the system dimension,
        // which can still be 0.
        if (isNavigationBarShown(context)) {
            return getNavigationBarHeightValue(context);
        } else {
            return 0;
        }
    }

    /**
     * 不同手机获取虚拟机底部栏高度的设置键名可能不同
     *
     * @return key
     */
    private static String getNavigationBarKey() {
        String key;
        // Two brand pairs get their own key. Every other brand, unknown ones included, falls back
        // to the default key, which the first pair also uses.
        String brand = Build.BRAND.toLowerCase();
        if ("huawei".equals(brand) || "honor".equals(brand)) {
            key = "navigationbar_is_min";
        } else if ("xiaomi".equals(brand) || "redmi".equals(brand)) {
            key = "force_fsg_nav_bar";
        } else if ("vivo".equals(brand) || "oppo".equals(brand)) {
            key = "navigation_gesture_on";
        } else {
            key = "navigationbar_is_min";
        }
        return key;
    }

    /**
     * 进入全屏模式 隐藏顶部状态栏和底部导航栏
     */
    public static void enterFullscreen(Activity activity) {
        if (hasSoftNavigationBar(activity)) {
            Window window = activity.getWindow();
            // Does nothing without a soft navigation bar. The hide flags remove both bars, the
            // layout flags keep content sized as if they were hidden, and IMMERSIVE lets an edge
            // swipe bring them back.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        }
    }

    /**
     * 退出全屏模式 显示顶部状态栏和底部导航栏
     */
    public static void exitFullscreen(Activity activity) {
        if (hasSoftNavigationBar(activity)) {
            Window window = activity.getWindow();
            // Keeps LAYOUT_STABLE and IMMERSIVE but drops the hide and full-screen layout flags,
            // so both bars return and content no longer extends under them.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }


    /**
     * 是否要显示虚拟按键
     */
    private static boolean isNavigationBarShown(Context context) {
        //判断是否存在虚拟按键
        boolean isNavigationShown = false;
        if (hasSoftNavigationBar(context)) {
            int result;
            // Below Lollipop the key is read from the system table; on newer versions it is read
            // from the secure table for two brands and from the global table for the rest. A
            // missing key reads as 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                result = Settings.System.getInt(context.getContentResolver(),
                        navigationBarSettingKey, 0);
            } else {
                String brand = Build.BRAND.toLowerCase();
                if ("vivo".equals(brand) || "oppo".equals(brand)) {
                    result = Settings.Secure.getInt(context.getContentResolver(),
                            navigationBarSettingKey, 0);
                } else {
                    result = Settings.Global.getInt(context.getContentResolver(),
                            navigationBarSettingKey, 0);
                }
            }
            // Only 1 means hidden; 0 (the default) and any other value mean shown.
            if (result == 1) {
                isNavigationShown = false;
            } else {
                isNavigationShown = true;
            }
        }
        return isNavigationShown;
    }


    /**
     * 获取虚拟功能键高度
     *
     * @param context 上下文
     * @return 高度
     */
    private static int getNavigationBarHeightValue(Context context) {
        //判断是否存在物理按键
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();//物理
        Resources resources = context.getResources();
        // Gives 0 when the framework has no navigation_bar_height dimension or the device has a
        // permanent menu key.
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        int result = 0;
        if (resourceId > 0) {
            if (!hasMenuKey) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }

    /**
     * 是否存在虚拟按键
     *
     * @param context 上下文
     * @return 是否存在虚拟按键
     */
    private static boolean hasSoftNavigationBar(Context context) {
        boolean hasSoftwareKeys = false;

        Resources resources = context.getResources();
        // If the framework defines config_showNavigationBar, its value is the starting point;
        // otherwise the absence of a permanent menu key means soft keys.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id != 0) {
            hasSoftwareKeys = resources.getBoolean(id);

            try {
                // SystemProperties is not public API, so it is read by reflection. A
                // qemu.hw.mainkeys value of "1" forces false and "0" forces true. Any other value
                // keeps the resource result, as does a reflection failure, which is only printed.
                Class<?> forName = Class.forName("android.os.SystemProperties");
                Method method = forName.getDeclaredMethod("get", String.class);
                method.setAccessible(true);
                String qemu_hw_mainkeys = (String) method.invoke(null, "qemu.hw.mainkeys");
                if ("1".equals(qemu_hw_mainkeys)) {
                    hasSoftwareKeys = false;
                } else if ("0".equals(qemu_hw_mainkeys)) {
                    hasSoftwareKeys = true;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            hasSoftwareKeys = !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
        return hasSoftwareKeys;
    }
}
