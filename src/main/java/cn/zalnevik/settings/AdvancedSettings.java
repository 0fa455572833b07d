package cn.zalnevik.settings;

import cn.zalnevik.App;
import cn.zalnevik.database.AdRuleDao;
import cn.zalnevik.helper.PrefsStore;

/**
 * 广告拦截的设置
 */
public class AdvancedSettings {

    private static final String KEY_AD_BLOCK = "AD_BLOCK";
    private static final String KEY_AD_CACHE = "AD_CACHE";
    private static final String KEY_GROUP_MODE = "ADB_GROUP_MODE";
    private static final String KEY_BLOCK_LOG = "BLOCK_LOG";
    private static final String KEY_BLOCK_TRACK = "BLOCK_TRACK";
    private static final String KEY_DEFAULT_SOURCES = "ADB_DEFAULT_SOURCES";

    private static AdvancedSettings instance;

    private AdvancedSettings() {
    }

    public static AdvancedSettings getInstance() {
        if (instance == null) {
            synchronized (AdvancedSettings.class) {
                if (instance == null) {
                    instance = new AdvancedSettings();
                }
            }
        }
        return instance;
    }

    private PrefsStore prefs() {
        return App.getConfigManager();
    }

    public boolean isAdBlockEnabled() {
        return prefs().getBooleanOrDefault(KEY_AD_BLOCK, true);
    }

    public void setAdBlockEnabled(boolean enabled) {
        prefs().putBoolean(KEY_AD_BLOCK, enabled);
    }

    public boolean isAdCacheEnabled() {
        return prefs().getBooleanOrDefault(KEY_AD_CACHE, true);
    }

    public void setAdCacheEnabled(boolean enabled) {
        prefs().putBoolean(KEY_AD_CACHE, enabled);
    }

    /**
     * 把拦截下的请求记入拦截记录（BlockRecordDao）
     */
    public boolean isLogEnabled() {
        return prefs().getBooleanOrDefault(KEY_BLOCK_LOG, true);
    }

    public void setLogEnabled(boolean enabled) {
        prefs().putBoolean(KEY_BLOCK_LOG, enabled);
    }

    /**
     * 拦截设置页的“通知跟踪”开关
     */
    public boolean isTrackEnabled() {
        return prefs().getBooleanOrDefault(KEY_BLOCK_TRACK, false);
    }

    public void setTrackEnabled(boolean enabled) {
        prefs().putBoolean(KEY_BLOCK_TRACK, enabled);
    }

    /**
     * 规则分组方式："type" 按类型，"host" 按网站（默认）
     */
    public String getAdbGroupMode() {
        String mode = prefs().getString(KEY_GROUP_MODE);
        return mode == null ? "host" : mode;
    }

    public void setAdbGroupMode(String mode) {
        prefs().putString(KEY_GROUP_MODE, mode);
    }

    /**
     * 默认的规则来源是否已装入（只在首次运行时装入一次）
     */
    public boolean isDefaultSourcesLoaded() {
        return prefs().getBooleanOrDefault(KEY_DEFAULT_SOURCES, false);
    }

    public void setDefaultSourcesLoaded(boolean loaded) {
        prefs().putBoolean(KEY_DEFAULT_SOURCES, loaded);
    }

    /**
     * 用户自己的规则条数（数据库中的规则）
     */
    public int getRuleCount() {
        return AdRuleDao.getInstance().getAll().size();
    }

    /**
     * 把已改的设置立即写入磁盘（界面将被回收时调用）
     */
    public void save() {
        prefs().commit();
    }
}
