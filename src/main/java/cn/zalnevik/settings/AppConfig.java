/*
 * Keeps account, expiry, experience and point values in the shared PrefsStore returned by
 * App.getConfigManager(), and works out the distribution channel from the package that installed
 * the app. Each accessor reads or writes the store afresh, so the singleton holds no state of its
 * own and sees values written under the same keys by any other code at once. isPlay, isOfficial
 * and isAudit each query the installer on every call and split all installs into three groups that
 * never overlap.
 */
package cn.zalnevik.settings;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.zalnevik.App;
import cn.zalnevik.helper.PrefsStore;

/**
 * 账号、使用期限、经验与积分等应用状态（原样保存），以及由安装来源判断的发行渠道
 */
public class AppConfig {

    private static final String KEY_EXP = "APP_EXP";
    private static final String KEY_POINT = "APP_POINT";
    private static final String KEY_LAST_VERSION = "LAST_VERSION";
    private static final String KEY_DEADLINE = "DEADLINE";
    private static final String KEY_USERNAME = "USERNAME";
    private static final String KEY_PASSWORD = "PASSWORD";

    private static final String PLAY_STORE = "com.android.vending";
    private static final String COOLAPK = "com.coolapk.market";

    /**
     * Created on the first getInstance call; every later call returns the same object.
     */
    private static AppConfig instance;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        if (instance == null) {
            synchronized (AppConfig.class) {
                if (instance == null) {
                    instance = new AppConfig();
                }
            }
        }
        return instance;
    }

    private PrefsStore prefs() {
        return App.getConfigManager();
    }

    /**
     * 经验：每次启动加 1，页面也可加
     */
    public void addExp(int exp) {
        // Adds to the stored total: with 5 stored, addExp(1) writes 6, and a negative argument
        // lowers it.
        prefs().putInt(KEY_EXP, getExp() + exp);
    }

    public int getExp() {
        return prefs().getInt(KEY_EXP);
    }

    public void addPoint(int point) {
        // Same read-then-write as addExp, on the separate points key.
        prefs().putInt(KEY_POINT, getPoint() + point);
    }

    public int getPoint() {
        return prefs().getInt(KEY_POINT);
    }

    /**
     * 最近一次提示过的新版本号
     */
    public int getLastVersion() {
        return prefs().getInt(KEY_LAST_VERSION);
    }

    public void setLastVersion(int version) {
        prefs().putInt(KEY_LAST_VERSION, version);
    }

    /**
     * 使用期限（毫秒时间）
     */
    public void setDeadline(long deadline) {
        // Stored as given; no method of this class reads it back.
        prefs().putLong(KEY_DEADLINE, deadline);
    }

    public String getUsername() {
        return prefs().getString(KEY_USERNAME);
    }

    public void setUsername(String username) {
        prefs().putString(KEY_USERNAME, username);
    }

    public void setPassword(String password) {
        // Kept as the exact string passed in, under KEY_PASSWORD, and returned unchanged by
        // getPassword.
        prefs().putString(KEY_PASSWORD, password);
    }

    public String getPassword() {
        return prefs().getString(KEY_PASSWORD);
    }

    /**
     * 安装本应用的程序包名；无法得知时为 null
     */
    private String getInstaller() {
        Context context = App.getAppContext();
        try {
            // getInstallerPackageName throws IllegalArgumentException for a package that is not
            // installed, which is mapped to null here; it also returns null when no installer was
            // recorded.
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * 由 Google Play 安装
     */
    public boolean isPlay() {
        return PLAY_STORE.equals(getInstaller());
    }

    /**
     * 官网版：不经应用商店，直接安装（无来源或系统的安装程序）
     */
    public boolean isOfficial() {
        String installer = getInstaller();
        // A null installer, or a name ending in ".packageinstaller" such as the system package
        // installer, counts as the official build.
        return installer == null || installer.endsWith(".packageinstaller");
    }

    /**
     * 由 Google Play 以外的应用商店安装，按商店审核的要求收起部分内容
     */
    public boolean isAudit() {
        // Any other installer, e.g. com.coolapk.market, is the audit case; since isPlay and
        // isOfficial cannot both be true, exactly one of the three checks holds for any install.
        return !isOfficial() && !isPlay();
    }

    public boolean isCoolapkInstalled() {
        try {
            // Flag 0 asks for no extra package details; only whether NameNotFoundException is
            // thrown matters.
            App.getAppContext().getPackageManager().getPackageInfo(COOLAPK, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
