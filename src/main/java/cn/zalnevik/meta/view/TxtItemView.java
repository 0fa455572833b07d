/*
 * Shows a local text book row: tapping it opens the reader by item id, and the action button or a
 * long press opens a menu to share, rename, delete or open it. bindData looks up the Book by id.
 * Without one, the row deletes itself and its file during construction; otherwise it shows the
 * file size and the title of the last-read chapter from the catalog. Renaming moves the file and
 * re-saves both the TaskDao and BookDao records under a new id computed from the new file URL.
 */
package cn.zalnevik.meta.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.zalnevik.bean.Book;
import cn.zalnevik.browser.R;
import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.CatalogDao;
import cn.zalnevik.database.TaskDao;
import cn.zalnevik.io.AppFlags;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.meta.info.MetaInfo;
import cn.zalnevik.reader.activity.TxtReadActivity;
import cn.zalnevik.reader.document.DocumentManager;
import cn.zalnevik.view.OptionsPopup;
import cn.zalnevik.view.dialog.AlertBuilder;

import java.io.File;

/**
 * Row for a local text book. getId() is also the key of its Book in BookDao and of its
 * catalog.
 */
public class TxtItemView extends MetaItemView implements View.OnClickListener, View.OnLongClickListener {
    /**
     * When no Book is found, bindData has already reported onRemove and deleted the file by the
     * time this returns.
     */
    public TxtItemView(Context context, MetaInfo item, ItemActionListener listener) {
        super(context, item, listener);
    }

    private void showItemMenu(View anchor) {
        OptionsPopup popup = new OptionsPopup(getContext());
        popup.setValuesRes(R.array.bottom_book);
        popup.showItems(new OptionsPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case 0:
                        // Share and open both pass the item URL rather than a dir/name path.
                        listener.onShare(item.getUrl());
                        break;
                    case 1:
                        showRenameDialog();
                        break;
                    case 2:
                        showDeleteDialog();
                        break;
                    case 3:
                        listener.onOpen(item.getUrl());
                        break;
                }
            }
        });
        popup.showAtAnchor(anchor);
    }

    private void openReader() {
        Intent intent = new Intent(context, TxtReadActivity.class);
        // The reader gets only the id, which keys the Book and its catalog; a rename changes it.
        intent.putExtra("id", item.getId());
        context.startActivity(intent);
    }

    @Override
    public void initListeners() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemMenu(v);
            }
        });
        // A tap on the row opens the reader, while a long press opens the same menu as the action
        // button.
        this.setOnClickListener(this);
        this.setOnLongClickListener(this);
    }

    @Override
    public void rename(String newName) {
        // 空名字不改：文件改不了名，任务也不存成空名
        if (newName == null || newName.trim().isEmpty()) {
            return;
        }
        titleView.setText(newName);
        int id = item.getId();
        // The file is found through its URL, since that URL is what the records store.
        FileUtils2.renameFile(FileUtils2.getLocalPath(item.getUrl()), newName);
        // Records are keyed by the hash of the file URL, so they are re-keyed under the new name
        String filePath = "file://" + item.getDir() + "/" + newName;
        // The new id is String.hashCode of the whole new URL, so it depends on both folder and
        // name.
        int newId = filePath.hashCode();
        // The old id is captured before setId, so the old record can be removed before the new one
        // is saved.
        TaskDao.getInstance().deleteById(id);
        item.setId(newId);
        item.setUrl(filePath);
        item.setName(newName);
        TaskDao.getInstance().saveTask(item);
        // The Book is read by the old id before that id is deleted, then saved again as a text
        // book with the new id, URL and name.
        Book book = BookDao.getInstance().getById(id);
        BookDao.getInstance().deleteById(id);
        book.setId(newId);
        book.setType(DocumentManager.TYPE_TXT);
        book.setUrl(filePath);
        book.setName(newName);
        BookDao.getInstance().saveBook(book);
    }

    @Override
    public void bindData() {
        int id = item.getId();
        Book book = BookDao.getInstance().getById(id);
        // With no Book there is nothing to show, so the row, its record and its file are removed.
        if (book == null) {
            deleteItem(true);
        } else {
            boolean compactView = AppFlags.isCompactLayout() || AppFlags.isWideLayout();
            // The book icon is set only in the full layout.
            if (!compactView) {
                iconView.setImageResource(R.mipmap.arg);
            }
            titleView.setText(item.getName());
            actionButton.setImageResource(R.drawable.k_more);
            String filePath = item.getDir() + "/" + item.getName();
            File file = new File(filePath);
            String localSize = file.exists() ? FileUtils2.formatSize(file.length()) : ResourceUtils.getString(R.string.deleted);
            // 本地书没有远端大小（任务表只记时间，不记大小）：只显示本地大小
            infoView.setText(localSize);
            // The catalog title is looked up by book id and saved chapter index; with no title the
            // extra line keeps its layout text.
            String title = CatalogDao.getInstance().getTitle(id, book.getChapterIndex());
            if (title != null) {
                extraView.setText(ResourceUtils.formatString(R.string.reading_last, new Object[]{title}));
            }
        }
    }

    @Override
    public void cancelDownload() {
        // There is no transfer to stop, so only the TaskDao record for the URL is removed.
        TaskDao.getInstance().deleteByUrl(item.getUrl());
    }

    @Override
    public void showRenameDialog() {
        final AlertBuilder dialog = new AlertBuilder(getContext());
        dialog.setTitle(R.string.rename_title);
        dialog.setInputText(item.getName());
        dialog.setCallback(new AlertBuilder.DialogCallback() {
            @Override
            public void onConfirm() {
                // Confirm goes to this class's rename, which re-keys the records instead of only
                // saving the name.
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

    @Override
    public void onClick(View view) {
        openReader();
    }

    @Override
    public boolean onLongClick(View view) {
        showItemMenu(view);
        // Returning true consumes the long press, so the reader does not also open.
        return true;
    }
}
