/*
 * Launches activities and hands URLs, files and media to this app or to others. Every launch goes
 * through tryStart, which adds FLAG_ACTIVITY_NEW_TASK for non-activity contexts and turns
 * ActivityNotFoundException into false; start shows a toast on that failure. Local files pass
 * through hasStorageAccess and toContentUri first. Other apps then receive a FileProvider content:
 * URI with read permission instead of a file path.
 */
package cn.zalnevik.io;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.browser.R;
import cn.zalnevik.helper.PermissionHelper;

import java.io.File;

/**
 * 启动页面、打开网址与文件、交给其他应用
 */
public class IntentUtil {

    /** 选择文件的请求码，BrowserActivity 与 AdbSrcActivity 在 onActivityResult 中处理 */
    private static final int REQUEST_PICK_FILE = 10001;

    public static void startActivity(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        start(context, intent);
    }

    /**
     * 复制文本到剪贴板并提示
     */
    public static void copyText(String text) {
        Context context = App.getAppContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
            ToastUtils.show(context, R.string.copied_to_clipboard);
        }
    }

    /**
     * 在本应用的浏览器中打开网址；本应用不能打开时，本地文件用 {@link #openFile}，其余交给其他应用
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Restricting the intent to this package makes resolveActivity answer whether the app
        // itself can handle the URL.
        intent.setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info != null) {
            // 指明组件：file: 网址留在本应用内，不算外泄
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            start(context, intent);
        } else if (isLocalPath(url)) {
            openFile(context, null, url);
        } else {
            // In this fallback a fresh intent without the package restriction is built, so the
            // system can pick any app.
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * 用其他应用打开链接（选择器）
     */
    public static void openLink(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        start(context, Intent.createChooser(intent, context.getString(R.string.open_with)));
    }

    /**
     * 用其他应用打开本地文件（路径、file: 或 content: 网址），按扩展名给出 MIME 类型。
     * 本地路径先要存储权限：没有时发出申请，本次不打开（permissions 为 null 表示调用方已查过）
     */
    public static void openFile(Context context, PermissionHelper permissions, String path) {
        // Returns without opening when hasStorageAccess reports no storage permission. Nothing is
        // retried here, so the open has to be triggered again later.
        if (!hasStorageAccess(permissions, path)) {
            return;
        }
        Uri uri = toContentUri(context, path);
        if (uri == null) {
            ToastUtils.show(context, R.string.file_not_found);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, FileUtils.getMimeType(path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, intent);
    }

    /**
     * 用播放器打开视频
     *
     * @param permissions 本地视频先查存储权限，见 {@link #openFile}
     * @param packageName 播放器包名；为 null 时由系统选择
     * @param title       视频标题，放入附加数据 "title"
     * @return 是否已交给播放器
     */
    public static boolean openWithPlayer(Context context, PermissionHelper permissions, String url,
                                         String packageName, String title) {
        if (!hasStorageAccess(permissions, url)) {
            return false;
        }
        // Remote URLs are passed through unchanged; only local paths are turned into content URIs,
        // and a missing local file makes the method return false.
        Uri uri = isLocalPath(url) ? toContentUri(context, url) : Uri.parse(url);
        if (uri == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setPackage(packageName);
        intent.putExtra("title", title);
        return tryStart(context, intent);
    }

    /**
     * 把下载链接交给指定应用（如用户设置的下载器）
     *
     * @return 是否已交给该应用
     */
    public static boolean openInApp(Context context, String title, String packageName, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(packageName);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        return tryStart(context, intent);
    }

    /**
     * 在应用市场中搜索
     */
    public static void openMarket(String keyword) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(keyword)));
        start(App.getAppContext(), intent);
    }

    /**
     * 选择文件，结果以 {@link #REQUEST_PICK_FILE} 回到 onActivityResult
     */
    public static void pickFile(Activity activity, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        activity.startActivityForResult(
                Intent.createChooser(intent, activity.getString(R.string.choose_file)), REQUEST_PICK_FILE);
    }

    public static boolean isAppInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            App.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean hasStorageAccess(PermissionHelper permissions, String url) {
        // Access counts as granted when no helper is given or the target is not a local path. Only
        // otherwise is checkStoragePermission consulted.
        return permissions == null || !isLocalPath(url) || permissions.checkStoragePermission();
    }

    private static boolean isLocalPath(String url) {
        // A leading slash or a file: scheme marks a local path. content: URLs are not local here,
        // so they skip the permission check.
        return url.startsWith("/") || UrlSchemes.isFileUrl(url);
    }

    /**
     * 本地文件转为本应用 FileProvider 的 content: 网址；content: 原样返回；文件不存在时为 null
     */
    private static Uri toContentUri(Context context, String path) {
        if (FileUtils.isContentUrl(path)) {
            return Uri.parse(path);
        }
        // The path from FileUtils2.getLocalPath must name an existing regular file. A directory or
        // missing file yields null, which openFile reports as file not found and openWithPlayer
        // returns as false.
        File file = new File(FileUtils2.getLocalPath(path));
        if (!file.isFile()) {
            return null;
        }
        // The authority is the package name plus ".fileprovider", so it has to match the
        // FileProvider declared for this app or getUriForFile fails.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    private static void start(Context context, Intent intent) {
        if (!tryStart(context, intent)) {
            ToastUtils.show(context, R.string.no_app_to_open);
        }
    }

    private static boolean tryStart(Context context, Intent intent) {
        // Starting an activity from a non-activity context requires a new task. openMarket passes
        // the application context, so it relies on this flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
