/*
 * Base row for one stored item, built as a horizontal layout from a compact or full layout. The
 * constructor inflates the views, then calls initListeners, bindData and applyTheme, which
 * subclasses override, so those overrides run before the subclass's own field initializers. The
 * shared rename, delete and dialog code works on the path dir/name and keeps the TaskDao record in
 * step with the view. Deleting calls cancelDownload, then reports the id to the ItemActionListener
 * and detaches the row, and removes the file only when asked.
 */
package cn.zalnevik.meta.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.database.TaskDao;
import cn.zalnevik.io.AppFlags;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.meta.info.MetaInfo;
import cn.zalnevik.model.config.ThemeSettings;
import cn.zalnevik.view.dialog.AlertBuilder;

import java.io.File;

/**
 * Base row for a stored item. getId() is used as the item id, getName() as the file name
 * and getDir() as its folder. Subclasses supply the download behaviour.
 */
public class MetaItemView extends LinearLayout {
    /**
     * Bound in initViews; every other method here assumes initViews has already run.
     */
    protected ImageView iconView, actionButton;
    protected TextView titleView, infoView, statusView, extraView;
    protected ProgressBar progressBar;
    protected Context context;
    protected ItemActionListener listener;
    protected MetaInfo item;

    public MetaItemView(Context context, MetaInfo item, ItemActionListener listener) {
        super(context);
        this.context = context;
        this.item = item;
        this.listener = listener;
        // Tagging the row with its item id lets a parent find the row with findViewWithTag.
        setTag(item.getId());
        // Views must exist before listeners and data touch them, and applyTheme runs last so it
        // colours the text that bindData filled in.
        initViews();
        initListeners();
        bindData();
        applyTheme();
    }

    public void initListeners() {
    }

    public void rename(String newName) {
        // 空名字不改：文件改不了名，任务也不存成空名
        if (newName == null || newName.trim().isEmpty()) {
            return;
        }
        // The title changes before the file is renamed, and the record is saved after setName so
        // it stores the new name.
        titleView.setText(newName);
        // The old path is built from getName() before setName, so the file is renamed from its
        // current name.
        FileUtils2.renameFile(item.getDir() + "/" + item.getName(), newName);
        item.setName(newName);
        TaskDao.getInstance().saveTask(item);
    }

    public void deleteItem(boolean deleteFile) {
        // A subclass stops its transfer and drops its record before the row is detached.
        // deleteFile then builds its path from the current name.
        cancelDownload();
        removeItem();
        if (deleteFile) {
            deleteFile();
        }
    }

    public void bindData() {
    }

    public void prepareDownload() {
    }

    public void resumeDownload() {
    }

    public void pauseDownload() {
    }

    public void cancelDownload() {
    }

    public void deleteFile() {
        String file = item.getDir() + "/" + item.getName();
        // The boolean result of File.delete is not checked, so a file that is already gone is
        // skipped without an error.
        new File(file).delete();
    }

    public void showRenameDialog() {
        // The input is pre-filled with the current name, and rename ignores blank input on
        // confirm.
        final AlertBuilder dialog = new AlertBuilder(getContext());
        dialog.setTitle(R.string.rename_title);
        dialog.setInputText(item.getName());
        dialog.setCallback(new AlertBuilder.DialogCallback() {
            @Override
            public void onConfirm() {
                rename(dialog.getInputText());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onDismiss() {
            }
        });
        dialog.show();
    }


    public void initViews() {
        boolean compactView = AppFlags.isCompactLayout() || AppFlags.isWideLayout();
        int layoutRes = compactView ? R.layout.item_download_compat : R.layout.item_download;
        // attachToRoot is true, so the inflated views become children of this LinearLayout. Both
        // layouts must contain all seven ids looked up below.
        LayoutInflater.from(context).inflate(layoutRes, this, true);
        iconView = (ImageView) findViewById(R.id.item_download_iv);
        titleView = (TextView) findViewById(R.id.item_download_title);
        infoView = (TextView) findViewById(R.id.item_download_info);
        statusView = (TextView) findViewById(R.id.item_download_status);
        extraView = (TextView) findViewById(R.id.item_download_extra);
        progressBar = (ProgressBar) findViewById(R.id.id_download_pb);
        actionButton = (ImageView) findViewById(R.id.item_download_action);
    }

    public void showDeleteDialog() {
        AlertBuilder dialog = new AlertBuilder(getContext());
        dialog.setTitle(R.string.app_delete);
        dialog.setMessage(R.string.delete_both);
        dialog.setCallback(new AlertBuilder.DialogCallback() {
            @Override
            public void onConfirm() {
                // Confirm removes both the row and its file from disk.
                deleteItem(true);
            }

            @Override
            public void onCancel() {
                // Cancel still removes the row but keeps the file. Dismissing without a button
                // does nothing.
                deleteItem(false);
            }

            @Override
            public void onDismiss() {
            }
        });
        dialog.show();
    }

    public void removeItem() {
        // The listener hears the id before the view leaves its parent.
        listener.onRemove(item.getId());
        // bindData may remove a row before it is added (TxtItemView with no book): no parent yet
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
    }

    public void applyTheme() {
        // One colour, chosen by night mode, goes to the four text views and tints the action icon;
        // iconView keeps its own colours.
        int color = ResourceUtils.getTextColor(ThemeSettings.isNightMode());
        titleView.setTextColor(color);
        infoView.setTextColor(color);
        statusView.setTextColor(color);
        extraView.setTextColor(color);
        actionButton.setColorFilter(color);
    }

    /**
     * Callbacks into the screen that hosts the rows. onOpen receives dir/name from download rows
     * but the item URL from text rows, and onRemove receives the item id.
     */
    public interface ItemActionListener {
        void onOpen(String path);

        void onShare(String shareText);

        void onExport(String path);

        void onRemove(int id);

        void onConfirm();
    }
}
