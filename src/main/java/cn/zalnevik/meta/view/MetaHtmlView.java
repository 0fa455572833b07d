/*
 * List row for a task that saves one web page as a file. resumeDownload streams the task URL into
 * dir/name on a background thread, then marks the task done and stores it, and the row redraws
 * through bindData. Taps open the saved file or start the save; a long press, or the action button
 * once the page is saved, shows a menu to open, share, save again, rename or delete. fetching and
 * cancelled are volatile because the click handlers and the save thread both read and write them.
 */
package cn.zalnevik.meta.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import cn.zalnevik.browser.R;
import cn.zalnevik.database.TaskDao;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.HttpClient;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.meta.info.MetaInfo;
import cn.zalnevik.view.OptionsPopup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Row for a saved page (kind 3): the page at getUrl() is fetched once into dir/name and
 * isDone() marks it saved. A saved page opens from the row; a failed fetch is retried by a tap.
 * The fetch runs on its own thread, so the views are changed through post().
 */
public class MetaHtmlView extends MetaItemView implements View.OnClickListener, View.OnLongClickListener {

    /** 正在保存；没有初始值，构造中 bindData 之后不会被重置 */
    private volatile boolean fetching;
    /** 行已删除：保存线程结束时不再写回任务 */
    private volatile boolean cancelled;

    public MetaHtmlView(Context context, MetaInfo item, ItemActionListener listener) {
        super(context, item, listener);
    }

    private String filePath() {
        return item.getDir() + "/" + item.getName();
    }

    private void showClickMenu(View anchor) {
        OptionsPopup optionsPopup = new OptionsPopup(getContext());
        optionsPopup.setValuesRes(R.array.bottom_downloading);
        optionsPopup.showItems(new OptionsPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // Positions index R.array.bottom_downloading.
                switch (position) {
                    case 0:
                        listener.onOpen(filePath());
                        break;
                    case 1:
                        new ShareHelper(getContext()).shareTextDirectly(item.getUrl());
                        break;
                    case 2:
                        // 重新保存：覆盖原文件
                        item.setDone(false);
                        resumeDownload();
                        break;
                    case 3:
                        showRenameDialog();
                        break;
                    case 4:
                        showDeleteDialog();
                        break;
                }
            }
        });
        optionsPopup.showAtAnchor(anchor);
    }

    @Override
    public void initListeners() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the page is saved, the button opens the menu, while a tap on the row opens
                // the file.
                if (item.isDone()) {
                    showClickMenu(v);
                } else {
                    resumeDownload();
                }
            }
        });
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    @Override
    public void bindData() {
        titleView.setText(item.getName());
        boolean saved = item.isDone();
        actionButton.setImageResource(saved ? R.drawable.k_more : R.drawable.k_start);
        if (saved) {
            File file = new File(filePath());
            // Saved rows show the file size, or the deleted label when the file is gone from disk;
            // unsaved rows show the URL instead.
            infoView.setText(file.exists() ? FileUtils2.formatSize(file.length()) : ResourceUtils.getString(R.string.deleted));
            statusView.setText(R.string.download_start);
        } else {
            infoView.setText(item.getUrl());
        }
    }

    /** 在后台把网页存到 dir/name；已在保存时不重复开始 */
    @Override
    public void resumeDownload() {
        // Taps run on the UI thread and set fetching before the thread starts, so repeated taps
        // start only one save; the save thread clears it.
        if (fetching) {
            return;
        }
        fetching = true;
        cancelled = false;
        statusView.setText(R.string.download_continue);
        actionButton.setImageResource(R.drawable.k_pause);
        progressBar.setVisibility(VISIBLE);
        progressBar.setIndeterminate(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = savePage();
                // The task is stored only when the page was written in full and the row wasn't
                // deleted meanwhile; a failed save leaves done false.
                if (ok && !cancelled) {
                    item.setDone(true);
                    TaskDao.getInstance().saveTask(item);
                }
                // Cleared before the UI update is posted, so a retry tap is accepted as soon as
                // the row offers it.
                fetching = false;
                // Views may only be changed on the UI thread, so the result is posted to this row.
                post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(INVISIBLE);
                        if (ok) {
                            bindData();
                        } else {
                            statusView.setText(R.string.download_retry);
                            actionButton.setImageResource(R.drawable.k_start);
                        }
                    }
                });
            }
        }, "page-save").start();
    }

    /** 请求带上任务的浏览器标识（note）；失败时删去写了一半的文件 */
    private boolean savePage() {
        Map<String, String> headers = new HashMap<>();
        if (!TextUtils.isEmpty(item.getUa())) {
            headers.put("User-Agent", item.getUa());
        }
        InputStream in = HttpClient.openStream(item.getUrl(), headers);
        // A null stream counts as a failure before any file is created.
        if (in == null) {
            return false;
        }
        File file = new File(filePath());
        // Creates missing folders; if that fails, opening the file throws and the catch below
        // returns false.
        file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies 8 KB at a time until read returns -1 at the end of the stream.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed whether the copy ends normally or throws.
                out.close();
                in.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // A read or write error deletes the partial file, so a later open doesn't find half a
            // page.
            file.delete();
            return false;
        }
    }

    @Override
    public void cancelDownload() {
        // Set before the task is removed, so a save that is still running won't write the task
        // back when it ends.
        cancelled = true;
        TaskDao.getInstance().deleteByUrl(item.getUrl());
    }

    @Override
    public void onClick(View view) {
        if (item.isDone()) {
            listener.onOpen(filePath());
        } else {
            resumeDownload();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        showClickMenu(view);
        return true;
    }
}
