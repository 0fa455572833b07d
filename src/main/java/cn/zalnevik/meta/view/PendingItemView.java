/*
 * Shows one video download row driven by a VideoDownloader that fetches parts with three threads
 * into the item's folder and then merges them. The ProgressListener callbacks carry this class's
 * own meanings: onStart triggers the merge through exportVideo, onResume marks and saves the item
 * as complete, onFinish shows the running look, and onProgress reports parts. bindData builds the
 * downloader only for incomplete rows. Restarting from the menu reuses the existing downloader, or
 * builds one through resumeDownload when the row was bound as complete.
 */
package cn.zalnevik.meta.view;

import android.content.Context;
import android.view.View;

import cn.zalnevik.browser.R;
import cn.zalnevik.database.TaskDao;
import cn.zalnevik.download2.VideoDownloader;
import cn.zalnevik.listener.ProgressListener;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.meta.info.MetaInfo;
import cn.zalnevik.view.OptionsPopup;

import java.io.File;

/**
 * Row for a VideoDownloader task. Progress is counted in finished parts, not bytes. When every
 * part is on disk the parts are merged into dir/name, and the row is complete after the
 * merge. VideoDownloader calls the listener from its Timer and worker threads, so the views are
 * changed through post().
 */
public class PendingItemView extends MetaItemView implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Like the task in DownloadItemView, this is set during super() by bindData and has no
     * initializer, so it survives construction.
     */
    private VideoDownloader downloadTask;
    private long totalBytes = 0;

    public PendingItemView(Context context, MetaInfo item, ItemActionListener listener) {
        super(context, item, listener);
    }

    /**
     * Offers only share and delete, in any state.
     */
    private void showLongClickMenu(View anchor) {
        OptionsPopup optionsPopup = new OptionsPopup(getContext());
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

    private void showClickMenu(View anchor) {
        OptionsPopup optionsPopup = new OptionsPopup(getContext());
        optionsPopup.setValuesRes(R.array.bottom_downloading);
        optionsPopup.showItems(new OptionsPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // Positions index R.array.bottom_downloading.
                switch (position) {
                    case 0:
                        // The merged output is written to dir/name, because the downloader's base
                        // dir and output name are set from the item.
                        listener.onOpen(item.getDir() + "/" + item.getName());
                        break;
                    case 1:
                        new ShareHelper(getContext()).shareTextDirectly(item.getUrl());
                        break;
                    case 2:
                        // The stored record is deleted and a running task stopped.
                        // downloadTask survives, so resumeDownload restarts the same
                        // VideoDownloader, which fetches only the missing parts.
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

    @Override
    public void initListeners() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A complete row gets the menu. Otherwise the tap toggles the transfer according
                // to whether the downloader is running.
                if (item.isDone()) {
                    showClickMenu(v);
                } else {
                    // For an incomplete row the downloader exists, because bindData or a menu
                    // restart built it.
                    if (downloadTask.isRunning()) {
                        pauseDownload();
                    } else {
                        resumeDownload();
                    }
                }
            }
        });
        setOnLongClickListener(this);
    }

    @Override
    public void bindData() {
        titleView.setText(item.getName());
        boolean complete = item.isDone();
        actionButton.setImageResource(complete ? R.drawable.k_more : R.drawable.k_start);
        if (complete) {
            String filePath = item.getDir() + "/" + item.getName();
            File file = new File(filePath);
            String localSize = file.exists() ? FileUtils2.formatSize(file.length()) : ResourceUtils.getString(R.string.deleted);
            // 合并后的视频没有远端大小的记录（任务表只记时间，不记大小）：只显示本地大小
            infoView.setText(localSize);
        } else {
            // prepareDownload only builds the downloader and shows the bar; the part counts appear
            // with the first onProgress.
            prepareDownload();
        }
    }

    @Override
    public void prepareDownload() {
        // The downloader is built once per row, so resumeDownload can call this every time.
        if (downloadTask == null) {
            ProgressListener listener = new ProgressListener() {
                /**所有分段已下载：合并*/
                @Override
                public void onStart() {
                    // The merge starts on the thread that delivered the callback; it touches no
                    // views, so it is not posted.
                    downloadTask.exportVideo();
                }

                @Override
                public void onProgress(long totalSize, final int totalCount, final int currentCount) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // For example, 7 of 20 finished parts reads "7/20".
                            infoView.setText(currentCount + "/" + totalCount);
                            // Integer percent: 7 of 20 parts gives 700 / 20 = 35; 0 while the
                            // count is not known yet.
                            progressBar.setProgress(totalCount > 0 ? (currentCount * 100) / totalCount : 0);
                        }
                    });
                }

                @Override
                public void onError(Throwable throwable) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            statusView.setText(R.string.download_retry);
                            // On error the button switches to the menu icon; a tap resumes,
                            // which fetches only the missing parts.
                            actionButton.setImageResource(R.drawable.k_more);
                        }
                    });
                }

                @Override
                public void onPause() {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            statusView.setText(R.string.download_resume);
                            actionButton.setImageResource(R.drawable.k_start);
                        }
                    });
                }

                /**合并完成：文件已在 dir/name*/
                @Override
                public void onResume() {
                    // The flag is saved on the callback thread before the view update is posted.
                    item.setDone(true);
                    TaskDao.getInstance().saveTask(item);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            statusView.setText(R.string.download_start);
                            actionButton.setImageResource(R.drawable.k_more);
                            progressBar.setVisibility(INVISIBLE);
                            // The size is read from the merged file at dir/name inside the
                            // runnable, after the merge has finished.
                            infoView.setText(FileUtils2.formatSize(new File(item.getDir(), item.getName()).length()));
                        }
                    });
                }

                @Override
                public void onFinish() {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Showing the pause icon makes the next tap stop the downloader.
                            statusView.setText(R.string.download_continue);
                            actionButton.setImageResource(R.drawable.k_pause);
                        }
                    });
                }
            };
            downloadTask = new VideoDownloader();
            downloadTask.setThreadCount(3);
            downloadTask.setBaseDir(item.getDir());
            // The url serves as the task id and the item name as the merged file's name inside
            // item.getDir().
            downloadTask.setTaskId(item.getUrl());
            downloadTask.setOutputName(item.getName());
            downloadTask.setListener(listener);
            // The bar stays visible until onResume hides it after the merge.
            progressBar.setVisibility(VISIBLE);
        }
    }

    @Override
    public void resumeDownload() {
        prepareDownload();
        // prepareDownload first guarantees a downloader even for a row bound as complete.
        downloadTask.startTask();
        statusView.setText(R.string.download_continue);
        actionButton.setImageResource(R.drawable.k_pause);
    }

    @Override
    public void pauseDownload() {
        if (downloadTask != null) {
            // stop keeps the downloader and its parts, so startTask later continues the same task.
            downloadTask.stop();
            statusView.setText(R.string.download_resume);
            actionButton.setImageResource(R.drawable.k_start);
        }
    }

    @Override
    public void cancelDownload() {
        // Only the record is removed here. When downloadTask is null (a row bound as complete),
        // nothing is stopped, and resumeDownload builds the downloader afterwards.
        TaskDao.getInstance().deleteByUrl(item.getUrl());
        // A running task is stopped, or its workers would finish and save the task again.
        if (downloadTask != null && downloadTask.isRunning()) {
            downloadTask.stop();
        }
    }

    @Override
    public void onClick(View view) {
        if (!item.isDone()) {

        }
    }

    @Override
    public boolean onLongClick(View view) {
        showLongClickMenu(view);
        return false;
    }
}
