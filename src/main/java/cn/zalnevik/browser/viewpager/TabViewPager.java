/*
 * Outer pager with one page per tab that ignores finger swipes entirely and changes page only from
 * code.
 */
package cn.zalnevik.browser.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 外层的标签分页：每页是一个标签（它自己的 TouchViewPager）。
 * 换标签只由 BrowserActivity.switchTab 等代码完成（它同时更新标签列表与各栏），
 * 所以不响应手指的左右滑动，切换也不播放滑动动画
 */
public class TabViewPager extends ViewPager {

    public TabViewPager(Context context) {
        super(context);
    }

    public TabViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 触摸全部留给当前标签里的网页
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public void setCurrentItem(int item) {
        // The one-argument form always jumps without the scroll animation; the two-argument form
        // is not overridden and still honours its flag.
        super.setCurrentItem(item, false);
    }
}
