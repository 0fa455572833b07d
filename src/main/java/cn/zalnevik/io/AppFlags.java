/*
 * Holds build-time constants that other code reads through static getters. Every flag is a static
 * final value, so each is* method returns the same answer for the whole life of the process. Only
 * getVersionName and getVersionCode look anything up at run time. They ask the package manager
 * about this app's own package through the application context, and fall back to the version
 * constant or to 0 when the lookup throws.
 */
package cn.zalnevik.io;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.zalnevik.App;

/**
 * 构建时确定的发行开关与版本。均为常量：没有设置项，运行时无法更改
 */
public final class AppFlags {

    // 版本号，服务器地址中的一段（见 AppUrls）
    public static final String version = "1.0";
    // 向服务器查询期限时的应用类型
    public static final String appType = "browser";

    // 发行版本
    private static final int EDITION_STANDARD = 0;
    private static final int EDITION_ONE = 1;
    private static final int EDITION_TWO = 2;
    private static final int EDITION_LITE = 3;
    private static final int EDITION_BETA = 4;
    /**
     * Exactly one edition is active, because each edition check compares this single value. With
     * it set to EDITION_STANDARD, isEditionOne, isEditionTwo, isLiteEdition and isBetaEdition all
     * return false.
     */
    private static final int EDITION = EDITION_STANDARD;

    // 应用商店版（商店版与 Play 同时开启时不检查更新）
    private static final boolean STORE_BUILD = false;
    // 审核模式：下载改为在阅读页打开
    private static final boolean AUDIT_MODE = false;
    // 启动页：true 浏览器，false 阅读首页
    private static final boolean BROWSER_STARTUP = true;
    // 保存网页后分享时可选应用
    private static final boolean FEATURE_ENABLED = true;
    // 阅读首页显示添加按钮
    private static final boolean ADD_ENABLED = true;
    // 返回键一次即退出（否则两秒内按两次）
    private static final boolean SIMPLE_EXIT = false;
    // 下载条目用紧凑布局
    private static final boolean COMPACT_LAYOUT = false;
    private static final boolean WIDE_LAYOUT = false;

    private AppFlags() {
    }

    /**
     * @return 安装包的版本名，没有时为 version
     */
    public static String getVersionName() {
        Context context = App.getAppContext();
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be null when the package declares none, so the version constant
            // stands in. versionCode below is a primitive and needs no such check.
            return name == null ? version : name;
        } catch (PackageManager.NameNotFoundException e) {
            return version;
        }
    }

    /**
     * @return 安装包的版本号（如上传插件时的最低应用版本），无法得知时为 0
     */
    public static int getVersionCode() {
        Context context = App.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 doubles as the answer for a failed lookup, so a caller cannot tell that case from
            // a package that really declares code 0.
            return 0;
        }
    }

    public static boolean isBrowserStartup() {
        return BROWSER_STARTUP;
    }

    public static boolean isStoreBuild() {
        return STORE_BUILD;
    }

    public static boolean isAuditMode() {
        return AUDIT_MODE;
    }

    public static boolean isEditionOne() {
        return EDITION == EDITION_ONE;
    }

    public static boolean isEditionTwo() {
        return EDITION == EDITION_TWO;
    }

    public static boolean isLiteEdition() {
        return EDITION == EDITION_LITE;
    }

    public static boolean isBetaEdition() {
        return EDITION == EDITION_BETA;
    }

    public static boolean isFeatureEnabled() {
        return FEATURE_ENABLED;
    }

    public static boolean isAddEnabled() {
        return ADD_ENABLED;
    }

    public static boolean isSimpleExit() {
        return SIMPLE_EXIT;
    }

    public static boolean isCompactLayout() {
        return COMPACT_LAYOUT;
    }

    public static boolean isWideLayout() {
        return WIDE_LAYOUT;
    }
}
