/*
 * A horizontal title bar for settings screens, built in code. It holds a navigation button on the
 * left, a title that takes the remaining width, then an extra button and an action button on the
 * right. All three buttons start hidden, and each one appears only when its setter supplies an
 * icon and click listener. The background, text and icon colours come from the theme settings at
 * the moment of construction or of the setter call, so a later night-mode change does not restyle
 * an existing bar.
 */
package cn.zalnevik.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.model.config.ThemeSettings;

/**
 * 设置页的标题栏：左侧返回（导航）图标、标题，右侧附加按钮和操作按钮。
 * 按钮在设置图标之前不显示。
 */
public class BarView extends LinearLayout {

    private ImageView navigationView;
    private TextView titleView;
    private ImageView extraView;
    private ImageView actionView;

    public BarView(Context context) {
        super(context);
        init(context);
    }

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // A 48dp square is used both as the bar's minimum height and as each button's size.
        int size = dp(48);
        setMinimumHeight(size);
        boolean night = ThemeSettings.isNightMode();
        setBackgroundColor(ThemeSettings.getThemeColor());

        // The order of the addView calls fixes the left-to-right layout: navigation, title, extra,
        // action.
        navigationView = addButton(context, size);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(ResourceUtils.getTextColor(night));
        titleView.setSingleLine(true);
        titleView.setPadding(dp(12), 0, dp(12), 0);
        // A width of 0 with weight 1 makes the title absorb all the space the visible buttons
        // leave, so it shrinks as more buttons appear.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        extraView = addButton(context, size);
        actionView = addButton(context, size);
    }

    private ImageView addButton(Context context, int size) {
        ImageView button = new ImageView(context);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int padding = dp(12);
        button.setPadding(padding, padding, padding, padding);
        // GONE rather than INVISIBLE, so an unused button reserves no width and the title grows
        // into that space.
        button.setVisibility(GONE);
        addView(button, new LayoutParams(size, size));
        return button;
    }

    private int dp(int value) {
        // Adding 0.5 rounds to the nearest pixel instead of truncating. For example, 48dp at
        // density 1.33 is 63.84 + 0.5, which gives 64px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    /**
     * 左侧导航图标，点击交给 listener（通常是返回）
     */
    public void setNavigationIcon(int iconId, View.OnClickListener listener) {
        showButton(navigationView, iconId, listener);
    }

    /**
     * 右侧操作按钮（保存、更多菜单等）；listener 收到按钮本身，可作为弹出菜单的锚点
     */
    public void setActionButton(int iconId, View.OnClickListener listener) {
        showButton(actionView, iconId, listener);
    }

    /**
     * 操作按钮左边的第二个按钮
     */
    public void setExtraButton(int iconId, View.OnClickListener listener) {
        showButton(extraView, iconId, listener);
    }

    /**
     * Calling a setter again replaces the icon and listener of the same button rather than adding
     * a new one.
     */
    private void showButton(ImageView button, int iconId, View.OnClickListener listener) {
        button.setImageResource(iconId);
        // 图标按日间/夜间着色，与 BaseViewActivity.initHeader 的返回图标一致
        button.setColorFilter(ResourceUtils.getIconColor(ThemeSettings.isNightMode()));
        button.setOnClickListener(listener);
        button.setVisibility(VISIBLE);
    }
}
