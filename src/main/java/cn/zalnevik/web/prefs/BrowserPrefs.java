/*
 * Holds one page's session values as string key-value pairs in memory, alongside three flags for
 * the page's tab state. Booleans are stored as the strings "true" and "false" and parsed back on
 * read, so a key written by putBool and a key written by put as text are read the same way.
 */
package cn.zalnevik.web.prefs;

import java.util.HashMap;

/**
 * 一个页面的会话值：网页应用经 meta.putSessionStorage 写入的键值（如 TOP_RIGHT_OBJECT、
 * OVERRIDE_LONG_CLICK_MENU）与浏览器对该页的状态；只在内存中，随页面销毁
 */
public class BrowserPrefs {

    private final HashMap<String, String> values = new HashMap<>();
    /**
     * Set when the page is opened in a background tab that is not yet shown.
     */
    private boolean background;
    private boolean preview;
    /**
     * Set for a restored tab whose URL is loaded only when the tab is displayed.
     */
    private boolean lazyLoad;

    /**
     * 在后台标签中打开，尚未显示
     */
    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean value) {
        background = value;
    }

    public void setPreview(boolean value) {
        preview = value;
    }

    /**
     * 恢复的标签页：显示时才加载网址
     */
    public boolean isLazyLoad() {
        return lazyLoad;
    }

    public void setLazyLoad(boolean value) {
        lazyLoad = value;
    }

    /**
     * 网页应用把会话设为受限（RESTRICTED 为 true）：后台也保持脚本，不弹登录框
     */
    public boolean isRestricted() {
        // A missing key counts as not restricted.
        return getBoolean("RESTRICTED", false);
    }

    public String getString(String key, String defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * 没有该值时返回 defaultValue（可以为 null）
     */
    public Boolean getBoolean(String key, Boolean defaultValue) {
        String value = values.get(key);
        // Boolean.valueOf returns true only for "true" in any letter case; any other stored text,
        // such as "1" or "yes", reads as false.
        return value == null ? defaultValue : Boolean.valueOf(value);
    }

    public void putBool(String key, boolean value) {
        values.put(key, String.valueOf(value));
    }

    /**
     * appId 为写入的网页应用；值为 null 时删除该键
     */
    public void put(String key, String value, String appId) {
        // A null value removes the key, so later reads return the caller's default instead of a
        // stored "null".
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
