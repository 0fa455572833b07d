/*
 * A form dialog for one rule or script entry, with fields for name, match pattern, host, URL and
 * note, plus an optional run-time spinner. Callers set the initial values, attach a confirm
 * listener and call show(). The getters return the setter values until show() builds the view.
 * After that they read whatever is currently in the widgets, so an OnConfirmListener should call
 * the getters to collect the edited values.
 */
package cn.zalnevik.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.zalnevik.browser.R;

/**
 * 编辑网页应用的规则或脚本：名称、匹配网址、域名、地址、备注，脚本另有运行时机
 */
public class ItemEditDialog {
    private final Context context;
    /**
     * Null until setTitle is called; the builder then receives a null title.
     */
    private CharSequence title;
    private CharSequence tip;
    /**
     * When true, the tip is hidden even if one was set, so an edit of an existing item shows no
     * creation help.
     */
    private boolean existing;
    private String name;
    private String pattern;
    private String host;
    private String url;
    private String note;
    /**
     * -1 means the run-time option does not apply: the spinner is hidden and getRunAt reports 0.
     */
    private int runAt = -1;
    private AlertBuilder.OnConfirmListener listener;

    /**
     * Null until show(). Its presence switches every getter from the stored values to the live
     * widget contents.
     */
    private View view;

    public ItemEditDialog(Context context) {
        this.context = context;
    }

    public void setTitle(int resId) {
        title = context.getString(resId);
    }

    /** 新建时的填写说明 */
    public void setTip(int resId) {
        tip = context.getString(resId);
    }

    /** 编辑已有的项：不再显示新建说明 */
    public void markExisting() {
        existing = true;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /** 脚本的运行时机（0 页面开始加载时，1 加载完成后）；设置后才显示该选项 */
    public void setRunAt(int runAt) {
        this.runAt = runAt;
    }

    public String getName() {
        return text(R.id.dialog_name, name);
    }

    public String getPattern() {
        return text(R.id.dialog_pattern, pattern);
    }

    public String getHost() {
        return text(R.id.dialog_host, host);
    }

    public String getUrl() {
        return text(R.id.dialog_url, url);
    }

    public String getNote() {
        return text(R.id.dialog_note, note);
    }

    public int getRunAt() {
        // Before show(), or for non-script items, this clamps runAt to at least 0, so the default
        // -1 reads as 0 and a set value of 1 reads as 1.
        if (view == null || runAt < 0) {
            return Math.max(runAt, 0);
        }
        // After show(), the spinner position is the answer, so a user change is picked up without
        // any listener.
        return ((Spinner) view.findViewById(R.id.dialog_run_at)).getSelectedItemPosition();
    }

    public void setOnConfirmListener(AlertBuilder.OnConfirmListener listener) {
        this.listener = listener;
    }

    public void show() {
        // The view is rebuilt on every show() and replaces the previous one, so getters always
        // read the most recently shown dialog.
        view = LayoutInflater.from(context).inflate(R.layout.dialog_item_edit, null);
        TextView tipView = (TextView) view.findViewById(R.id.dialog_tip);
        // A tip shows only when one was set and the item is new; otherwise the view is collapsed
        // with GONE so it takes no space.
        if (tip != null && !existing) {
            tipView.setText(tip);
        } else {
            tipView.setVisibility(View.GONE);
        }
        ((EditText) view.findViewById(R.id.dialog_name)).setText(name);
        ((EditText) view.findViewById(R.id.dialog_pattern)).setText(pattern);
        ((EditText) view.findViewById(R.id.dialog_host)).setText(host);
        ((EditText) view.findViewById(R.id.dialog_url)).setText(url);
        ((EditText) view.findViewById(R.id.dialog_note)).setText(note);
        Spinner runAtView = (Spinner) view.findViewById(R.id.dialog_run_at);
        if (runAt >= 0) {
            // The index is clamped to the last spinner entry. For example, runAt 5 with a
            // two-entry spinner selects position 1, which avoids an out-of-range selection.
            runAtView.setSelection(Math.min(runAt, runAtView.getCount() - 1));
        } else {
            runAtView.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is optional. Without one, OK simply closes the dialog and the edits
                // are still readable through the getters.
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        // A null listener makes Cancel dismiss the dialog without any callback.
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }

    /**
     * Before show() there are no widgets, so the stored value is returned unchanged, including
     * null. Afterwards an empty field yields "" rather than null.
     */
    private String text(int id, String value) {
        return view == null ? value : ((EditText) view.findViewById(id)).getText().toString();
    }
}
