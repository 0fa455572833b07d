/*
 * Reads layout options for the start page, toolbars and shortcut icons from the shared PrefsStore,
 * and checks the start page's background image on disk. That image lives at the cache path
 * CachePaths derives from the key "meta:home", so hasBackground, isImageExists and
 * getBackgroundBitmap must use the same key to agree. Integer settings are percentages, defaulting
 * to 20 for the icon corner radius and 100 for text zoom.
 */
package cn.zalnevik.settings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import cn.zalnevik.App;
import cn.zalnevik.helper.PrefsStore;
import cn.zalnevik.io.CachePaths;

/**
 * 主页、背景图、工具栏与图标的布局设置
 */
public class LayoutSettings {

    /** 起始页；它的背景图存在 CachePaths.getCachePath(HOME) */
    private static final String HOME = "meta:home";

    private static final String KEY_HOMEPAGE = "HOMEPAGE";
    private static final String KEY_LIGHT_BACKGROUND = "LIGHT_BACKGROUND";
    private static final String KEY_TOP_BAR_SCROLL = "TOP_BAR_SCROLL";
    private static final String KEY_BOTTOM_BAR_SCROLL = "BOTTOM_BAR_SCROLL";
    private static final String KEY_ADDRESS_BAR_ON_HOME = "ADDRESS_BAR_ON_HOME";
    private static final String KEY_HIGHLIGHT_DISABLED = "HIGHLIGHT_DISABLED";
    private static final String KEY_SQUARE_ICON = "SQUARE_ICON";
    private static final String KEY_ICON_RADIUS = "ICON_RADIUS";
    private static final String KEY_TEXT_ZOOM = "TEXT_ZOOM";

    private static LayoutSettings instance;

    private LayoutSettings() {
    }

    public static LayoutSettings getInstance() {
        if (instance == null) {
            synchronized (LayoutSettings.class) {
                if (instance == null) {
                    instance = new LayoutSettings();
                }
            }
        }
        return instance;
    }

    private PrefsStore prefs() {
        return App.getConfigManager();
    }

    /**
     * 主页网址，默认为起始页 meta:home
     */
    public String getHomepage() {
        String url = prefs().getString(KEY_HOMEPAGE);
        // A homepage that was never set becomes "meta:home", so on a fresh install
        // hasBackground(getHomepage()) is true once an image has been saved.
        return url == null ? HOME : url;
    }

    /**
     * 以 key（如 "meta:home"）保存的图片是否存在
     */
    public boolean isImageExists(String key) {
        // isFile is false both for a missing path and for a directory, so a directory at that path
        // does not count as an image.
        return new File(CachePaths.getCachePath(key)).isFile();
    }

    /**
     * 起始页且设置了背景图时为 true
     */
    public boolean hasBackground(String url) {
        // Both checks are needed: any other url, even one with a cached image of its own, reports
        // no background.
        return HOME.equals(url) && isImageExists(HOME);
    }

    /**
     * 起始页的背景图；没有或无法解码时为 null
     */
    public Bitmap getBackgroundBitmap() {
        // Decodes the whole file at full size on the calling thread; BitmapFactory returns null
        // when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(CachePaths.getCachePath(HOME));
    }

    /**
     * 背景图较暗，其上的图标与文字用浅色
     */
    public boolean isLightBackground() {
        return prefs().getBooleanOrDefault(KEY_LIGHT_BACKGROUND, false);
    }

    /**
     * 顶部地址栏随页面滚动隐藏
     */
    public boolean isTopBarScroll() {
        return prefs().getBooleanOrDefault(KEY_TOP_BAR_SCROLL, false);
    }

    /**
     * 底部工具栏随页面滚动隐藏
     */
    public boolean isBottomBarScroll() {
        return prefs().getBooleanOrDefault(KEY_BOTTOM_BAR_SCROLL, false);
    }

    /**
     * 起始页也显示地址栏
     */
    public boolean isAddressBarOnHome() {
        return prefs().getBooleanOrDefault(KEY_ADDRESS_BAR_ON_HOME, false);
    }

    public boolean isHighlightDisabled() {
        return prefs().getBooleanOrDefault(KEY_HIGHLIGHT_DISABLED, false);
    }

    /**
     * 桌面快捷方式用圆角方形图标（否则为圆形）
     */
    public boolean isSquareIcon() {
        return prefs().getBooleanOrDefault(KEY_SQUARE_ICON, false);
    }

    /**
     * 圆角半径，占图标边长的百分比
     */
    public int getIconRadius() {
        // 20 means a radius of one fifth of the edge, e.g. 20 px on a 100 px icon.
        return prefs().getIntOrDefault(KEY_ICON_RADIUS, 20);
    }

    /**
     * 网页文字缩放（百分比）
     */
    public int getTextZoom() {
        // 100 shows text unscaled; 150 would make it one and a half times as large.
        return prefs().getIntOrDefault(KEY_TEXT_ZOOM, 100);
    }
}
