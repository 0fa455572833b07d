/*
 * Stores whether history is recorded, plus the reader panel switch, colours and font size, in the
 * shared PrefsStore. Colour getters go through a private helper that substitutes a fixed default
 * when the key is missing, so they never return null. There are no colour setters here, so these
 * values change only through writes under the same key strings.
 */
package cn.zalnevik.settings;

import cn.zalnevik.App;
import cn.zalnevik.helper.PrefsStore;

/**
 * 历史记录开关与阅读模式的颜色、字号
 */
public class HistorySettings {

    private static final String KEY_HISTORY = "HISTORY_ENABLED";
    private static final String KEY_READER_PANEL = "READER_PANEL";
    private static final String KEY_READER_COLOR = "READER_COLOR";
    private static final String KEY_BACKGROUND_COLOR = "READER_BACKGROUND_COLOR";
    private static final String KEY_FONT_COLOR = "READER_FONT_COLOR";
    private static final String KEY_FONT_SIZE = "READER_FONT_SIZE";

    private static HistorySettings instance;

    private HistorySettings() {
    }

    public static HistorySettings getInstance() {
        if (instance == null) {
            synchronized (HistorySettings.class) {
                if (instance == null) {
                    instance = new HistorySettings();
                }
            }
        }
        return instance;
    }

    private PrefsStore prefs() {
        return App.getConfigManager();
    }

    private String getString(String key, String defaultValue) {
        String value = prefs().getString(key);
        // Only null triggers the default; a stored "" is returned as is, so callers may receive an
        // empty colour string.
        return value == null ? defaultValue : value;
    }

    public boolean isHistoryEnabled() {
        // History recording is on unless the key was set to false.
        return prefs().getBooleanOrDefault(KEY_HISTORY, true);
    }

    public void setHistoryEnabled(boolean enabled) {
        prefs().putBoolean(KEY_HISTORY, enabled);
    }

    /**
     * 阅读类页面显示阅读面板
     */
    public boolean isReaderPanelEnabled() {
        return prefs().getBooleanOrDefault(KEY_READER_PANEL, true);
    }

    /**
     * 日间阅读页的栏颜色，如 "#ffffff"（与日间阅读页的白底一致）
     */
    public String getReaderColor() {
        // Colours are "#rrggbb" hex strings, as the defaults show.
        return getString(KEY_READER_COLOR, "#ffffff");
    }

    /**
     * 夜间阅读页的背景色
     */
    public String getBackgroundColor() {
        // "#222222" when never set, matching the dark night page.
        return getString(KEY_BACKGROUND_COLOR, "#222222");
    }

    public String getFontColor() {
        return getString(KEY_FONT_COLOR, "#888888");
    }

    /**
     * 阅读页字号（px）
     */
    public int getFontSize() {
        // 18 when never set.
        return prefs().getIntOrDefault(KEY_FONT_SIZE, 18);
    }
}
