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

    private JSONObject buildFileJson(String uri, String data, String display_name, String mime_type, long date, long size) {
        JSONObject object = new JSONObject();
        try {
            object.put("url", uri);
            object.put("path", data);
            object.put("name", display_name);
            object.put("mime", mime_type);
            object.put("time", date);
            object.put("length", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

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

    private void showConfirmDialog(String title, String left, String right, final String callback) {
        try {
            JSONObject button1 = new JSONObject(left);
            JSONObject button2 = new JSONObject(right);

            AlertBuilder alert = new AlertBuilder(activity);
            alert.setTitle(title);
            alert.setHint(button1.getString("hint"));
            alert.setInputText(button1.getString("text"));
            alert.setSecondInputHint(button2.getString("hint"));
            alert.setSecondInputText(button2.getString("text"));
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

    public void reloadPage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.refreshTabLayout();
            }
        });
    }

    public void onDownloadComplete(final long task_id, final String url, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.showToolbarMessage(task_id, url, msg);
            }
        });
    }

    public void onTabSelected(final String url, final int progress, final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.showMessage(url, progress, title);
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

    public void notifyHashResult(final String tag, String algorithm, String buffer) {
        final int result = HashHelper.compute(algorithm, buffer);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.onForwardTypeChanged(tag, result);
            }
        });
    }

    public void addDownloadTask(final String url, final String cookie, final String path, final String type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                storeRecord(url, cookie, path, type, null);
            }
        });
    }

    public void storeRecord(String url, String cookie, String path, String type, String method) {
        DocumentManager.getInstance().addTask(activity, url, cookie, path, type, method);
    }

    public void loadPageWithHeaders(final String url, final Map<String, String> headers) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.loadWithHeaders(url, headers);
            }
        });
    }

    public void setFlag(boolean flag) {
        browser.setGestureReady(flag);
    }

    public void goBackHome() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.reloadPage();
            }
        });
    }

    public void openUrl(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IntentUtil.openLink(activity, url);
            }
        });
    }

    public void putData(final String key, final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.playVideoWithReferer(key, value);
            }
        });
    }

    public void addTab(final String url, final String query, final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.onPageSource(url, query, title);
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

    public void setNightMode(boolean enabled) {
        browser.setInject(enabled);
    }

    public void onDownloadProgress(final long task_id, final String url, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.showAddressBarMessage(task_id, url, msg);
            }
        });
    }

    public void showMessage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(activity, R.string.exit_application);
            }
        });
    }

    public void cacheByHash(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cacheByHashValue(url);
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

    public void saveResource(final String url, final String content, final String encoding, final String callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.showFindContent(url, content, encoding, callback);
            }
        });
    }

    public void onPageFinish() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.runPendingTasks();
            }
        });
    }

    // 以处理后 URL 的 hashCode 作为标识
    public void cacheByHashValue(String url) {
        String hash = UrlUtils.toCacheKey(UrlUtils.normalize(url));
        int code = hash.hashCode();
        DocumentManager.getInstance().openTask(activity, code);
    }

    public void updateField(final String key, final String value) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.openDataInCurrent(key, value);
            }
        });
    }

    public void clearHistory() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.reloadHome();
            }
        });
    }

    public void openTab(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.setShowUrl(url);
            }
        });
    }

    public void setPreference(String key, String value) {
        browser.onScriptConfig(key, value);
    }

    public void hideBar() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.stopCurrentLoading();
            }
        });
    }

    public void removeTab(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.handleLongClickText(url);
            }
        });
    }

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
                String str_uri = buildUriPath(uri, cursor.getString(cursor.getColumnIndex(projections[0])));
                String str_data = cursor.getString(cursor.getColumnIndex(projections[1]));
                String str_display_name = cursor.getString(cursor.getColumnIndex(projections[2]));
                String str_mime_type = cursor.getString(cursor.getColumnIndex(projections[3]));
                long int_size = cursor.getLong(cursor.getColumnIndex(projections[4]));
                long date_modified = cursor.getLong(cursor.getColumnIndex(projections[5]));

                jsonArray.put(buildFileJson(str_uri, str_data, str_display_name, str_mime_type, date_modified * 1000L, int_size));
            }
            cursor.close();
        }

        return jsonArray.toString();
    }

    public void refreshPage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.focusAddressBar();
            }
        });
    }

    public void setTitle(final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.handleLongClickText(title);
            }
        });
    }

    public void openBookmarks() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.showTabPager();
            }
        });
    }

    public void openFile(final String url) {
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

    public void openLink(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.openBackgroundTab(url);
            }
        });
    }

    public void startScanner() {
        if (permissions.checkCameraPermission()) {
            Intent intent = new Intent(activity, CaptureActivity.class);
            activity.startActivityForResult(intent, 10003);
        }
    }

    public void openBookmarkItem(String id) {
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
                Intent intent = new Intent(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });
    }

    public void loadUrl(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browser.speak(url);
            }
        });
    }

    public void showAlertMessage(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ShareHelper(activity).showShareDialog(R.string.alert_message, msg, true);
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

    public void setWebMode(String json) {
        browser.injectScript(json);
    }

    public void applyWebMode(final String json) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setWebMode(json);
            }
        });
    }


    /**
     * 备份：每个网页应用导出为插件文件（.wa），放在 meta/backup 下，可以再导入
     */
    public void runBackup() {
        String dir = StoragePaths.storageMetaDir + "/backup";
        if (!permissions.checkStoragePermission() || !StoragePaths.ensureDirectory(dir)) {
            return;
        }
        List<WebApp> apps = WebAppDao.getInstance().listAll();
        for (WebApp app : apps) {
            String path = dir + "/" + UrlUtils.sanitizeFileName(app.name) + ".wa";
            FileUtils2.writeString(path, BackupManager.getInstance().exportWebApp(app), false);
        }
        ToastUtils.show(activity.getString(R.string.toast_backup_done, apps.size(), dir));
    }
}
