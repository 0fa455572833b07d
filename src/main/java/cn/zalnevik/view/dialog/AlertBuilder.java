/*
 * Collects dialog settings in fields and builds a platform AlertDialog only when show is called.
 * show calls createView, which inflates the message and input fields and keeps the visible
 * EditTexts in fields. getInputText and getSecondInputText therefore read live text only after
 * show, and return null for a field that was never enabled. All three buttons share one click
 * listener that passes the button to the DialogCallback, and a dismiss listener reports every
 * close. Subclasses extend createView to add their own views.
 */
package cn.zalnevik.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.zalnevik.browser.R;

/**
 * 提示对话框：标题、消息、至多两个输入框和确定/取消/中间三个按钮，按钮结果交给回调
 */
public class AlertBuilder {

    /**
     * 按钮回调，只覆盖用到的方法。回调在对话框关闭前执行，此时仍可读取输入。
     * 返回键或点击外部只关闭对话框，不调用 onCancel（要知道请用 setOnCancelListener）。
     */
    public static abstract class DialogCallback {
        /** 确定按钮 */
        public void onConfirm() {
        }

        /** 取消按钮 */
        public void onCancel() {
        }

        /** 中间按钮（setNeutralButton 设置后才显示） */
        public void onNeutral() {
        }

        /** 对话框关闭，无论因何关闭 */
        public void onDismiss() {
        }
    }

    /** 只关心确定按钮的回调 */
    public interface OnConfirmListener {
        void onConfirm();
    }

    protected final Context context;
    private CharSequence title;
    private CharSequence message;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private CharSequence neutralText;
    private boolean cancelable = true;
    private DialogInterface.OnCancelListener cancelListener;
    /**
     * Null means the buttons only close the dialog. setCallback and setOnConfirmListener both
     * write this field, so whichever is called last wins.
     */
    private DialogCallback callback;

    // 第一个输入框：用过它的任一设置方法才显示
    private boolean inputShown;
    private String inputText;
    private CharSequence hint;
    /**
     * 0 or less means no length limit.
     */
    private int maxLength;
    private int inputType = InputType.TYPE_CLASS_TEXT;
    // 第二个输入框（如密码）
    private boolean secondShown;
    private String secondText;
    private String secondHint;

    private EditText inputView;
    private EditText secondView;

    public AlertBuilder(Context context) {
        this.context = context;
        // Default button texts; the button setters or setSingleButton may replace them.
        positiveText = context.getString(R.string.dialog_ok);
        negativeText = context.getString(R.string.dialog_cancel);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle(int resId) {
        title = context.getString(resId);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessage(int resId) {
        message = context.getString(resId);
    }

    public void setInputText(String text) {
        inputText = text;
        inputShown = true;
    }

    public void setHint(String hint) {
        this.hint = hint;
        inputShown = true;
    }

    public void setHint(int resId) {
        setHint(context.getString(resId));
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        inputShown = true;
    }

    /**
     * 第一个输入框的 InputType；只给了变体（如 TYPE_TEXT_VARIATION_VISIBLE_PASSWORD）时按文本类
     */
    public void setInputType(int type) {
        // TYPE_MASK_CLASS picks the class bits; e.g. TYPE_TEXT_VARIATION_PASSWORD given alone has
        // no class bits and gains TYPE_CLASS_TEXT.
        if ((type & InputType.TYPE_MASK_CLASS) == 0) {
            type |= InputType.TYPE_CLASS_TEXT;
        }
        inputType = type;
        inputShown = true;
    }

    public void setSecondInputText(String text) {
        secondText = text;
        secondShown = true;
    }

    public void setSecondInputHint(String hint) {
        secondHint = hint;
        secondShown = true;
    }

    /** 第一个输入框的文字；未显示输入框时为 null */
    public String getInputText() {
        return inputView == null ? null : inputView.getText().toString();
    }

    public String getSecondInputText() {
        return secondView == null ? null : secondView.getText().toString();
    }

    public void setPositiveButton(int resId) {
        positiveText = context.getString(resId);
    }

    public void setNegativeButton(int resId) {
        negativeText = context.getString(resId);
    }

    public void setNeutralButton(int resId) {
        neutralText = context.getString(resId);
    }

    /** 只留确定按钮 */
    public void setSingleButton() {
        // The positive button has no such switch; show always adds it.
        negativeText = null;
        neutralText = null;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /** 返回键或点击外部关闭时 */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    public void setOnConfirmListener(final OnConfirmListener listener) {
        callback = new DialogCallback() {
            @Override
            public void onConfirm() {
                listener.onConfirm();
            }
        };
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(createView());
        builder.setCancelable(cancelable);
        builder.setOnCancelListener(cancelListener);
        // One listener for all buttons: the positive and negative codes go to their own methods,
        // and any other code, i.e. the neutral button, goes to onNeutral.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no callback the click still closes the dialog, as AlertDialog buttons do.
                if (callback == null) {
                    return;
                }
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    callback.onConfirm();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    callback.onCancel();
                } else {
                    callback.onNeutral();
                }
            }
        };
        builder.setPositiveButton(positiveText, listener);
        // Null text leaves the button out, which is how setSingleButton removes it.
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, listener);
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, listener);
        }
        // Runs after any button callback and also on back key or outside touch, so onDismiss sees
        // every close.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        });
        // Each show builds a new view, so the input getters follow the dialog shown last.
        builder.show();
    }

    /**
     * 内容视图：消息和用到的输入框；子类在此基础上加自己的视图
     */
    protected View createView() {
        // The message line is hidden when null, so a dialog can carry inputs only.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_alert, null);
        TextView messageView = (TextView) view.findViewById(R.id.dialog_message);
        if (message != null) {
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }
        inputView = (EditText) view.findViewById(R.id.dialog_input);
        if (inputShown) {
            inputView.setInputType(inputType);
            inputView.setHint(hint);
            // The length filter replaces any filters the layout gave the field.
            if (maxLength > 0) {
                inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }
            if (inputText != null) {
                inputView.setText(inputText);
                // The cursor goes to the end of the preset text.
                inputView.setSelection(inputView.length());
            }
        } else {
            inputView.setVisibility(View.GONE);
            // Dropped so getInputText reports null instead of the hidden field's text.
            inputView = null;
        }
        secondView = (EditText) view.findViewById(R.id.dialog_second_input);
        // The second field keeps the layout's input type; only hint and text are set.
        if (secondShown) {
            secondView.setHint(secondHint);
            secondView.setText(secondText);
        } else {
            secondView.setVisibility(View.GONE);
            secondView = null;
        }
        return view;
    }
}
