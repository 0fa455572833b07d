/*
 * Adds an optional checkbox to AlertBuilder's view; the confirm callback reads isChecked, which
 * reflects the box only after show has built the view.
 */
package cn.zalnevik.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import cn.zalnevik.browser.R;

/**
 * 确认对话框，可带一个勾选项（setDetail 的文字），确定后由监听器读取 isChecked
 */
public class ChoiceDialog extends AlertBuilder {
    private String detail;
    private CheckBox choiceView;

    public ChoiceDialog(Context context) {
        super(context);
    }

    /** 显示勾选项，文字为 detail */
    public void setDetail(String detail) {
        this.detail = detail;
    }

    /** 勾选项是否勾上；没有勾选项时为 false */
    public boolean isChecked() {
        return choiceView != null && choiceView.isChecked();
    }

    @Override
    protected View createView() {
        // Super runs first, so the message and inputs exist before the checkbox is looked up in
        // the same view.
        View view = super.createView();
        choiceView = (CheckBox) view.findViewById(R.id.dialog_choice);
        if (detail != null) {
            choiceView.setText(detail);
            choiceView.setVisibility(View.VISIBLE);
        } else {
            // Dropped so isChecked reports false when no detail was set.
            choiceView = null;
        }
        return view;
    }
}
