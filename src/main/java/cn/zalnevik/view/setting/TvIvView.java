/*
 * A horizontal settings row with a title on the left and an optional tinted icon on the right,
 * meant to be clicked as a whole. The two setup overloads either hide the icon or set, tint and
 * show it, so the same row can be switched between both forms.
 */
package cn.zalnevik.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.model.config.ThemeSettings;

/**
 * 设置行：左侧标题，右侧图标。整行可点击（View.setOnClickListener）。
 */
public class TvIvView extends LinearLayout {

    private TextView titleView;
    private ImageView iconView;

    public TvIvView(Context context) {
        super(context);
        init(context);
    }

    public TvIvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        setPadding(padding, 0, padding, 0);
        // The 52dp minimum keeps every row at one touch-friendly height even when the title is
        // short.
        setMinimumHeight((int) (52 * density));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(ResourceUtils.getTextColor(ThemeSettings.isNightMode()));
        // Weight 1 with zero width pushes the icon to the right edge.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        int size = (int) (24 * density);
        iconView = new ImageView(context);
        // Hidden until setup(titleId, iconId), so a row that only ever gets a title shows no empty
        // gap.
        iconView.setVisibility(GONE);
        addView(iconView, new LayoutParams(size, size));
    }

    /**
     * 只有标题，不显示图标
     */
    public void setup(int titleId) {
        titleView.setText(titleId);
        // Hiding the icon here again lets a row that once showed an icon be reset to text only.
        iconView.setVisibility(GONE);
    }

    /**
     * 标题和右侧图标（按日间/夜间着色）
     */
    public void setup(int titleId, int iconId) {
        titleView.setText(titleId);
        iconView.setImageResource(iconId);
        // The tint is read at each call, so calling setup again after a night-mode change
        // recolours the icon.
        iconView.setColorFilter(ResourceUtils.getIconColor(ThemeSettings.isNightMode()));
        iconView.setVisibility(VISIBLE);
    }
}
