/*
 * Compares the running Android API level with fixed version codes so callers can pick behaviour
 * that only newer systems need.
 */
package cn.zalnevik.io;

import android.os.Build;

/**
 * 系统版本判断
 */
public final class VersionChecker {

    private VersionChecker() {
    }

    // Android 6.0 起运行时申请权限
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // Android 8.0 起安装未知应用需单独授权
    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
