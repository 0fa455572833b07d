/*
 * Shows a page's JavaScript alert, confirm and prompt as app dialogs and answers the page's
 * JsResult from whatever the user does. Each public method gets a titled dialog from
 * createBuilder, which also connects the dialog's cancel listener to result.cancel(). It then
 * attaches a callback from answer that confirms or cancels the same result. If the activity is
 * finishing, no dialog is shown and the result is cancelled at once. All three methods return true
 * even then, because the result has already been answered.
 */
package cn.zalnevik.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import cn.zalnevik.browser.R;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.view.dialog.AlertBuilder;

/**
 * 网页的 alert、confirm、prompt 对话框；确定时 confirm，取消、返回键或点击外部时 cancel
 */
public class JsDialogHelper {

    private final Activity activity;

    public JsDialogHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean alert(String url, String message, JsResult result) {
        AlertBuilder builder = createBuilder(url, message, result);
        if (builder == null) {
            return true;
        }
        // The single button still runs onConfirm, so closing an alert with it confirms the result.
        builder.setSingleButton();
        builder.setCallback(answer(result, null));
        builder.show();
        return true;
    }

    public boolean confirm(String url, String message, JsResult result) {
        AlertBuilder builder = createBuilder(url, message, result);
        if (builder == null) {
            return true;
        }
        builder.setCallback(answer(result, null));
        builder.show();
        return true;
    }

    /**
     * 输入框先填 defaultValue，确定时把输入交回网页
     */
    public boolean prompt(String url, String message, String defaultValue, JsPromptResult result) {
        AlertBuilder builder = createBuilder(url, message, result);
        if (builder == null) {
            return true;
        }
        // A null default becomes an empty field, so the input never starts with null text.
        builder.setInputText(defaultValue == null ? "" : defaultValue);
        // Passing the builder makes onConfirm read the typed text instead of confirming with no
        // value.
        builder.setCallback(answer(result, builder));
        builder.show();
        return true;
    }

    /**
     * 标题为网页的主机名；界面已在关闭时不弹出，直接 cancel，返回 null
     */
    private AlertBuilder createBuilder(String url, String message, final JsResult result) {
        // A dialog is not shown on a finishing activity. The result is cancelled here so the
        // page's call still gets an answer, and null tells the callers that nothing more is
        // needed.
        if (activity.isFinishing()) {
            result.cancel();
            return null;
        }
        AlertBuilder builder = new AlertBuilder(activity);
        builder.setTitle(activity.getString(R.string.page_dialog_title, UrlUtils.getHost(url)));
        builder.setMessage(message);
        // Leaving the dialog without a button also cancels the page's call instead of leaving it
        // unanswered.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                result.cancel();
            }
        });
        return builder;
    }

    /**
     * input 不为 null 时（prompt）确定的结果是输入框的文字
     */
    private AlertBuilder.DialogCallback answer(final JsResult result, final AlertBuilder input) {
        return new AlertBuilder.DialogCallback() {
            @Override
            public void onConfirm() {
                // The cast holds because only prompt passes a builder, and prompt's result is
                // always a JsPromptResult.
                if (input != null) {
                    ((JsPromptResult) result).confirm(input.getInputText());
                } else {
                    result.confirm();
                }
            }

            @Override
            public void onCancel() {
                result.cancel();
            }
        };
    }
}
