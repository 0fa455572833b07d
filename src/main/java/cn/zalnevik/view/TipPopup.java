/*
 * Bottom tip bar that shows itself in its constructor, so the anchor must already be attached to a
 * window when it is created; callers then attach click handlers through the two getters.
 */
package cn.zalnevik.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.io.BrightnessUtils;
import cn.zalnevik.io.NavigationBarUtils;

/**
 * 底部的提示条：一句提示、一个动作和关闭图标。创建即在 anchor 所在窗口的底部弹出，
 * 调用方给动作与关闭图标设点击（通常都要 dismiss）；它不抢焦点，点外面也不关闭。
 */
public class TipPopup extends PopupWindow {

    private View actionView;
    private View iconView;

    public TipPopup(Context context, int messageRes, View anchor) {
        View content = LayoutInflater.from(context).inflate(R.layout.popup_tip, null);
        ((TextView) content.findViewById(R.id.tip_message)).setText(messageRes);
        // Kept in fields because the popup is already showing when the constructor returns, which
        // leaves the getters as the only way to reach these views.
        actionView = content.findViewById(R.id.tip_action);
        iconView = content.findViewById(R.id.tip_close);

        setContentView(content);
        // 屏宽的 90%
        setWidth((int) (BrightnessUtils.getScreenWidth() * 0.9));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.PopupAnimation);
        // 与 CountdownPopup 同高：底栏与导航栏之上
        showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                BrightnessUtils.dpToPx(64.0F) + NavigationBarUtils.getNavigationBarHeight(context));
    }

    public View getActionView() {
        return actionView;
    }

    public View getIconView() {
        return iconView;
    }
}
