/*
 * Shows a list picker in an AlertDialog where each row has text, an optional icon and an optional
 * check mark. Callers set the items and listener, plus optional icons, checked states and
 * cancelability, then call show(). A custom ArrayAdapter builds each row from the parallel arrays
 * at the same position, and a tap passes the row index to the listener.
 */
package cn.zalnevik.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import cn.zalnevik.browser.R;

/**
 * 列表对话框：每行文字，可带图标和勾选标记；点一行把序号交给监听器并关闭
 */
public class ListDialog {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private CharSequence title;
    /**
     * Starts as an empty array, so showing the dialog without setItems gives an empty list rather
     * than failing.
     */
    private String[] items = new String[0];
    /**
     * Indexed by row position; a 0 entry, a null array or a shorter array means that row has no
     * icon.
     */
    private int[] icons;
    /**
     * Null hides the check mark on every row. Rows beyond the array length show as unchecked.
     */
    private boolean[] checkedItems;
    private OnItemClickListener listener;
    private boolean cancelable = true;

    public ListDialog(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle(int resId) {
        title = context.getString(resId);
    }

    public void setItems(String[] items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /** 每行的图标（drawable id），与 items 一一对应 */
    public void setIcons(int[] icons) {
        this.icons = icons;
    }

    /** 每行是否勾上，设置后各行显示勾选标记 */
    public void setCheckedItems(boolean[] checkedItems) {
        this.checkedItems = checkedItems;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        // Choosing an adapter row in an AlertDialog also dismisses it, so the listener only has to
        // act on the index.
        builder.setAdapter(new ItemAdapter(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onItemClick(which);
                }
            }
        });
        // With false, back presses and outside touches do not close the dialog, so the user must
        // pick a row.
        builder.setCancelable(cancelable);
        builder.show();
    }

    private class ItemAdapter extends ArrayAdapter<String> {
        ItemAdapter() {
            // The superclass gets the same items array for its count, but getView below does its
            // own binding.
            super(context, R.layout.dialog_list_item, R.id.dialog_item_text, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row still carries the previous row's state, which is why every branch
            // below sets the check mark and the icon visibility explicitly.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.dialog_list_item, parent, false);
            CheckedTextView textView = (CheckedTextView) view.findViewById(R.id.dialog_item_text);
            textView.setText(items[position]);
            if (checkedItems == null) {
                // Removing the drawable hides the check mark entirely instead of drawing it
                // unchecked.
                textView.setCheckMarkDrawable(null);
            } else {
                // The length test covers a checked array shorter than items. For example, 2 flags
                // with 3 items leaves row 2 unchecked.
                textView.setChecked(position < checkedItems.length && checkedItems[position]);
            }
            ImageView iconView = (ImageView) view.findViewById(R.id.dialog_item_icon);
            // The position bound and the 0 test both hide the icon rather than loading an invalid
            // resource.
            if (icons != null && position < icons.length && icons[position] != 0) {
                iconView.setImageResource(icons[position]);
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
