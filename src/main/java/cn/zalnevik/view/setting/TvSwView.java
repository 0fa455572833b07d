/*
 * A horizontal settings row with a title and a Switch, where tapping anywhere on the row flips the
 * switch. Every state report reaches the ViewToggleListener through one path, notifyToggled. A
 * user toggle goes through the switch's change listener, while setChecked either relies on that
 * listener or, when the state is unchanged, calls notifyToggled directly. So a listener set before
 * setup always receives the initial state, and one set afterwards does not.
 */
package cn.zalnevik.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.model.config.ThemeSettings;

/**
 * 设置行：左侧标题，右侧开关。点击整行也切换开关。
 * 状态改变（用户切换或 setChecked/setup 设定）都交给 ViewToggleListener，参数是这一行本身。
 */
public class TvSwView extends LinearLayout {

    private TextView titleView;
    private Switch switchView;
    private ViewToggleListener listener;

    public TvSwView(Context context) {
        super(context);
        init(context);
    }

    public TvSwView(Context context, AttributeSet attrs) {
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

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(ResourceUtils.getTextColor(ThemeSettings.isNightMode()));
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        switchView = new Switch(context);
        addView(switchView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Toggles from the switch itself, from a row click and from setChecked with a new state
        // all arrive here, so each change is reported exactly once.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifyToggled(isChecked);
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle() flips the state and fires the change listener above, so a row click
                // produces a single report.
                switchView.toggle();
            }
        });
    }

    public void setListener(ViewToggleListener listener) {
        this.listener = listener;
    }

    /**
     * 标题与初始状态；已设置 listener 时它会收到这个状态
     */
    public void setup(int titleId, boolean checked) {
        titleView.setText(titleId);
        // Because setChecked always reports, set the listener before calling setup if it has to
        // lay out dependent views for the initial state.
        setChecked(checked);
    }

    /**
     * 设定状态并通知 listener，状态未变也通知（展开/收起等依状态而定的界面随之更新）
     */
    public void setChecked(boolean checked) {
        // The Switch only fires its listener on a real change, so an unchanged state has to be
        // reported by hand. Otherwise setting true on a row already on would send nothing.
        if (switchView.isChecked() == checked) {
            notifyToggled(checked);
        } else {
            // 由开关的 OnCheckedChangeListener 通知
            switchView.setChecked(checked);
        }
    }

    private void notifyToggled(boolean checked) {
        if (listener != null) {
            // The row itself is passed, so one listener can tell rows apart by view id.
            listener.onViewToggled(this, checked);
        }
    }
}
