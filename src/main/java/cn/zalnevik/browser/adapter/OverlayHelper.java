/*
 * Keeps one process-wide flag for whether the start-page edit overlay is open, shared by every
 * start page; callers read it, set it directly, or clear it with reset.
 */
package cn.zalnevik.browser.adapter;

/**
 * 起始页的编辑浮层是否打开：长按起始页的快捷方式打开（StartPageView），
 * 返回键与 closePanel 把它关上（BrowserActions.disableLightMode），设置改动后 reset。
 * 所有起始页共用这一个状态
 */
public class OverlayHelper {

    private static boolean active = false;

    private OverlayHelper() {
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean value) {
        active = value;
    }

    /**
     * 回到未打开
     */
    public static void reset() {
        active = false;
    }
}
