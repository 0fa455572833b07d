/*
 * Builds a platform AlertDialog around an inflated layout with a message, a size line, an optional
 * address field and a name field. Values set before show are copied into the views there.
 * Afterwards getName and getUrl read the views; before show, or for a hidden address field, they
 * return the stored values. Only the positive button reports, passing its button code and the name
 * text; cancel just closes.
 */
package cn.zalnevik.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.io.FileUtils2;

/**
 * 名称输入对话框：下载时填文件名（附大小和说明），添加链接时填地址和名称（showUrlField）
 */
public class InputDialog {

    public interface InputDialogListener {
        /**
         * 点了确定
         *
         * @param code  按钮，DialogInterface.BUTTON_POSITIVE
         * @param input 名称框的文字
         */
        void onInput(int code, String input);
    }

    /** 文件名里不能有的字符 */
    private static final String FILE_NAME_RESERVED = "\\/:*?\"<>|";

    private final Context context;
    private String message;
    private String sizeText;
    private String name;
    private String url;
    private boolean urlShown;
    private boolean plainText;
    private InputDialogListener listener;

    /**
     * nameView is null until show; urlView also stays null when the address field is hidden.
     */
    private EditText nameView;
    private EditText urlView;

    public InputDialog(Context context) {
        this.context = context;
    }

    /**
     * 显示文件大小。DownloadHelper 传入的是 MetaInfo 的 lastTime，即取到的 Content-Length，
     * 按 FileUtils2.formatSize 显示（-1 为未知）；0 表示没取到，不显示
     */
    public void setFileSize(long length) {
        sizeText = length == 0 ? null : FileUtils2.formatSize(length);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return nameView == null ? name : nameView.getText().toString();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return urlView == null ? url : urlView.getText().toString();
    }

    /** 添加链接的样式：显示地址框（地址为空时也显示，供手动填写） */
    public void showUrlField() {
        urlShown = true;
    }

    /** 名称按普通文字输入，不再去掉文件名不能用的字符 */
    public void setPlainText() {
        plainText = true;
    }

    public void setListener(InputDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
        setText((TextView) view.findViewById(R.id.dialog_message), message);
        setText((TextView) view.findViewById(R.id.dialog_size), sizeText);
        urlView = (EditText) view.findViewById(R.id.dialog_url);
        if (urlShown) {
            urlView.setText(url);
        } else {
            urlView.setVisibility(View.GONE);
            urlView = null;
        }
        nameView = (EditText) view.findViewById(R.id.dialog_name);
        if (!plainText) {
            // Set before the name text, so the preset name is filtered too: TextView.setText runs
            // its filters, turning "a/b.txt" into "ab.txt".
            nameView.setFilters(new InputFilter[]{new FileNameFilter()});
        }
        nameView.setText(name);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // The name is read from the field when the button is pressed, so it reflects
                    // the user's edits and the filtering.
                    listener.onInput(which, getName());
                }
            }
        });
        // A null listener means cancel only closes the dialog.
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }

    private static void setText(TextView view, String text) {
        // Only null hides a line; an empty string leaves it visible and blank.
        if (text == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }

    /** 去掉文件名不能用的字符 */
    private static class FileNameFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Keeps the characters of the inserted range that are not in FILE_NAME_RESERVED.
            StringBuilder kept = new StringBuilder(end - start);
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (FILE_NAME_RESERVED.indexOf(c) < 0) {
                    kept.append(c);
                }
            }
            // Under the InputFilter contract, null accepts the input unchanged; otherwise the
            // returned text replaces it. E.g. typing or pasting "a:b" inserts "ab", and a single
            // ':' keystroke inserts nothing.
            return kept.length() == end - start ? null : kept;
        }
    }
}
