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
 * Row for a VideoDownloader task. Progress is counted in finished parts, not bytes.
 */
public class PendingItemView extends MetaItemView implements View.OnClickListener, View.OnLongClickListener {

    private VideoDownloader downloadTask;
    /**
     * This initializer runs after the super constructor. Anything assigned to it during bindData
     * would be reset to 0.
     */
    private long totalBytes = 0;

    public PendingItemView(Context context, MetaInfo item, ItemActionListener listener) {
        super(context, item, listener);
    }

    private void showLongClickMenu(View anchor) {
        OptionsPopup optionsPopup = new OptionsPopup(getContext());
        optionsPopup.setValuesRes(R.array.bottom_download);
        optionsPopup.showItems(new OptionsPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case 0:
                        new ShareHelper(getContext()).shareTextDirectly(item.getTitle());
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
                // Positions index R.array.bottom_downloading. Positions 0 and 3 do nothing here.
                switch (position) {
                    case 1:
                        new ShareHelper(getContext()).shareTextDirectly(item.getTitle());
                        break;
                    case 2:
                        // Only the stored record is deleted. downloadTask survives, so
                        // resumeDownload restarts the same VideoDownloader.
                        cancelDownload();
                        item.setFlag(false);
                        TaskDao.getInstance().saveTask(item);
                        resumeDownload();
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
                if (item.isFlag()) {
                    showClickMenu(v);
                } else {
                    // When the flag is false at bind time, bindData has already created
                    // downloadTask.
                    if (downloadTask.isRunning()) {
                        pauseDownload();
                    } else {
                        resumeDownload();
                    }
                }
            }
        });
    }

    @Override
    public void bindData() {
        titleView.setText(item.getAuthor());
        boolean complete = item.isFlag();
        actionButton.setImageResource(complete ? R.drawable.k_more : R.drawable.k_start);
        if (complete) {
            String filePath = item.getCover() + "/" + item.getAuthor();
            File file = new File(filePath);
            String remoteSize = FileUtils2.formatSize(item.getSize());
            String localSize = file.exists() ? FileUtils2.formatSize(file.length()) : ResourceUtils.getString(R.string.deleted);
            infoView.setText(localSize + " | " + remoteSize);
        } else {
            prepareDownload();
        }
    }

    @Override
    public void prepareDownload() {
        if (downloadTask == null) {
            ProgressListener listener = new ProgressListener() {
                @Override
                public void onStart() {
                    item.setFlag(true);
                    TaskDao.getInstance().saveTask(item);
                    statusView.setText(R.string.download_start);
                    actionButton.setImageResource(R.drawable.k_more);
                    progressBar.setVisibility(INVISIBLE);
                }

                @Override
                public void onProgress(long totalSize, int totalCount, int currentCount) {
                    infoView.setText(currentCount + "/" + totalCount);
                    // Integer percent: 7 of 20 parts gives 700 / 20 = 35. totalCount must be
                    // non-zero, or the division throws.
                    progressBar.setProgress((currentCount * 100) / totalCount);
                }

                @Override
                public void onError(Throwable throwable) {
                    statusView.setText(R.string.download_retry);
                    // On error the button switches to the menu icon, so the next tap opens the
                    // menu.
                    actionButton.setImageResource(R.drawable.k_more);
                }

                @Override
                public void onPause() {
                    statusView.setText(R.string.download_resume);
                    actionButton.setImageResource(R.drawable.k_pause);
                }

                @Override
                public void onResume() {
                }

                @Override
                public void onFinish() {
                    statusView.setText(R.string.download_continue);
                    actionButton.setImageResource(R.drawable.k_pause);
                }
            };
            downloadTask = new VideoDownloader();
            downloadTask.setThreadCount(3);
            // Files go under the item's folder. The URL is the task id and the item name is the
            // output name.
            downloadTask.setBaseDir(item.getCover());
            downloadTask.setTaskId(item.getTitle());
            downloadTask.setOutputName(item.getAuthor());
            downloadTask.setListener(listener);
            progressBar.setVisibility(VISIBLE);
        }
    }

    @Override
    public void resumeDownload() {
        prepareDownload();
        downloadTask.startTask();
        statusView.setText(R.string.download_continue);
        actionButton.setImageResource(R.drawable.k_pause);
    }

    @Override
    public void pauseDownload() {
        if (downloadTask != null) {
            downloadTask.stop();
            statusView.setText(R.string.download_resume);
            actionButton.setImageResource(R.drawable.k_start);
        }
    }

    @Override
    public void cancelDownload() {
        TaskDao.getInstance().deleteByUrl(item.getTitle());
    }

    @Override
    public void onClick(View view) {
        if (!item.isFlag()) {

        }
    }

    @Override
    public boolean onLongClick(View view) {
        showLongClickMenu(view);
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
