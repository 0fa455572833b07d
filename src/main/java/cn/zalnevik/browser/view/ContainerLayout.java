/*
 * Adds nothing to CoordinatorLayout; the three constructors only pass their arguments through, so
 * the layout can be created in code or inflated from XML.
 */
package cn.zalnevik.browser.view;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;

/**
 * 浏览器主界面的根布局（browser_content 的 ll_container_layout）。
 * 是 CoordinatorLayout：地址栏（AppBarLayout）随网页滚动收起，网页区与工具栏按各自的行为跟随；
 * 地址栏、标签面板、工具栏与各浮层由 BrowserActivity 加进来
 */
public class ContainerLayout extends CoordinatorLayout {

    public ContainerLayout(Context context) {
        super(context);
    }

    public ContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
