/*
 * Lists ad-block rule sources stored by AdSourceDao and lets the user add remote or local sources,
 * toggle, share, delete or refresh them. Each source is cached as a file under
 * StoragePaths.adbDir, named by its key's hashCode. onCreate builds the views, then initList loads
 * the list, records each source's file state and starts SizeFetchTask to read each source's remote
 * length. Adding and refreshing run in AddSourceTask and DeleteSourceTask, which raise the shared
 * busy flag so that a second one is refused and Back asks before leaving. After either task,
 * reloadItems rereads the DAO and notifyCacheChanged flags the rules as changed.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.R;
import cn.zalnevik.browser.adapter.SourceAdapter;
import cn.zalnevik.browser.adblock.AdFilter;
import cn.zalnevik.browser.adblock.PendingFlags;
import cn.zalnevik.browser.tab.PageRecord;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.database.AdSourceDao;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.io.UrlSchemes;
import cn.zalnevik.view.OptionsPopup;
import cn.zalnevik.view.dialog.AlertBuilder;
import cn.zalnevik.view.setting.BarView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdbSrcActivity extends BaseViewActivity implements SourceAdapter.ClickCallback {

    protected ListView listView;
    private List<PageRecord> items;
    private SourceAdapter adapter;

    /**
     * True from a task's onPreExecute until its onPostExecute. While it is set, addSource and
     * startDownload only show a toast, and Back or goBack ask for confirmation before finishing.
     */
    private boolean busy = false;
    private AddSourceTask addTask;
    private DeleteSourceTask deleteTask;
    private SizeFetchTask sizeTask;

    public void initViews() {
        toolbar = (BarView) findViewById(R.id.adb_src_toolbar);
        listView = (ListView) findViewById(R.id.adb_src_list);
    }

    public void initToolbar() {
        setToolbarTitle(R.string.adb_src_title);
        toolbar.setActionButton(R.drawable.k_more, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(view);
            }
        });
    }

    public void initList() {
        // SizeFetchTask iterates this list in the background while the item menu deletes from it.
        items = new CopyOnWriteArrayList<>(AdSourceDao.getInstance().getAll());
        // Passing true marks every item dirty until SizeFetchTask has fetched that item's remote
        // size.
        refreshFileState(true);
        adapter = new SourceAdapter(this, items);
        adapter.setClickCallback(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openItem(position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showItemMenu(view, position);
                return true;
            }
        });
        sizeTask = new SizeFetchTask();
        sizeTask.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10001 with RESULT_OK and a non-null Intent is handled, and a null Uri
        // inside it is ignored too.
        if (data != null && requestCode == 10001 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            if (uri != null) {
                saveLocalSource(uri);
            }
        }
    }

    /**
     * The Uri string serves as both the DAO key and the cache key. The picked content is therefore
     * copied to adbDir plus that string's hashCode, the same path that refreshFileState and
     * buildCachePath derive. Unless the key passes UrlSchemes.isHttpUrl, refreshFileState marks
     * the entry local and startDownload never refreshes it.
     */
    private void saveLocalSource(Uri uri) {
        String srcKey = uri.toString();
        AdSourceDao.getInstance().insert(srcKey);
        FileUtils2.copyUriToFile(StoragePaths.adbDir + "/" + srcKey.hashCode(), uri);
        AdFilter.getInstance().loadRuleFile(srcKey);
        reloadItems();
        notifyCacheChanged();
    }

    /**
     * Only a RUNNING task is cancelled, with interruption allowed; a PENDING or FINISHED one is
     * left as it is.
     */
    private void cancelTask(AsyncTask task) {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    private void showMenu(View anchor) {
        OptionsPopup menu = new OptionsPopup(this);
        menu.setTopItems(R.array.adb_src_menu_func);
        menu.setValuesRes(R.array.adb_src_menu_help);
        menu.showItems(new OptionsPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // Positions follow the adb_src_menu_func array: 0 opens a file picker for any MIME
                // type, 1 asks for a URL, and 2 opens a help page in the browser.
                switch (position) {
                    case 0:
                        IntentUtil.pickFile(AdbSrcActivity.this, "*/*");
                        break;
                    case 1:
                        showAddDialog();
                        break;
                    case 2:
                        IntentUtil.openUrl(AdbSrcActivity.this, "http://maker.example/browser/adb/source.html");
                        break;
                }
            }
        });
        menu.showAsDropDown(anchor);
    }

    private void showItemMenu(View anchor, final int position) {
        OptionsPopup menu = new OptionsPopup(this);
        menu.setValuesRes(R.array.menu_options_adb_src);
        menu.showItems(new OptionsPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
                // The item is read when an option is chosen, using the position captured when the
                // menu was opened.
                PageRecord item = items.get(position);
                String url = item.url;
                switch (index) {
                    case 0:
                        startDownload(item);
                        break;
                    case 1:
                        new ShareHelper(AdbSrcActivity.this).shareFile(buildCachePath(url));
                        break;
                    case 2:
                        // Removes the DAO row and the in-memory entry at that position, then
                        // redraws.
                        AdSourceDao.getInstance().delete(url);
                        items.remove(position);
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        });
        menu.showAtAnchor(anchor);
    }

    private void startDownload(PageRecord item) {
        // Local sources have no remote copy, so they are never refreshed.
        if (!item.local) {
            if (busy) {
                showBusyToast();
            } else {
                // The item is flagged as updating and the list is redrawn before the work starts.
                // The size fetch is stopped so that it does not run alongside the refresh.
                item.updating = true;
                adapter.setItems(items);
                cancelTask(sizeTask);
                // An AsyncTask can only be executed once
                if (deleteTask == null || deleteTask.getStatus() != AsyncTask.Status.PENDING) {
                    deleteTask = new DeleteSourceTask();
                }
                // DeleteSourceTask deletes the cached file and then calls AdFilter.loadRuleFile
                // with the same key, off the main thread.
                deleteTask.execute(item.url);
            }
        }
    }

    private void addSource(String url) {
        // Input that fails UrlSchemes.isHttpUrl is dropped without any message.
        if (UrlSchemes.isHttpUrl(url)) {
            if (busy) {
                showBusyToast();
            } else {
                cancelTask(sizeTask);
                // A PENDING task, one that has never been executed, is reused; a task in any other
                // state is replaced by a fresh one.
                if (addTask == null || addTask.getStatus() != AsyncTask.Status.PENDING) {
                    addTask = new AddSourceTask();
                }
                addTask.execute(url);
            }
        }
    }

    /**
     * cacheSize holds the cache file's length in bytes and cacheTime its last-modified time in
     * milliseconds; both are 0 when the file is missing. Because
     * hashCode can be negative, a key with hash -1234 is stored as adbDir + "/-1234". Two keys
     * with equal hashes share one file.
     */
    private void refreshFileState(boolean isDirty) {
        File f;
        for (PageRecord item : items) {
            String url = item.url;
            f = new File(StoragePaths.adbDir + "/" + url.hashCode());
            item.cached = f.exists();
            item.cacheSize = f.length();
            item.cacheTime = f.lastModified();
            // An item counts as local whenever its key fails the http check, for example a picked
            // Uri string.
            item.local = !UrlSchemes.isHttpUrl(url);
            // initList passes true so that rows show as not yet sized, while reloadItems passes
            // false; SizeFetchTask clears the flag item by item.
            item.isDirty = isDirty;
            // Any updating marker set by startDownload is cleared on every refresh.
            item.updating = false;
        }
    }

    private String buildCachePath(String key) {
        return "file://" + StoragePaths.adbDir + "/" + key.hashCode();
    }

    /**
     * Returns the Content-Length reported by the server, which HttpURLConnection gives as -1 when
     * the header is missing. Any exception, such as a malformed URL or a network failure, yields
     * 0. Because it does blocking network I/O, it is called only from SizeFetchTask.
     */
    private long fetchContentLength(String url) {
        long size = 0;
        try {
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            // Ask for the uncompressed length
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.connect();
            size = connection.getContentLength();
            connection.disconnect();
            return size;
        } catch (Exception ignored) {
            size = 0;
        }
        return size;
    }

    private void openItem(int position) {
        IntentUtil.openUrl(this, buildCachePath(items.get(position).url));
    }

    private void showAddDialog() {
        final AlertBuilder builder = new AlertBuilder(this);
        builder.setTitle("\u6dfb\u52a0\u7f51\u5740");
        builder.setHint("\u8bf7\u8f93\u5165\u5728\u7ebf\u89c4\u5219\u7f51\u5740");
        builder.setOnConfirmListener(new AlertBuilder.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // The typed text goes through addSource, which ignores anything not accepted as an
                // http URL.
                addSource(builder.getInputText());
            }
        });
        builder.show();
    }

    private void showBusyToast() {
        ToastUtils.show(this, R.string.alert_background_refreshing);
    }

    /**
     * Called after each add, refresh or local import so that the PendingFlags singleton records
     * that the rules changed.
     */
    private void notifyCacheChanged() {
        PendingFlags.getInstance().requestRulesChanged();
    }

    private void reloadItems() {
        // Replaces items with a fresh DAO read and recomputes file state with isDirty false before
        // handing the list to the adapter.
        items = AdSourceDao.getInstance().getAll();
        refreshFileState(false);
        adapter.setItems(items);
    }

    private void showExitDialog() {
        AlertBuilder builder = new AlertBuilder(this);
        builder.setTitle(R.string.alert_title);
        builder.setMessage(R.string.alert_exit_adb_src);
        builder.setOnConfirmListener(new AlertBuilder.OnConfirmListener() {
            @Override
            public void onConfirm() {
                finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adb_src);
        initViews();
        initToolbar();
        initList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels whichever of the three tasks is still running once the screen is being
        // destroyed.
        cancelTask(sizeTask);
        cancelTask(addTask);
        cancelTask(deleteTask);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed; other keys return false without reaching the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (busy) {
                showExitDialog();
            } else {
                finish();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void goBack() {
        if (busy) {
            showExitDialog();
        } else {
            finish();
        }
    }

    /**
     * Expects the view's tag to be an Integer list position. The source's enabled flag is flipped
     * in memory and redrawn before being saved.
     */
    @Override
    public void click(View view) {
        int position = (Integer) view.getTag();
        PageRecord item = items.get(position);
        item.enabled = !item.enabled;
        adapter.notifyDataSetChanged();
        AdSourceDao.getInstance().setEnabled(item);
    }

    /**
     * Stores each remote size in remoteSize and redraws after every item. Cancellation is
     * checked only between items, so a request already in flight runs to its end.
     */
    private class SizeFetchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            for (PageRecord item : items) {
                if (isCancelled()) {
                    break;
                } else {
                    // Sources are read one after another on the background thread, one network
                    // request each.
                    item.remoteSize = fetchContentLength(item.url);
                    item.isDirty = false;
                    // Each finished item triggers a redraw on the main thread through
                    // onProgressUpdate.
                    publishProgress();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // No redraw happens once the task has been cancelled.
            if (!isCancelled()) {
                adapter.setItems(items);
            }
        }
    }

    private class AddSourceTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground starts, so busy is already set when
            // execute returns.
            busy = true;
        }

        @Override
        protected Void doInBackground(String... strings) {
            String key = strings[0];
            // Inserts the key first and then asks AdFilter to load it, both off the main thread.
            AdSourceDao.getInstance().insert(key);
            AdFilter.getInstance().loadRuleFile(key);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // busy is cleared and the list reread only when the task finished without being
            // cancelled.
            if (!isCancelled()) {
                busy = false;
                reloadItems();
                notifyCacheChanged();
            }
        }
    }

    private class DeleteSourceTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            busy = true;
        }

        @Override
        protected Void doInBackground(String... strings) {
            String key = strings[0];
            // The cached file is deleted before loadRuleFile runs for the same key. If the file is
            // missing, delete returns false and the result is ignored.
            new File(StoragePaths.adbDir + "/" + key.hashCode()).delete();
            AdFilter.getInstance().loadRuleFile(key);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isCancelled()) {
                reloadItems();
                notifyCacheChanged();
                busy = false;
            }
        }
    }
}
