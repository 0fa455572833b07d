/*
 * A dialog that shows or edits one resource's name, URL, MIME type and encoding. The four values
 * sit in an array whose indexes line up with the FIELDS widget ids, and each setter and getter
 * uses a fixed index. Getters read the stored values before show() and the live fields afterwards.
 * In info-only mode the fields cannot be typed into and only an OK button is shown.
 */
package cn.zalnevik.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import cn.zalnevik.browser.R;

/**
 * 编辑网页应用的资源：名称、地址、MIME 类型、编码；setInfoOnly 时只查看
 */
public class ResourceEditDialog {
    /**
     * The order here defines the index used by values, the setters, the getters and the loop in
     * show(): 0 name, 1 url, 2 mime, 3 encoding.
     */
    private static final int[] FIELDS = {R.id.dialog_name, R.id.dialog_url, R.id.dialog_mime, R.id.dialog_encoding};

    private final Context context;
    private CharSequence title;
    private boolean infoOnly;
    /**
     * Sized from FIELDS so the two arrays always match in length; any entry left unset shows as an
     * empty field.
     */
    private final String[] values = new String[FIELDS.length];
    private AlertBuilder.OnConfirmListener listener;

    private View view;

    public ResourceEditDialog(Context context) {
        this.context = context;
    }

    public void setTitle(int resId) {
        title = context.getString(resId);
    }

    /** 只查看：各项不可编辑，只有关闭按钮 */
    public void setInfoOnly() {
        infoOnly = true;
    }

    public void setName(String name) {
        values[0] = name;
    }

    public void setUrl(String url) {
        values[1] = url;
    }

    public void setMimeType(String mimeType) {
        values[2] = mimeType;
    }

    public void setEncoding(String encoding) {
        values[3] = encoding;
    }

    public String getName() {
        return value(0);
    }

    public String getUrl() {
        return value(1);
    }

    public String getMimeType() {
        return value(2);
    }

    public String getEncoding() {
        return value(3);
    }

    public void setOnConfirmListener(AlertBuilder.OnConfirmListener listener) {
        this.listener = listener;
    }

    public void show() {
        // The view is replaced on every show(), so value() reads the dialog shown last.
        view = LayoutInflater.from(context).inflate(R.layout.dialog_resource_edit, null);
        for (int i = 0; i < FIELDS.length; i++) {
            EditText field = (EditText) view.findViewById(FIELDS[i]);
            field.setText(values[i]);
            if (infoOnly) {
                // 只读：可选中复制，不能输入
                field.setKeyListener(null);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(view);
        if (infoOnly) {
            // In info-only mode OK only dismisses the dialog; the confirm listener is never called
            // and there is no Cancel.
            builder.setPositiveButton(R.string.dialog_ok, null);
        } else {
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onConfirm();
                    }
                }
            });
            builder.setNegativeButton(R.string.dialog_cancel, null);
        }
        builder.show();
    }

    private String value(int index) {
        // After show() a cleared field returns "" rather than the null that may have been set.
        return view == null ? values[index] : ((EditText) view.findViewById(FIELDS[index])).getText().toString();
    }
}
