/*
 * Exposes methods marked with @JavascriptInterface so scripts in a BrowserWebView can call into
 * the app. Nearly every method hands its call to one of two places: UI actions go to the helper
 * action bridge passed to the constructor, and stored data goes to process-wide singletons reached
 * through getInstance() or App accessors. Every file method first passes its argument through
 * getAbsolutePath, which returns null for anything outside the external storage or external files
 * directory; callers then return null, false or nothing before touching storage. Header arguments
 * arrive as JSON and are turned into maps by getHeaders. The only state that changes between calls
 * is the async task list used by requestTextAsync.
 */
package cn.zalnevik.jsbridge;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import cn.zalnevik.bean.HistoryRecord;
import cn.zalnevik.App;
import cn.zalnevik.model.CustomItem;
import cn.zalnevik.browser.action.HomeShortcutSaver;
import cn.zalnevik.browser.action.ResourceFetchTask;
import cn.zalnevik.browser.action.UrlFetchTask;
import cn.zalnevik.browser.adblock.AdFilter;
import cn.zalnevik.browser.adblock.BookmarkManager;
import cn.zalnevik.browser.adblock.DownloadManager2;
import cn.zalnevik.browser.adblock.HistoryBridge;
import cn.zalnevik.browser.adblock.PendingFlags;
import cn.zalnevik.browser.adblock.RecordBridge;
import cn.zalnevik.config.ApplicationAttributeManager;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.database.CatalogDao;
import cn.zalnevik.database.DataPreloader;
import cn.zalnevik.database.ResourceDao;
import cn.zalnevik.database.TaskDao;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.helper.dao.ScriptRuleDao;
import cn.zalnevik.helper.dao.WebAppDao;
import cn.zalnevik.manager.AppInfo;
import cn.zalnevik.manager.BackupManager;
import cn.zalnevik.helper.DownloadHelper;
import cn.zalnevik.hls.HlsPlaylistManager;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.HttpClient;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.StreamUtils;
import cn.zalnevik.meta.info.MetaInfo;
import cn.zalnevik.reader.document.DocumentManager;
import cn.zalnevik.settings.AppConfig;
import cn.zalnevik.storage.StorageDao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {

    /**
     * Supplies the console, the log, the session store, and the tag that setTopView and
     * setBottomView read as a tab id.
     */
    private BrowserWebView webView;
    /**
     * Written fully qualified because its simple name is the same as this class; every UI-facing
     * call goes through it.
     */
    private cn.zalnevik.browser.action.JsBridge helper;
    /**
     * Stays null until the first requestTextAsync. Each call builds a fresh list, so it never
     * holds more than one task.
     */
    private List<ResourceFetchTask> requestTextTaskList;
    /**
     * May be null; putDownload and startDownload check it before sending a notification.
     */
    private DownloadHelper.DownloadStartListener listener;

    public JsBridge(BrowserWebView webView, cn.zalnevik.browser.action.JsBridge helper,
                    DownloadHelper.DownloadStartListener listener) {
        this.webView = webView;
        this.helper = helper;
        this.listener = listener;
    }

    /**
     * Cancels each task with interruption allowed, then drops the list so the next
     * requestTextAsync starts clean. Does nothing when no task was ever started.
     */
    private void cancelAsync() {
        if (requestTextTaskList != null) {
            for (ResourceFetchTask task : requestTextTaskList) {
                task.cancel(true);
            }
            requestTextTaskList = null;
        }
    }

    private HashMap<String, String> getHeaders(String json) {
        HashMap<String, String> map = new HashMap<>();
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    map.put(jsonObject.getString("key"), jsonObject.getString("value"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Bookmarks live in HistoryBridge and history in RecordBridge, so clearBookmark and
     * clearHistory reach different singletons than their names suggest.
     */
    @JavascriptInterface
    public void clearBookmark() {
        HistoryBridge.getInstance().clearBookmarks();
    }

    @JavascriptInterface
    public void clearHistory() {
        RecordBridge.getInstance().clearRecords();
    }

    @JavascriptInterface
    public void clickSpeech() {
        helper.showExitSpeechToast();
    }

    @JavascriptInterface
    public void copy(String text) {
        IntentUtil.copyText(text);
    }

    /**
     * Returns false without opening any stream when the path is rejected. Otherwise the result is
     * whatever FileUtils2.writeStream reports for the stream HttpClient opened with the parsed
     * headers.
     */
    @JavascriptInterface
    public boolean downloadFile(String url, String filepath, String headers) {
        String path = getAbsolutePath(filepath);
        if (path == null) {
            return false;
        }
        InputStream stream = HttpClient.openStream(url, getHeaders(headers));
        return FileUtils2.writeStream(path, stream);
    }

    @Deprecated
    @JavascriptInterface
    public void edit(String title, String left, String right, String callback) {
        helper.showDialogFromJson(title, left, right, callback);
    }

    @JavascriptInterface
    public void editHome(String json) {
        helper.editShortcut(json);
    }

    /**
     * The url argument is never read; only the markup is passed on.
     */
    @JavascriptInterface
    public void eval(String html, String url) {
        helper.injectScriptOnUiThread(html);
    }

    public void evalOnWorker(String html, String url) {

    }

    // Paths outside the external storage and files directories resolve against the files directory
    @JavascriptInterface
    public String getAbsolutePath(String filepath) {
        String path;
        // A prefix test on the raw string is not enough on its own, because a string such as
        // externalFilesDir + "/../x" passes it. The check below therefore repeats the test on
        // canonical paths. A null filepath throws NullPointerException here.
        if (filepath.startsWith(StoragePaths.externalStorageDir) ||
                filepath.startsWith(StoragePaths.externalFilesDir)) {
            path = filepath;
        } else {
            // For example, "notes/a.txt" becomes externalFilesDir + "/notes/a.txt".
            path = StoragePaths.externalFilesDir + "/" + filepath;
        }
        // Keeps the path only if, once canonical, it equals or lies under one of the two roots.
        // Null is the refusal value that every caller tests for.
        if (isWithinDir(path, StoragePaths.externalStorageDir) ||
                isWithinDir(path, StoragePaths.externalFilesDir)) {
            return path;
        }
        return null;
    }

    /**
     * Canonical resolution removes .. segments and follows symbolic links, so base /sdcard with
     * target /sdcard/../data fails. The separator is appended before the prefix test so a sibling
     * such as /sdcard2 does not match base /sdcard. An IOException during resolution counts as
     * outside.
     */
    private static boolean isWithinDir(String path, String baseDir) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @JavascriptInterface
    public String getAdbSelectorArray(String host) {
        return AdFilter.getInstance().getDomainRulesJson(host);
    }

    @JavascriptInterface
    public String getApplicationAttribute(String attr, String name, String value) {
        return ApplicationAttributeManager.getInstance().getValue(attr, name, value);
    }

    @JavascriptInterface
    public String getApplicationInfo() {
        return AppInfo.getInstance().getInfoJson();
    }

    @JavascriptInterface
    public String getApplicationState() {
        // Answers with the helper's current URL rather than any separate state value.
        return helper.getCurrentUrl();
    }

    @JavascriptInterface
    public String getAssetInfoArray(String path) {
        return helper.listAssetFiles(path);
    }

    @JavascriptInterface
    public String getBookmark(String url, String title) {
        return HistoryBridge.getInstance().getBookmarkJson(url, title);
    }

    @JavascriptInterface
    public String getBookmarkArray(String keyword) {
        return HistoryBridge.getInstance().getBookmarksJson(keyword);
    }

    @JavascriptInterface
    public String getBookmarkDirArray() {
        return HistoryBridge.getInstance().getFolderTitlesJson();
    }

    @JavascriptInterface
    public String getConsoleArray() {
        return webView.getConsole().toJsonArray();
    }

    /**
     * Cookies and the deprecated storage entries share StorageDao with the same arguments.
     * getCookie and getStorage read the same data, and putCookie/putStorage and
     * removeCookie/removeStorage write to it alike.
     */
    @JavascriptInterface
    public String getCookie(String url, String name) {
        return StorageDao.getInstance().getText(url, name);
    }

    /**
     * Builds one object per stored record with fields domain, key, value and time. If a
     * JSONException occurs, the result is null rather than a partial array.
     */
    @JavascriptInterface
    public String getCookieArray() {
        String result = null;
        try {
            JSONArray array = new JSONArray();
            for (HistoryRecord record : StorageDao.getInstance().getAll()) {
                // Records whose keyword is exactly "visited" share the store but are never listed
                // as cookies.
                if ("visited".equals(record.keyword)) {
                    continue;
                }
                JSONObject object = new JSONObject();
                object.put("domain", record.host);
                object.put("key", record.keyword);
                object.put("value", record.value);
                object.put("time", record.time);
                array.put(object);
            }
            result = array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Serialises each item of the requested type with id, value and title. An empty list gives
     * "[]", and a JSONException gives null.
     */
    @JavascriptInterface
    public String getCustomList(int type) {
        String result = null;
        List<CustomItem> list = UserAgentDao.getInstance().listByType(type);
        try {
            JSONArray array = new JSONArray();
            for (CustomItem item : list) {
                JSONObject object = new JSONObject();
                object.put("id", item.id);
                object.put("value", item.value);
                object.put("title", item.title);
                array.put(object);
            }
            result = array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @JavascriptInterface
    public String getDocumentArray() {
        return DocumentManager.getInstance().getDocumentsJson();
    }

    @JavascriptInterface
    public String getDocumentChapterArray(String url, String userAgent) {
        return CatalogDao.getInstance().getCatalogJson(url, userAgent);
    }

    @JavascriptInterface
    public String getDownloadArray() {
        return DownloadManager2.getInstance().getTaskJson();
    }

    @JavascriptInterface
    public String getDownloadStatusArray() {
        return DownloadManager2.getInstance().getStatesJson();
    }

    @Deprecated
    @JavascriptInterface
    public String getExternalStoragePath(String path) {
        return StoragePaths.externalStorageDir + "/" + path;
    }

    /**
     * Returns the bytes as Base64 with Android's DEFAULT flags, which insert line breaks into long
     * output. Gives null for a rejected path or when the read yields null.
     */
    @JavascriptInterface
    public String getFile(String filepath) {
        String path = getAbsolutePath(filepath);
        if (path == null) {
            return null;
        }
        byte[] data = FileUtils2.readFileBytes(path);
        if (data == null) {
            return null;
        } else {
            return Base64.encodeToString(data, Base64.DEFAULT);
        }
    }

    /**
     * Behaves exactly like getFileInfoArray.
     */
    @Deprecated
    @JavascriptInterface
    public String getFileArray(String filepath) {
        String path = getAbsolutePath(filepath);
        if (path == null) {
            return null;
        }
        return FileUtils2.listFilesAsJson(path);
    }

    @JavascriptInterface
    public String getFileInfo(String filepath) {
        String path = getAbsolutePath(filepath);
        if (path == null) {
            return null;
        }
        return FileUtils2.getFileInfoJson(path);
    }

    @JavascriptInterface
    public String getFileInfoArray(String path) {
        String absolutePath = getAbsolutePath(path);
        if (absolutePath == null) {
            return null;
        }
        return FileUtils2.listFilesAsJson(absolutePath);
    }

    @JavascriptInterface
    public String getHistoryArray() {
        return RecordBridge.getInstance().getRecordsJson();
    }

    @Deprecated
    @JavascriptInterface
    public String getInfo() {
        return getApplicationInfo();
    }

    @JavascriptInterface
    public String getInterceptRule(String url, String type) {
        return AdFilter.getInstance().matchRule(url, type);
    }

    /**
     * The argument is not read; the full intercepted list comes from the web view's log.
     */
    @JavascriptInterface
    public String getInterceptedUrlArray(String bool) {
        return webView.getLog().getInterceptedUrlsJson();
    }

    /**
     * The url argument is ignored; all logs held by this web view's log are returned.
     */
    @JavascriptInterface
    public String getLogArray(String url) {
        return webView.getLog().getLogsJson();
    }

    @Deprecated
    @JavascriptInterface
    public String getManifest(int id) {
        return WebAppDao.getInstance().getManifest(id);
    }

    @Deprecated
    @JavascriptInterface
    public String getManifestArray() {
        return WebAppDao.getInstance().getManifestArray();
    }

    @JavascriptInterface
    public String getMediaArray(String selection, String selectionArgs) {
        return helper.queryFiles(selection, selectionArgs);
    }

    /**
     * Asks HlsPlaylistManager to load the playlist first, then returns the storage manager's
     * proxied form of the same url.
     */
    @JavascriptInterface
    public String getProxyUrl(String url) {
        HlsPlaylistManager.loadPlaylist(url);
        return App.getStorageManager().toProxyUrl(url);
    }

    /**
     * Adds the js_ prefix before the lookup, so getResString("ok") reads the resource named js_ok.
     */
    @JavascriptInterface
    public String getResString(String name) {
        return ResourceUtils.getString("js_" + name);
    }

    @JavascriptInterface
    public String getSessionStorage(long uuid, String key, String defaultValue, String appId) {
        // 参数与 putSessionStorage 对应：键、没有值时的默认值、网页应用
        if (uuid == 0) {
            // Only uuid 0 reads this web view's session. Any other uuid returns defaultValue
            // without a lookup, and appId is not used when reading.
            return webView.getSession().getString(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Same lookup as getSpValue; both call getValueAsString with key and category.
     */
    @JavascriptInterface
    public String getSharedPreferences(String key, String category) {
        return App.getConfigManager().getValueAsString(key, category);
    }

    @JavascriptInterface
    public String getSpValue(String key, String category) {
        return App.getConfigManager().getValueAsString(key, category);
    }

    @Deprecated
    @JavascriptInterface
    public String getStorage(String domain, String key) {
        return StorageDao.getInstance().getText(domain, key);
    }

    @Deprecated
    @JavascriptInterface
    public String getText(String file) {
        String path = getAbsolutePath(file);
        if (path == null) {
            return null;
        }
        return FileUtils2.readFileText(path);
    }

    /**
     * Makes a live request and reports responseCode, contentLength, contentType and lastModified
     * as JSON. Any exception, including a malformed URL, a timeout or a missing JSON field, makes
     * the result null.
     */
    @JavascriptInterface
    public String getURLConnectionInfo(String url, String headers) {
        String result = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Asks for an uncompressed body so Content-Length describes the real byte count.
            // Headers set below with setRequestProperty can replace this value.
            connection.addRequestProperty("Accept-Encoding", "identity");
            HashMap<String, String> map = getHeaders(headers);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // Only the connect phase is limited to 2000 ms; reading the response uses the
            // connection's default read timeout.
            connection.setConnectTimeout(2000);
            connection.connect();
            int code = connection.getResponseCode();
            // getContentLength gives -1 when the length is unknown or too large for an int.
            // getLastModified gives 0 when the header is absent.
            int length = connection.getContentLength();
            String type = connection.getContentType();
            long time = connection.getLastModified();
            JSONObject object = new JSONObject();
            object.put("responseCode", code);
            object.put("contentLength", length);
            object.put("contentType", type);
            object.put("lastModified", time);
            // Location is reported only for 301 and 302. HttpURLConnection follows redirects
            // within the same protocol by default, so these codes mostly arrive for redirects it
            // did not follow, such as between http and https.
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP) {
                String redirectUrl = connection.getHeaderField("Location");
                if (redirectUrl != null) {
                    object.put("location", redirectUrl);
                }
            }
            // Disconnecting is skipped when an earlier step throws, because the catch block
            // returns without it.
            connection.disconnect();
            result = object.toString();
        } catch (Exception e) {
        }
        return result;
    }

    @JavascriptInterface
    public String getWebAppHtmlArray(int id) {
        return DataPreloader.getInstance().getHtmlArray(id);
    }

    @JavascriptInterface
    public String getWebAppJsArray(int id) {
        return ScriptRuleDao.getInstance().getJsArray(id);
    }

    @JavascriptInterface
    public String getWebAppManifest(int appId) {
        // Same DAO call as the deprecated getManifest.
        return WebAppDao.getInstance().getManifest(appId);
    }

    @JavascriptInterface
    public String getWebAppManifestArray() {
        return WebAppDao.getInstance().getManifestArray();
    }

    @JavascriptInterface
    public String getWebAppResArray(int appId) {
        return ResourceDao.getInstance().exportJsonByAppId(appId);
    }

    @JavascriptInterface
    public void loadData(String content, String url) {
        // Hands the content and its base url to the helper, which shows them in the current tab.
        helper.openDataInCurrent(content, url);
    }

    public void loadDataOnWorker(String content, String url, String type) {

    }

    @JavascriptInterface
    public void loadUrl(String url, String headers) {
        // Malformed header JSON does not stop the load; the URL opens with whatever headers were
        // parsed before the error.
        helper.loadPageWithHeaders(url, getHeaders(headers));
    }

    public void loadUrlOnWorker(String url, String headers, String appId) {

    }

    @JavascriptInterface
    public void login(String username, String password) {
        // Both values go straight into AppConfig without any check.
        AppConfig.getInstance().setUsername(username);
        AppConfig.getInstance().setPassword(password);
    }

    @JavascriptInterface
    public void mergeDownload(String key, String type) {
        DownloadManager2.getInstance().mergeHlsTask(key, type);
    }

    @JavascriptInterface
    public void netRequest(long uuid, String url, String requestData) {
        // This method returns nothing. Any response reaches the page through the task, which is
        // given the uuid and this web view.
        new UrlFetchTask(uuid, webView).execute(url, requestData);
    }

    @JavascriptInterface
    public void notifyLayoutChanged() {
        helper.refreshTabLayout();
    }

    @JavascriptInterface
    public void openActivity(String key, String value) {
        // Only key is passed on; value is ignored.
        helper.launchActivity(key);
    }

    @JavascriptInterface
    public void openBgWindow(String url) {
        helper.openBackgroundTab(url);
    }

    @JavascriptInterface
    public void openCatalog(String url, String title, String folder, String type) {
        helper.openCatalog(url, title, folder, type);
    }

    @JavascriptInterface
    public void openDocument(String url, String data) {
        // The data argument is not forwarded.
        helper.openDocument(url);
    }

    @JavascriptInterface
    public void openFile(String url) {
        helper.openInOtherApp(url);
    }

    @JavascriptInterface
    public void openQrcode() {
        helper.openScanner();
    }

    @JavascriptInterface
    public void openVideo(String url, String referer) {
        helper.playVideo(url, referer);
    }

    @JavascriptInterface
    public void openWindow(String url) {
        helper.openNewTab(url);
    }

    @JavascriptInterface
    public void pauseDownload(String key, String type) {
        DownloadManager2.getInstance().pauseTask(key, type);
    }

    @JavascriptInterface
    public void preloadUrl(String url) {

    }

    @JavascriptInterface
    public void putAdbRule(String rule, String from) {
        // Reloads only after saving, so the new request happens once the rule is stored.
        AdFilter.getInstance().saveRule(rule, from);
        helper.reloadPage();
    }

    @JavascriptInterface
    public void putApplicationAttribute(String key, String name, String value) {
        ApplicationAttributeManager.getInstance().putValue(key, name, value);
    }

    @JavascriptInterface
    public void putBookmark(String url, String title, String parent, long createTime) {
        HistoryBridge.getInstance().addBookmark(url, title, parent, createTime);
    }

    @JavascriptInterface
    public void putCookie(String domain, String key, String value) {
        StorageDao.getInstance().put(domain, key, value);
    }

    @JavascriptInterface
    public void putCustom(String customJson) {
        try {
            JSONObject object = new JSONObject(customJson);
            int type = object.getInt("type");
            String value = object.getString("value");
            String title = object.getString("title");
            UserAgentDao.getInstance().saveCustom(type, value, title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void putDocument(String name) {
        DocumentManager.getInstance().addDocument(name);
    }

    @JavascriptInterface
    public void putDownload(String key, String type, String name, String folder) {
        // The folder argument goes to the manager but plays no part in the URI built below.
        DownloadManager2.getInstance().addTask(key, type, name, folder);
        if (listener != null) {
            String filepath = "file://" + StoragePaths.storageDownloadDir + "/" + name;
            listener.onDownloadStarted(key.hashCode(), filepath);
        }
    }

    @JavascriptInterface
    public boolean putFile(String filename, String content, boolean append) {
        String path = getAbsolutePath(filename);
        if (path == null) {
            return false;
        }
        // Android's Base64.decode throws IllegalArgumentException on bad input instead of
        // returning null, and that exception escapes to the bridge.
        byte[] data = Base64.decode(content, Base64.DEFAULT);
        if (data != null) {
            FileUtils2.writeBytes(path, data, append);
            // True means the path was accepted and the data was decoded and passed to writeBytes;
            // the write's own outcome is not part of the result.
            return true;
        }
        return false;
    }

    @JavascriptInterface
    public void putHome(String url, String iconUrl, String title, long createTime) {
        HomeShortcutSaver homeShortcutSaver = new HomeShortcutSaver(null);
        // Passes title before iconUrl, following saveShortcut's parameter order rather than this
        // method's. The home view is reloaded afterwards to show the new entry.
        homeShortcutSaver.saveShortcut(url, title, iconUrl, createTime);
        helper.reloadHome();
    }

    @Deprecated
    @JavascriptInterface
    public boolean putManifest(String content) {
        return WebAppDao.getInstance().putManifest(content);
    }

    @Deprecated
    @JavascriptInterface
    public void putRecord(String url, String title, int type, String icon) {
        BookmarkManager.getInstance().addItem(type, url, title, icon);
    }

    @JavascriptInterface
    public void putSessionStorage(long uuid, String key, String value, String appId) {
        // Writes only for uuid 0 and drops other uuids silently, matching the read side in
        // getSessionStorage.
        if (uuid == 0) {
            webView.getSession().put(key, value, appId);
        }
    }

    @JavascriptInterface
    public void putSharedPreferences(String key, String name, String content) {
        App.getConfigManager().putValueByType(key, name, content);
    }

    @JavascriptInterface
    public void putShortcut(String url, String title) {
        helper.addShortcut(url, title);
    }

    @Deprecated
    @JavascriptInterface
    public void putStorage(String domain, String key, String value) {
        StorageDao.getInstance().put(domain, key, value);
    }

    @Deprecated
    @JavascriptInterface
    public void putText(String file, String content, boolean append) {
        String path = getAbsolutePath(file);
        if (path == null) {
            return;
        }
        FileUtils2.writeString(path, content, append);
    }

    @JavascriptInterface
    public boolean putWebApp(String streamContent) {
        // The flag is raised before the import, so it is set even when importData returns false.
        PendingFlags.getInstance().requestUserScriptsChanged();
        return BackupManager.getInstance().importData(streamContent);
    }

    @JavascriptInterface
    public boolean putWebAppHtml(String value) {
        return DataPreloader.getInstance().putHtml(value);
    }

    @JavascriptInterface
    public boolean putWebAppJs(String content) {
        return ScriptRuleDao.getInstance().putJs(content);
    }

    @JavascriptInterface
    public boolean putWebAppManifest(String content) {
        return WebAppDao.getInstance().putManifest(content);
    }

    @JavascriptInterface
    public boolean putWebAppRes(String content) {
        return ResourceDao.getInstance().importJson(content);
    }

    @JavascriptInterface
    public boolean queryApp(String packageName) {
        // Only the package name is checked, through IntentUtil.
        return IntentUtil.isAppInstalled(packageName);
    }

    @Deprecated
    @JavascriptInterface
    public boolean queryRecord(int group, String key) {
        return BookmarkManager.getInstance().containsItem(group, key);
    }

    @JavascriptInterface
    public void removeBookmark(String url) {
        HistoryBridge.getInstance().removeBookmark(url);
    }

    @JavascriptInterface
    public void removeCookie(String domain, String key) {
        StorageDao.getInstance().removeKey(domain, key);
    }

    @JavascriptInterface
    public void removeCustom(int id) {
        UserAgentDao.getInstance().deleteCustom(id);
    }

    @JavascriptInterface
    public void removeDocument(String url, String deleteFile) {
        DocumentManager.getInstance().removeDocument(url, deleteFile);
    }

    @JavascriptInterface
    public void removeDownload(String key, String type) {
        DownloadManager2.getInstance().removeTask(key, type);
    }

    @JavascriptInterface
    public void removeFile(String filepath) {
        // A rejected path returns quietly, so the page cannot tell a refusal from a deletion.
        String path = getAbsolutePath(filepath);
        if (path == null) {
            return;
        }
        FileUtils2.deleteFile(path);
    }

    @JavascriptInterface
    public void removeHistory(String url) {
        RecordBridge.getInstance().removeRecord(url);
    }

    @Deprecated
    @JavascriptInterface
    public void removeRecord(int group, String title) {
        BookmarkManager.getInstance().removeItem(group, title);
    }

    @Deprecated
    @JavascriptInterface
    public void removeStorage(String domain, String key) {
        StorageDao.getInstance().removeKey(domain, key);
    }

    @JavascriptInterface
    public void removeWebApp(int appId) {
        WebAppDao.getInstance().delete(appId);
    }

    @JavascriptInterface
    public void removeWebAppHtml(int request) {
        DataPreloader.getInstance().removeHtml(request);
    }

    @JavascriptInterface
    public void removeWebAppJs(int appId) {
        ScriptRuleDao.getInstance().deleteByScript(appId);
    }

    @JavascriptInterface
    public void removeWebAppRes(int id) {
        ResourceDao.getInstance().deleteById(id);
    }

    public void removeWorker() {

    }

    @JavascriptInterface
    public void renameBookmarkDir(String oldName, String newName) {
        HistoryBridge.getInstance().renameFolder(oldName, newName);
    }

    @JavascriptInterface
    public void renameDocument(String folder, String name, String newName) {
        DocumentManager.getInstance().renameDocument(folder, name, newName);
    }

    @JavascriptInterface
    public void renameDownload(String key, String type, String name) {
        DownloadManager2.getInstance().renameTask(key, type, name);
    }

    @JavascriptInterface
    public boolean renameFile(String path, String dest) {
        // Both names must resolve inside an allowed root. The result is false if either is
        // rejected, if the source does not exist, or if File.renameTo fails, which includes moves
        // across filesystems.
        String sourcePath = getAbsolutePath(path);
        String targetPath = getAbsolutePath(dest);
        if (sourcePath == null || targetPath == null) {
            return false;
        }
        File file = new File(sourcePath);
        File target = new File(targetPath);
        if (file.exists()) {
            return file.renameTo(target);
        }
        return false;
    }

    @JavascriptInterface
    public String requestText(String url, String headers) {
        // Fetches and reads the whole body before returning, with the same header parsing as
        // loadUrl.
        return StreamUtils.readTextWithNewlines(HttpClient.openStream(url, getHeaders(headers)));
    }

    @Deprecated
    @JavascriptInterface
    public void requestTextAsync(String urls, String referer, String callback) {
        // Cancelling first means a second call stops the first one's task, so at most one fetch is
        // tracked at a time.
        cancelAsync();

        requestTextTaskList = new ArrayList<>();
        ResourceFetchTask resourceFetchTask = new ResourceFetchTask(helper);
        // urls, referer and callback reach the task unchanged; results come back through the
        // helper, since this method returns nothing.
        resourceFetchTask.execute(urls, referer, callback);
        requestTextTaskList.add(resourceFetchTask);
    }

    @Deprecated
    @JavascriptInterface
    public void select(String value, String target) {
        helper.showOptionList(value, target);
    }

    @JavascriptInterface
    public void setBackgroundAlpha(float alpha) {

    }

    @JavascriptInterface
    public void setBackgroundColor(String colorString) {

    }

    @JavascriptInterface
    public void setBottomView(String key, String json) {
        // The web view's tag must hold a Long. Unboxing a null tag throws NullPointerException,
        // and a tag of another type throws ClassCastException.
        long id = (long) webView.getTag();
        helper.setToolbarItem(id, key, json);
    }

    // Only deadlines up to 12 hours from now are accepted
    @Deprecated
    @JavascriptInterface
    public void setDeadline(long deadline) {
        // Despite its name, currentTime is now plus 43,200,000 ms. A deadline exactly at that
        // moment is stored, one a millisecond later is ignored without notice, and past values are
        // stored too.
        long currentTime = System.currentTimeMillis() + 12 * 3600 * 1000;
        if (deadline <= currentTime) {
            AppConfig.getInstance().setDeadline(deadline);
        }
    }

    @Deprecated
    @JavascriptInterface
    public void setExp(int exp) {
        // Adds to the stored value instead of replacing it.
        AppConfig.getInstance().addExp(exp);
    }

    @JavascriptInterface
    public void setExpirationTime(long time) {
        // Same 12-hour ceiling and same setter as setDeadline, so the two differ only in name and
        // deprecation.
        long currentTime = System.currentTimeMillis() + 12 * 3600 * 1000;
        if (time <= currentTime) {
            AppConfig.getInstance().setDeadline(time);
        }
    }

    @JavascriptInterface
    public void setInject(boolean inject) {
        helper.setInject(inject);
    }

    @Deprecated
    @JavascriptInterface
    public void setPoint(int point) {
        // Also additive: the value goes to addPoint.
        AppConfig.getInstance().addPoint(point);
    }

    @JavascriptInterface
    public void setShowUrl(String url) {
        helper.setShowUrl(url);
    }

    @JavascriptInterface
    public void setSlide(boolean value) {
        helper.setGestureReady(value);
    }

    @JavascriptInterface
    public void setTopView(String key, String json) {
        // Same tag rule as setBottomView: the tag must be a non-null Long.
        long id = (long) webView.getTag();
        helper.setAddressBarItem(id, key, json);
    }

    @JavascriptInterface
    public void shareText(String text) {
        helper.shareText(text);
    }

    @JavascriptInterface
    public void showInput() {
        helper.focusAddressBar();
    }

    @JavascriptInterface
    public void showLongClickMenu(String menu) {
        helper.showLongClickMenu(menu);
    }

    @JavascriptInterface
    public void showTopRightMenu(String menu) {
        helper.showTopRightMenu(menu);
    }

    @JavascriptInterface
    public void showView() {
        helper.showTabPager();
    }

    @JavascriptInterface
    public void startDownload(String key, String type) {
        // Resumes the task first. The metadata lookup uses the key.hashCode() id that putDownload
        // reported.
        DownloadManager2.getInstance().resumeTask(key, type);

        int id = key.hashCode();
        MetaInfo info = TaskDao.getInstance().findById(id);
        // The listener is told only when a record exists and a listener was supplied. The file
        // name comes from the stored record, not from an argument.
        if (info != null) {
            if (listener != null) {
                String filepath = "file://" + StoragePaths.storageDownloadDir + "/" + info.getName();
                listener.onDownloadStarted(id, filepath);
            }
        }
    }

    @JavascriptInterface
    public void startSpeech(String text) {
        helper.speak(text);
    }

    @JavascriptInterface
    public void stopLoading() {
        helper.stopLoading();
    }

    @JavascriptInterface
    public void stopSpeech() {
        // Runs the helper's pending tasks; no call specific to speech is made here.
        helper.runPendingTasks();
    }

    @JavascriptInterface
    public void toast(String text, int seconds, String actionJson) {
        // The seconds value and the action JSON go unchanged to the helper's countdown popup.
        helper.showCountdownPopup(text, seconds, actionJson);
    }

    @JavascriptInterface
    public void trackScript(String url, String config) {
        helper.onScriptConfig(url, config);
    }

    @JavascriptInterface
    public void transHtml(String url, String title, String source) {
        helper.onPageSource(url, title, source);
    }

    @JavascriptInterface
    public void transMedia(String url, String title, String source, String html) {
        helper.showFindContent(url, title, source, html);
    }

    @JavascriptInterface
    public void transType(String url, String name, String value) {
        helper.setForwardType(url, name, value);
    }

    @JavascriptInterface
    public void uninstallApp(String packageName) {
        helper.uninstallPackage(packageName);
    }

    @JavascriptInterface
    public void updateBookmarkArray(String json) {
        // Writes through HistoryBridge, the same singleton that getBookmark, getBookmarkArray and
        // getBookmarkDirArray read.
        HistoryBridge.getInstance().importFromJson(json);
    }

}
