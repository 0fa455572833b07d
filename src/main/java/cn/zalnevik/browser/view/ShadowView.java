/*
 * Full-screen layer that catches taps over the page while a panel is open: show(true) dims the
 * page, show(false) stays invisible yet still takes taps, and hide removes it from both layout and
 * touch.
 */
package cn.zalnevik.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 浮层（标签面板、菜单、标签概览、找到的内容、输入建议）打开时盖在网页上的一层，
 * 点按它关闭浮层（BrowserActivity 设的点击）。背景由布局给出，BrowserActivity 把它设为半透明
 */
public class ShadowView extends View {

    public ShadowView(Context context) {
        super(context);
    }

    public ShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param dim true 时压暗网页；false 时透明，只接住点按（找到的内容、背景图上的输入）
     */
    public void show(boolean dim) {
        // Alpha 0 only hides the drawing; a VISIBLE view still receives touches, which is what
        // lets the transparent mode catch taps.
        setAlpha(dim ? 1f : 0f);
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }
}
