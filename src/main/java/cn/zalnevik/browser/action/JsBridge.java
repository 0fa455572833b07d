/*
 * Exposes public methods through which callers ask the browser host to act: open tabs and
 * documents, show dialogs and popups, inject scripts, query media files, start activities and
 * write backups. Most methods capture their arguments and post the work to the activity's UI
 * thread with runOnUiThread, which runs it at once when already on that thread and queues it
 * otherwise. A few run on the caller's thread: setGestureReady, setInject, onScriptConfig,
 * getCurrentUrl, injectScript, addDocumentTask, openDocumentTask, queryFiles, listAssetFiles,
 * startScanner and runBackup. The dialog helpers parse JSON descriptions and send the script the
 * user chose back through browser.injectScript. The activity, permission helper and callback are
 * set once in the constructor and shared by every method.
 */
package cn.zalnevik.browser.action;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import cn.zalnevik.bean.WebApp;
import cn.zalnevik.browser.R;
import cn.zalnevik.browser.adblock.BookmarkManager;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.browser.view.ItemDialog;
import cn.zalnevik.helper.HashHelper;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.helper.ShortcutHelper;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.helper.dao.WebAppDao;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.manager.BackupManager;
import cn.zalnevik.reader.document.DocumentManager;
import cn.zalnevik.bean.SuggestItem;
import cn.zalnevik.view.dialog.AlertBuilder;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.zxing.CaptureActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
    /**
     * Used for UI-thread posting, dialogs, the content resolver, assets and activity launches.
     */
    private Activity activity;
    private PermissionHelper permissions;
    private BrowserCallback browser;

    public JsBridge(Activity activity, PermissionHelper permissions, BrowserCallback browser) {
        this.activity = activity;
        this.permissions = permissions;
        this.browser = browser;
    }

    private String buildUriPath(Uri uri, String value) {
        return uri.buildUpon().appendPath(String.valueOf(value)).build().toString();
    }

    /**
     * The keys here are the ones the caller sees: the file's title goes under name and the
     * modified time under time. If a put throws, the exception is only logged and the object is
     * returned with the keys set so far.
     */
    private JSONObject buildFileJson(String uri, String data, String displayName, String mimeType, long date, long size) {
        JSONObject object = new JSONObject();
        try {
            object.put("url", uri);
            object.put("path", data);
            object.put("name", displayName);
            object.put("mime", mimeType);
            object.put("time", date);
            object.put("length", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Confirming reloads the home page so the edited shortcut is picked up; cancelling does
     * nothing.
     */
    private void showItemDialog(SuggestItem item) {
        final ItemDialog dialog = new ItemDialog(activity, browser);
        dialog.setItem(item);
        dialog.setListener(new ItemDialog.ItemDialogListener() {
            @Override
            public void onCancel() {}
            @Override
            public void onConfirm() {
                browser.reloadHome();
            }
        });
        dialog.show();
    }

    /**
     * left and right must each be a JSON object with string keys hint and text, which prefill the
     * two input fields, e.g. {"hint":"Name","text":""}. Malformed JSON or a missing key throws, is
     * logged, and no dialog appears. On confirm the callback script is injected exactly as given,
     * with no typed text added to it.
     */
    private void showConfirmDialog(String title, String left, String right, final String callback) {
        try {
            JSONObject firstInput = new JSONObject(left);
            JSONObject secondInput = new JSONObject(right);

            AlertBuilder alert = new AlertBuilder(activity);
            alert.setTitle(title);
            alert.setHint(firstInput.getString("hint"));
            alert.setInputText(firstInput.getString("text"));
            alert.setSecondInputHint(secondInput.getString("hint"));
            alert.setSecondInputText(secondInput.getString("text"));
            alert.setOnConfirmListener(new AlertBuilder.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    browser.injectScript(callback);
                }
            });
            alert.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * json is an array of {text, callback} objects. Labels and scripts go into two arrays of equal
     * length, so the clicked index picks its own script. One bad entry aborts the whole dialog,
     * and a null title leaves the dialog untitled.
     */
    private void showOptionDialog(String title, String json) {
        try {
            JSONArray array = new JSONArray(json);
            final int count = array.length();
            String[] items = new String[count];
            final String[] callback = new String[count];

            for (int i = 0; i < count; i++) {
                JSONObject object = array.getJSONObject(i);
                items[i] = object.getString("text");
                callback[i] = object.getString("callback");
            }

            ListDialog dialog = new ListDialog(activity);
            if (title != null) {
                dialog.setTitle(title);
            }
            dialog.setItems(items, new ListDialog.OnItemClickListener() {
                @Override
                public void onItemClick(int index) {
                    browser.injectScript(callback[index]);
                }
            });
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A name without a dot is treated as a simple class name in the app's activity package, so Foo
     * becomes cn.zalnevik.browser.activity.Foo; a dotted name is used as a full class name. An
     * unknown class is logged and nothing starts.
     */
    private void startActivityByName(String name) {
        try {
            if (!name.contains(".")) {
                name = "cn.zalnevik.browser.activity." + name;
            }
            IntentUtil.startActivity(activity, Class.forName(name));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a JSON array into a String array in element order, and JSONArray.getString turns
     * numbers and booleans into text. Malformed input is logged and yields null, which queryFiles
     * passes on as no selection arguments.
     */
    private String[] parseStringArray(String json) {
        try {
            List<String> list = new ArrayList<String>();
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                String item = jsonArray.getString(i);
                list.add(item);
            }
            String[] array = new String[list.size()];
            list.toArray(array);
            return array;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the entry names directly under the assets directory as a JSON array string, or null
     * when listing throws; an empty directory gives [].
     */
    public String listAssetFiles(String directory) {
        try {
            String[] assets = activity.getAssets().list(directory);
            JSONArray array = new JSONArray();
            for (String path : assets) {
                array.put(path);
            }
            return array.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void refreshTabLayout() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.refreshTabLayout();
            }
        });
    }

    public void setToolbarItem(final long pageTag, final String key, final String json) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.showToolbarMessage(pageTag, key, json);
            }
        });
    }

    public void showCountdownPopup(final String text, final int seconds, final String actionJson) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.showMessage(text, seconds, actionJson);
            }
        });
    }

    public void addShortcut(final String url, final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ShortcutHelper().addShortcut(activity, url, title);
            }
        });
    }

    /**
     * The forward type is computed on the caller's thread; only the resulting int and url are
     * carried into the UI-thread callback.
     */
    public void setForwardType(final String url, String name, String value) {
        final int result = HashHelper.getForwardType(name, value);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.onForwardTypeChanged(url, result);
            }
        });
    }

    /**
     * Queues a document task with a null source on the UI thread. Calling addDocumentTask directly
     * skips the thread hop and lets the caller supply a source.
     */
    public void openCatalog(final String url, final String title, final String folder, final String type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addDocumentTask(url, title, folder, type, null);
            }
        });
    }

    public void addDocumentTask(String url, String title, String folder, String type, String source) {
        DocumentManager.getInstance().addTask(activity, url, title, folder, type, source);
    }

    public void loadPageWithHeaders(final String url, final Map<String, String> headers) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.loadWithHeaders(url, headers);
            }
        });
    }

    /**
     * Forwards on the caller's thread without posting to the UI thread.
     */
    public void setGestureReady(boolean ready) {
        browser.setGestureReady(ready);
    }

    public void reloadPage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.reloadPage();
            }
        });
    }

    public void openInOtherApp(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IntentUtil.openLink(activity, url);
            }
        });
    }

    public void playVideo(final String url, final String referer) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.playVideoWithReferer(url, referer);
            }
        });
    }

    public void onPageSource(final String url, final String title, final String source) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.onPageSource(url, title, source);
            }
        });
    }

    // 使用JSON字符串构造对话框
    public void showDialogFromJson(final String title, final String left, final String right, final String callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showConfirmDialog(title, left, right, callback);
            }
        });
    }

    /**
     * Forwards on the caller's thread without posting.
     */
    public void setInject(boolean inject) {
        browser.setInject(inject);
    }

    public void setAddressBarItem(final long pageTag, final String key, final String json) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.showAddressBarMessage(pageTag, key, json);
            }
        });
    }

    public void showExitSpeechToast() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(activity, R.string.exit_application);
            }
        });
    }

    public void openDocument(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openDocumentTask(url);
            }
        });
    }

    public void showOptionList(final String title, final String json) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showOptionDialog(title, json);
            }
        });
    }

    public void showFindContent(final String url, final String title, final String source, final String html) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.showFindContent(url, title, source, html);
            }
        });
    }

    public void runPendingTasks() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.runPendingTasks();
            }
        });
    }

    // 以处理后 URL 的 hashCode 作为标识
    public void openDocumentTask(String url) {
        // The url is normalized before it becomes a cache key, so inputs that normalize to the
        // same text share one key. Equal keys always give the same int, but distinct keys can also
        // share one.
        String hash = UrlUtils.toCacheKey(UrlUtils.normalize(url));
        int code = hash.hashCode();
        DocumentManager.getInstance().openTask(activity, code);
    }

    public void openDataInCurrent(final String url, final String content) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.openDataInCurrent(url, content);
            }
        });
    }

    public void reloadHome() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.reloadHome();
            }
        });
    }

    public void setShowUrl(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.setShowUrl(url);
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike the posted methods around it.
     */
    public void onScriptConfig(String url, String config) {
        browser.onScriptConfig(url, config);
    }

    public void stopLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.stopCurrentLoading();
            }
        });
    }

    public void showTopRightMenu(final String json) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.handleLongClickText(json);
            }
        });
    }

    /**
     * selection is a MediaStore where clause with ? placeholders, and argString is a JSON array
     * whose values fill them in order. The result is a JSON array string with one object per
     * matching row, or [] when the query returns no cursor.
     */
    public String queryFiles(String selection, String argString) {
        JSONArray jsonArray = new JSONArray();

        String[] projections = new String[] {
                MediaStore.Files.FileColumns._ID, // row_id
                MediaStore.Files.FileColumns.DATA, // full_path
                MediaStore.Files.FileColumns.TITLE, // {文件名无后缀}
                MediaStore.Files.FileColumns.MIME_TYPE, // mime_type
                MediaStore.Files.FileColumns.SIZE, // file_size
                MediaStore.Files.FileColumns.DATE_MODIFIED // date_modified
        };

        Uri uri = Uri.parse("content://media/external/file");
        ContentResolver resolver = activity.getContentResolver();
        Cursor cursor = resolver.query(uri, projections, selection, parseStringArray(argString), null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Each column is found by its name in projections, so an index into projections
                // must match the field being read.
                String fileUri = buildUriPath(uri, cursor.getString(cursor.getColumnIndex(projections[0])));
                String path = cursor.getString(cursor.getColumnIndex(projections[1]));
                String title = cursor.getString(cursor.getColumnIndex(projections[2]));
                String mimeType = cursor.getString(cursor.getColumnIndex(projections[3]));
                long size = cursor.getLong(cursor.getColumnIndex(projections[4]));
                long dateModified = cursor.getLong(cursor.getColumnIndex(projections[5]));

                // DATE_MODIFIED is in seconds and is scaled to milliseconds for the time key, e.g.
                // 1500 becomes 1500000.
                jsonArray.put(buildFileJson(fileUri, path, title, mimeType, dateModified * 1000L, size));
            }
            cursor.close();
        }

        return jsonArray.toString();
    }

    public void focusAddressBar() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.focusAddressBar();
            }
        });
    }

    public void showLongClickMenu(final String json) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.handleLongClickText(json);
            }
        });
    }

    public void showTabPager() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.showTabPager();
            }
        });
    }

    public void openNewTab(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.openNewTab(url);
            }
        });
    }

    public void openScanner() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startScanner();
            }
        });
    }

    public void openBackgroundTab(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.openBackgroundTab(url);
            }
        });
    }

    /**
     * Does nothing unless the camera permission check passes. The scan result comes back through
     * the activity's onActivityResult under request code 10003.
     */
    public void startScanner() {
        if (permissions.checkCameraPermission()) {
            Intent intent = new Intent(activity, CaptureActivity.class);
            activity.startActivityForResult(intent, 10003);
        }
    }

    public void editShortcut(String id) {
        // The shortcut is looked up on the caller's thread; an unknown id shows no dialog.
        final SuggestItem item = BookmarkManager.getInstance().getShortcut(id);
        if (item != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showItemDialog(item);
                }
            });
        }
    }

    public String getCurrentUrl() {
        return browser.getCurrentUrl();
    }

    public void uninstallPackage(final String packageName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An ACTION_DELETE intent with a package: URI (package:a.b for package a.b) asks
                // the system to uninstall that package. FLAG_ACTIVITY_NEW_TASK starts that screen
                // in its own task.
                Intent intent = new Intent(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });
    }

    public void speak(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.speak(text);
            }
        });
    }

    public void shareText(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ShareHelper(activity).showShareDialog(R.string.alert_message, text, true);
            }
        });
    }

    public void launchActivity(final String name) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivityByName(name);
            }
        });
    }

    public void injectScript(String script) {
        // Runs on the caller's thread; injectScriptOnUiThread is the variant that posts first.
        browser.injectScript(script);
    }

    public void injectScriptOnUiThread(final String script) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                injectScript(script);
            }
        });
    }


    /**
     * 备份：每个网页应用导出为插件文件（.wa），放在 meta/backup 下，可以再导入
     */
    public void runBackup() {
        String dir = StoragePaths.storageMetaDir + "/backup";
        // Returns early, with no toast, when storage permission is missing or the backup directory
        // can't be made.
        if (!permissions.checkStoragePermission() || !StoragePaths.ensureDirectory(dir)) {
            return;
        }
        List<WebApp> apps = WebAppDao.getInstance().listAll();
        for (WebApp app : apps) {
            // File names come from the sanitized app name, so two apps whose names sanitize to the
            // same text map to one path.
            String path = dir + "/" + UrlUtils.sanitizeFileName(app.name) + ".wa";
            FileUtils2.writeString(path, BackupManager.getInstance().exportWebApp(app), false);
        }
        // The count shown is the number of apps listed, not a count of files written.
        ToastUtils.show(activity.getString(R.string.toast_backup_done, apps.size(), dir));
    }
}
