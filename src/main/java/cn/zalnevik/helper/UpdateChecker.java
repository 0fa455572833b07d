/*
 * checkUpdate starts a background task that first refreshes the logged-in user's deadline and
 * then, if network use is allowed, downloads the update descriptor. On the main thread the
 * descriptor is parsed into a map with the keys version, info, url and name. If that version is
 * newer than both the installed version and the last prompted one, a dialog offers a download
 * through DownloadHelper with the configured listener and permissions. Otherwise promptListener
 * may show one of three prompts, chosen from the exp counter. The setters should be called before
 * checkUpdate, because the task reads those fields when it finishes.
 */
package cn.zalnevik.helper;

import android.content.Context;
import android.os.AsyncTask;

import cn.zalnevik.R;
import cn.zalnevik.constant.AppUrls;
import cn.zalnevik.manager.AppInfo;
import cn.zalnevik.io.AppFlags;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.io.StreamUtils;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.settings.AppConfig;
import cn.zalnevik.view.dialog.AlertBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * 更新检查
 */

public class UpdateChecker {
    private Context context;
    private BrowserCallback promptListener;
    /**
     * Assigned in onPostExecute and read by showUpdateDialog and startDownload; it stays null
     * until a parse succeeds.
     */
    private HashMap<String, String> updateInfo;		//应用更新信息
    private DownloadHelper.DownloadStartListener downloadListener;	//下载监听器
    private PermissionHelper permissions;	//下载前查存储权限

    public UpdateChecker(Context context) {
        this.context = context;
    }

    /**
     * 显示更新对话框
     */
    private void showUpdateDialog() {
        // Confirm starts the download, neutral opens the about page through IntentUtil, and cancel
        // only closes the dialog.
        AlertBuilder dialog = new AlertBuilder(context);
        dialog.setTitle(R.string.dialog_title);
        dialog.setMessage(updateInfo.get("info"));
        dialog.setPositiveButton(R.string.dialog_confirm);
        dialog.setNeutralButton(R.string.dialogs_about);
        dialog.setCallback(new AlertBuilder.DialogCallback() {
            @Override
            public void onConfirm() {
                startDownload();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onNeutral() {
                IntentUtil.openUrl(context, AppUrls.aboutUrl);
            }
        });
        dialog.show();
    }

    /**
     * 开始下载
     */
    private void startDownload() {
        // A new helper is built per download; the listener and permission fields are passed as
        // they are, even if their setters were never called.
        DownloadHelper downloader = new DownloadHelper(context);
        downloader.setDownloadListener(downloadListener);
        downloader.setPermissions(permissions);
        // The URL and file name come from the parsed descriptor; the "FILE" type and the null last
        // argument go to saveToLocal unchanged.
        downloader.saveToLocal(updateInfo.get("url"), updateInfo.get("name"),
                "FILE", null);
    }

    /**
     * 获取期限
     */
    private void fetchDeadline() {
        try {
            String username = AppConfig.getInstance().getUsername();
            String apptype = AppFlags.appType;
            // Without a username no request is made, and the stored deadline keeps its old value.
            if (username != null) {
                // The endpoint comes from the deadline.url system property or the default. The
                // username is URL-encoded as UTF-8, and apptype is appended as it is.
                HttpURLConnection con = (HttpURLConnection) new URL(String.format(System.getProperty("deadline.url",
                        "http://webhost.example:8080/Downloader/Deadline") + "?username=%s&apptype=%s", URLEncoder.encode(username, "UTF-8"),
                        apptype)).openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                // Only the first response line is read; it is parsed as a long and stored, and an
                // empty body leaves the deadline unchanged.
                String deadline = reader.readLine();
                if (deadline != null) AppConfig.getInstance().setDeadline(Long.parseLong(deadline));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setPromptListener(BrowserCallback promptListener) {
        this.promptListener = promptListener;
    }

    public void setDownloadListener(DownloadHelper.DownloadStartListener listener) {
        downloadListener = listener;
    }

    public void setPermissions(PermissionHelper permissions) {
        this.permissions = permissions;
    }

    /**
     * 检查更新
     */
    public void checkUpdate(boolean network) {
        // The Boolean is passed to doInBackground as network[0]; false still refreshes the
        // deadline but skips the update download.
        new UpdateTask().execute(network);
    }

    private class UpdateTask extends AsyncTask<Boolean, Void, InputStream> {

        @Override
        protected InputStream doInBackground(Boolean... network) {
            // Runs before the network check, so the deadline refresh happens on every call.
            fetchDeadline();
            InputStream inputStream = null;
            // Returning null makes onPostExecute return at once, with no dialog and no prompts.
            if (!network[0]) return null;
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("update.url", AppUrls.updateUrl)).openConnection();
                // Two-second connect and read limits keep a slow update server from holding the
                // task for long.
                con.setConnectTimeout(2000);
                con.setReadTimeout(2000);
                // 在后台读完，onPostExecute 在主线程解析
                byte[] body = StreamUtils.readAllBytes(con.getInputStream());
                if (body != null) inputStream = new ByteArrayInputStream(body);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return inputStream;
        }

        @Override
        protected void onPostExecute(InputStream is) {
            if (is == null) return;
            InfoParser parser = new InfoParser();
            try {
                // If parsing throws, updateInfo keeps its previous value, which is null on a first
                // check.
                updateInfo = parser.parse(is);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            boolean needUpdate = false;
            if (updateInfo != null) {
                // Example: installed 100, last prompted 105, server 110. Since 110 exceeds both,
                // an update is needed, and because 110 < 112 lastVersion becomes 110, so the same
                // release is not offered again. A server version of 112 or more is not recorded
                // and is offered on every check.
                int newVersion = Integer.valueOf(updateInfo.get("version"));    //最新版应用
                int oldVersion = AppFlags.getVersionCode();        //当前应用
                int lastVersion = AppConfig.getInstance().getLastVersion();     //最近一次更新提示
                needUpdate = newVersion > oldVersion && newVersion > lastVersion;
                if (needUpdate) {
                    if (newVersion < oldVersion + 12) AppConfig.getInstance().setLastVersion(newVersion);
                }
            }
            if (needUpdate) {   //应用需要升级
                showUpdateDialog();
            } else if (promptListener != null) {    //应用无需升级
                AppConfig appConfig = AppConfig.getInstance();
                int exp = appConfig.getExp();
                // exp % 80 == 30 implies exp % 40 == 30, so the branches never overlap. Examples:
                // exp 45 shows the prompt, 55 shows the alternate only if point is at most 2, 110
                // shows the callback prompt, and 70 shows nothing.
                if (exp % 40 == 5) {
                    promptListener.showPrompt();
                } else if (exp % 40 == 15) {
                    if (appConfig.getPoint() <= 2) promptListener.showAlternatePrompt();
                } else if (exp % 80 == 30) {
                    promptListener.showCallbackPrompt();
                }
            }
        }
    }
}
