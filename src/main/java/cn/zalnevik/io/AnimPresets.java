/*
 * Shared view animations, each created once when the class loads. Every field is a single
 * Animation object, so all views that start it use the same instance and its settings.
 */
package cn.zalnevik.io;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

/**
 * 共用的视图动画
 */
public final class AnimPresets {

    // 地址栏高亮闪烁
    public static final Animation flash = flash();
    // 标签面板自底部滑入、滑出
    public static final Animation panelShow = slide(1f, 0f, 0f, 1f);
    public static final Animation panelHide = slide(0f, 1f, 1f, 0f);
    // 缩放条淡入、淡出
    public static final Animation seekShow = fade(0f, 1f);
    public static final Animation seekHide = fade(1f, 0f);

    private AnimPresets() {
    }

    /**
     * Fades to 0.3 alpha over 300 ms and repeats once in reverse, so the whole flash takes 600 ms
     * and ends fully opaque.
     */
    private static Animation flash() {
        Animation anim = new AlphaAnimation(1f, 0.3f);
        anim.setDuration(300);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(1);
        return anim;
    }

    /**
     * A 200 ms fade between the two alpha values.
     */
    private static Animation fade(float from, float to) {
        Animation anim = new AlphaAnimation(from, to);
        anim.setDuration(200);
        return anim;
    }

    /**
     * The Y offsets are fractions of the view's own height. For example, fromY 1 starts one full
     * height below the final place. The set shares one interpolator, and its 250 ms duration
     * applies to both the move and the fade.
     */
    private static Animation slide(float fromY, float toY, float fromAlpha, float toAlpha) {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY));
        set.addAnimation(new AlphaAnimation(fromAlpha, toAlpha));
        set.setDuration(250);
        return set;
    }
}
