/*
 * Edits one home shortcut in a dialog that starts with the item's title and address. Confirm saves
 * the trimmed fields when both are non-empty and then always notifies the listener. The neutral
 * button opens the item's original address in the current tab. Saving deletes the type-4 record
 * under the old address and inserts a new shortcut with the new title and address and the old icon
 * and time.
 */
package cn.zalnevik.browser.view;

import android.app.Activity;
import android.text.TextUtils;

import cn.zalnevik.R;
import cn.zalnevik.bean.SuggestItem;
import cn.zalnevik.browser.adblock.BookmarkManager;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.database.RecordDao;
import cn.zalnevik.view.dialog.AlertBuilder;

/**
 * 编辑一个主页快捷方式（记录类型 4）：改标题与地址后保存（保留原来的图标与排序时间），或在当前标签打开
 */
public class ItemDialog {

    private final Activity activity;
    private final BrowserCallback callback;
    /**
     * Must be set before show, which reads it straight away to fill the dialog.
     */
    private SuggestItem item;
    private ItemDialogListener listener;

    public ItemDialog(Activity activity, BrowserCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void setItem(SuggestItem item) {
        this.item = item;
    }

    public void setListener(ItemDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        final AlertBuilder builder = new AlertBuilder(activity);
        builder.setTitle(R.string.item_dialog_title);
        builder.setInputText(item.getTitle());
        builder.setSecondInputText(item.getUrl());
        builder.setNeutralButton(R.string.item_dialog_open);
        builder.setCallback(new AlertBuilder.DialogCallback() {
            @Override
            public void onConfirm() {
                String title = builder.getInputText().trim();
                String url = builder.getSecondInputText().trim();
                // Saving is skipped if either field is blank after trimming, but the listener
                // still gets onConfirm.
                if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
                    save(title, url);
                }
                if (listener != null) {
                    listener.onConfirm();
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onNeutral() {
                // Opens the address the dialog was opened with, not the edited text.
                callback.openUrlInCurrent(item.getUrl());
            }
        });
        builder.show();
    }

    /**
     * 快捷方式以地址为键：先删掉原记录，再按原来的时间写入新的
     */
    private void save(String title, String url) {
        // The delete uses the old address, so changing the address moves the shortcut instead of
        // leaving a copy.
        RecordDao.getInstance().deleteRecord(4, item.getUrl());
        BookmarkManager.getInstance().insertShortcut(url, title, item.getIcon(), item.getTime());
    }

    public interface ItemDialogListener {
        void onCancel();

        void onConfirm();
    }
}
