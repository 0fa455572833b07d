/*
 * A vertical settings row with a label above a text input, built in code. Callers set the label,
 * or the label and a hint, seed the text, and later read the trimmed input. Colours follow the
 * night-mode setting read when the row is constructed.
 */
package cn.zalnevik.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.model.config.ThemeSettings;

/**
 * 设置行：上方标题，下方输入框。
 */
public class TvEtView extends LinearLayout {

    private TextView labelView;
    private EditText editText;

    public TvEtView(Context context) {
        super(context);
        init(context);
    }

    public TvEtView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        // Pixel sizes truncate toward zero. At density 2.625, 16dp gives 42px and 8dp gives 21px.
        int padding = (int) (16 * density);
        setPadding(padding, (int) (8 * density), padding, (int) (8 * density));

        // One colour is read once and shared by the label and the input text, so both match the
        // theme active at creation.
        int textColor = ResourceUtils.getTextColor(ThemeSettings.isNightMode());
        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelView.setTextColor(textColor);
        addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editText = new EditText(context);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        editText.setTextColor(textColor);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLabel(int resId) {
        labelView.setText(resId);
    }

    /**
     * 标题与输入框的提示文字
     */
    public void setTitleAndHint(int titleId, int hintId) {
        labelView.setText(titleId);
        // The hint appears only while the input is empty.
        editText.setHint(hintId);
    }

    public void setText(String text) {
        editText.setText(text);
    }

    /**
     * 输入的文字，去掉首尾空白；未输入时为 ""
     */
    public String getText() {
        // Surrounding spaces are removed, so "  a b " returns "a b", and input made only of spaces
        // returns "".
        return editText.getText().toString().trim();
    }
}
