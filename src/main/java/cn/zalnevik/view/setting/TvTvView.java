/*
 * A horizontal settings row with a title on the left and its current value on the right, in
 * smaller faded text, meant to be clicked as a whole. Callers set the title from a resource and
 * the value as a string. Colours follow the night-mode setting read once at construction.
 */
package cn.zalnevik.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.model.config.ThemeSettings;

/**
 * 设置行：左侧标题，右侧取值文字。整行可点击（View.setOnClickListener）。
 */
public class TvTvView extends LinearLayout {

    private TextView titleView;
    private TextView valueView;

    public TvTvView(Context context) {
        super(context);
        init(context);
    }

    public TvTvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        setPadding(padding, 0, padding, 0);
        setMinimumHeight((int) (52 * density));

        // The night flag is read once so that both text views use the same theme even if the
        // setting changes during construction.
        boolean night = ThemeSettings.isNightMode();
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(ResourceUtils.getTextColor(night));
        // The zero-width weighted title takes whatever the value does not need, so the value stays
        // fully visible and a long title wraps instead.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        valueView = new TextView(context);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        valueView.setTextColor(ResourceUtils.getTextColor(night));
        // The value uses the same colour as the title but at 60% opacity, which marks it as
        // secondary.
        valueView.setAlpha(0.6f);
        // The value stays on one line so a long value cannot make the row taller.
        valueView.setSingleLine(true);
        addView(valueView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setValue(String value) {
        valueView.setText(value);
    }
}
