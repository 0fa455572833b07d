/*
 * Shows one download row backed by a FileDownloadManager task and turns taps into pause, resume,
 * restart, rename, share and delete. MetaItemView's constructor runs initViews, initListeners,
 * bindData and applyTheme in that order, so an incomplete row already holds a task built by
 * prepareDownload before any tap arrives. The task's listener saves the item as complete in
 * onFinished and posts every view change to the UI thread. resumeDownload, pauseDownload and
 * cancelDownload drive the task directly and set the button icon at once instead of waiting for a
 * callback. The completed flag saved through TaskDao decides whether a tap opens the menu or
 * controls the transfer.
 */
package cn.zalnevik.meta.view;

import android.content.Context;
import android.view.View;

import cn.zalnevik.browser.R;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.database.TaskDao;
import cn.zalnevik.download.FileDownloadManager;
import cn.zalnevik.download.core.DownloadTaskListener;
import cn.zalnevik.download.core.DownloadState;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.meta.info.MetaInfo;
import cn.zalnevik.view.OptionsPopup;

import java.io.File;

/**
 * Row for a FileDownloadManager task. bindData reads isDone() as "complete", and onFinished sets it
 * when the file is whole. The engine calls the listener from its pool threads, so the views are
 * changed through post().
 */
public class DownloadItemView extends MetaItemView implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Assigned by prepareDownload while the MetaItemView constructor is still running, because
     * bindData calls it for an incomplete row. The field has no initializer, so Java keeps that
     * value after super() returns. Adding "= null" here would throw away the task built during
     * construction.
     */
    private FileDownloadManager.DownloadTask downloadTask;
    /**
     * lastBytes is the downloaded size from the previous onProgress call, so the speed is the
     * byte difference between two calls.
     */
    private long totalBytes, lastBytes;

    /**
     * All view setup happens inside super(), which calls this class's overridden initListeners and
     * bindData before this constructor body runs.
     */
    public DownloadItemView(Context context, MetaInfo item, ItemActionListener listener) {
        super(context, item, listener);
    }

    /**
     * Opened for a complete row, or for one whose task reports DOWNLOADED. "Open" hands the
     * listener the same dir/name path that bindData measures.
     */
    private void showClickMenu(View anchor) {
        OptionsPopup optionsPopup = new OptionsPopup(getContext());
        optionsPopup.setValuesRes(R.array.bottom_downloading);
        optionsPopup.showItems(new OptionsPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // Positions index R.array.bottom_downloading.
                switch (position) {
                    case 0:
                        listener.onOpen(item.getDir() + "/" + item.getName());
                        break;
                    case 1:
                        new ShareHelper(getContext()).shareTextDirectly(item.getUrl());
                        break;
                    case 2:
                        // To restart, the size record is dropped and the flag is cleared and
                        // saved. resumeDownload then starts downloadTask, which cancelDownload
                        // built, so prepareDownload builds nothing new.
                        cancelDownload();
                        item.setDone(false);
                        TaskDao.getInstance().saveTask(item);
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

    /**
     * Offers only share and delete, indexed by R.array.bottom_download, and is available in any
     * state.
     */
    private void showLongClickMenu(View anchor) {
        OptionsPopup optionsPopup = new OptionsPopup(context);
        optionsPopup.setValuesRes(R.array.bottom_download);
        optionsPopup.showItems(new OptionsPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case 0:
                        new ShareHelper(getContext()).shareTextDirectly(item.getUrl());
                        break;
                    case 1:
                        showDeleteDialog();
                        break;
                }
            }
        });
        optionsPopup.showAtAnchor(anchor);
    }

    @Override
    public void initListeners() {
        // Only the action button gets a click listener here; the row itself only gets the
        // long-click listener below.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the flag is false, downloadTask exists: bindData built it, or
                // cancelDownload built it when the flag was cleared.
                if (item.isDone()) {
                    showClickMenu(v);
                } else {
                    // A task that reports DOWNLOADED gets the menu even though the saved flag is
                    // still false.
                    DownloadState downloadState = downloadTask.getState();
                    if (downloadState == DownloadState.DOWNLOADED) {
                        showClickMenu(v);
                    } else if (downloadState == DownloadState.START) {
                        pauseDownload();
                    } else {
                        // Every state other than DOWNLOADED and START resumes the task.
                        resumeDownload();
                    }
                }
            }
        });
        setOnLongClickListener(this);
    }

    /**
     * A complete row shows sizes and builds no task. An incomplete row goes through
     * prepareDownload, which shows the stored progress.
     */
    @Override
    public void bindData() {
        titleView.setText(item.getName());
        boolean complete = item.isDone();
        actionButton.setImageResource(complete ? R.drawable.k_more : R.drawable.k_start);
        if (complete) {
            String filePath = item.getDir() + "/" + item.getName();
            File file = new File(filePath);
            // 远端大小是下载记录里的总字节数（任务表只记时间，不记大小）；没有记录时不显示
            long remoteSize = FileDownloadManager.getStorage().getTotalSize(item.getUrl());
            // When the file is missing, the deleted string replaces the local size but any remote
            // size is still appended.
            String localSize = file.exists() ? FileUtils2.formatSize(file.length()) : ResourceUtils.getString(R.string.deleted);
            // A remote size of 0 or less counts as no record, so only the local part is shown.
            infoView.setText(remoteSize > 0 ? localSize + " | " + FileUtils2.formatSize(remoteSize) : localSize);
        } else {
            prepareDownload();
        }
    }

    @Override
    public void prepareDownload() {
        // The task is built once per row, so later calls from resumeDownload and cancelDownload
        // reuse it.
        if (downloadTask == null) {
            DownloadTaskListener listener = new DownloadTaskListener() {
                @Override
                public void onFinished() {
                    // The flag is set and saved directly on the engine thread; only the view
                    // changes are posted.
                    item.setDone(true);
                    TaskDao.getInstance().saveTask(item);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            statusView.setText(R.string.download_start);
                            actionButton.setImageResource(R.drawable.k_more);
                            progressBar.setVisibility(INVISIBLE);
                        }
                    });
                }

                @Override
                public void onProgress(final long total, final long current) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Speed is the growth since the previous runnable. For example,
                            // lastBytes 1,000,000 and current 1,250,000 give 250,000 formatted
                            // with "/s". lastBytes is read and updated only inside posted
                            // runnables after construction, so the UI thread does both.
                            statusView.setText(FileUtils2.formatSize(current - lastBytes) + "/s");
                            lastBytes = current;
                            totalBytes = total;
                            infoView.setText(FileUtils2.formatSize(current) + " / " + FileUtils2.formatSize(total));
                            // 250 of 1,000 bytes gives 25.
                            progressBar.setProgress(percent(current, total));
                        }
                    });
                }

                @Override
                public void onStart() {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            statusView.setText(R.string.download_continue);
                            // Showing the pause icon makes the next tap go to pauseDownload.
                            actionButton.setImageResource(R.drawable.k_pause);
                        }
                    });
                }

                @Override
                public void onPause() {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            statusView.setText(R.string.download_resume);
                            // Both pause and failure restore the start icon, so the next tap
                            // resumes.
                            actionButton.setImageResource(R.drawable.k_start);
                        }
                    });
                }

                @Override
                public void onFail() {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            statusView.setText(R.string.download_retry);
                            actionButton.setImageResource(R.drawable.k_start);
                        }
                    });
                }
            };
            // The task downloads with three parallel threads and reports to the listener built
            // above.
            downloadTask = FileDownloadManager.newTask()
                    .setUrl(item.getUrl())
                    .setSaveDir(StoragePaths.downloadDir)
                    .setFileName(item.getName())
                    .setThreadCount(3)
                    .setListener(listener);
            // The stored sizes are shown until the first progress call.
            totalBytes = downloadTask.getTotalSize();
            long doneBytes = downloadTask.getDownloadedSize();
            // lastBytes is seeded with the stored size, so the first speed reading is the growth
            // since this row was built, not the whole downloaded amount.
            lastBytes = doneBytes;
            progressBar.setVisibility(VISIBLE);
            // With an unknown total of 0, percent returns 0 instead of dividing by zero.
            progressBar.setProgress(percent(doneBytes, totalBytes));
            infoView.setText(FileUtils2.formatSize(doneBytes) + " / " + FileUtils2.formatSize(totalBytes));
        }
    }

    @Override
    public void resumeDownload() {
        // prepareDownload runs first, so a row bound as complete also gets a task before start().
        prepareDownload();
        downloadTask.start();
        // The icon and status are set immediately; onStart later posts the same values.
        statusView.setText(R.string.download_continue);
        actionButton.setImageResource(R.drawable.k_pause);
    }

    @Override
    public void pauseDownload() {
        // A complete row has no task until cancelDownload builds one, so pausing it does nothing.
        if (downloadTask != null) {
            // cancelChunks stops the transfer but leaves the size record, unlike cancelDownload,
            // so a later start continues from the stored size.
            downloadTask.cancelChunks();
            statusView.setText(R.string.download_resume);
            actionButton.setImageResource(R.drawable.k_start);
        }
    }

    /**整数百分比，总大小未知时为0*/
    private static int percent(long current, long total) {
        // The multiplication happens in long, so large files do not overflow: 3,000,000,000 of
        // 4,000,000,000 gives 300,000,000,000 / 4,000,000,000 = 75.
        return total > 0 ? (int) (current * 100 / total) : 0;
    }

    /**
     * Stops the transfer and drops its size record, so a later start downloads the whole file
     * again. The file itself stays: deleteItem(true) removes it through deleteFile.
     */
    @Override
    public void cancelDownload() {
        // The TaskDao record for this url is deleted before the task is stopped.
        TaskDao.getInstance().deleteByUrl(item.getUrl());
        // A complete row has no task yet; it is built with this row's url, folder and listener.
        prepareDownload();
        downloadTask.cancel();
    }

    @Override
    public void onClick(View view) {
        // Same choice as the action button, but only for an incomplete row that has a task. Only
        // PAUSE resumes, and other states do nothing.
        if (!item.isDone() && downloadTask != null) {
            DownloadState downloadState = downloadTask.getState();
            if (downloadState == DownloadState.DOWNLOADED) {
                showClickMenu(view);
            } else if (downloadState == DownloadState.START) {
                pauseDownload();
            } else if (downloadState == DownloadState.PAUSE) {
                resumeDownload();
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        showLongClickMenu(view);
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
