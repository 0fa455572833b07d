/*
 * Resolves storage paths once, when the class loads, from the app context's external cache and
 * files directories and the external storage root. It then derives subfolders and an icon file
 * pattern from those paths. ensureDirectory creates a path on demand and shows a toast when
 * creation fails.
 */
package cn.zalnevik.constant;

import android.os.Environment;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.io.ToastUtils;

import java.io.File;

/**
 * 存储路径统一管理类
 */
public class StoragePaths {

    // 应用外部缓存目录
    public static final String externalCacheDir     = App.getAppContext().getExternalCacheDir().getAbsolutePath();
    // 应用外部私有文件目录
    public static final String externalFilesDir     = App.getAppContext().getExternalFilesDir("").getAbsolutePath();
    // 外部存储根目录
    public static final String externalStorageDir   = Environment.getExternalStorageDirectory().getAbsolutePath();

    // 外部存储下的meta目录
    public static final String storageMetaDir       = externalStorageDir    + "/meta";
    // 代理缓存目录
    public static final String proxyDir             = externalCacheDir      + File.separator + "proxy";
    public static final String resDir               = externalFilesDir      + "/res";
    public static final String adbDir               = externalFilesDir      + "/adb";
    // 外部存储下的下载目录
    public static final String storageDownloadDir   = externalStorageDir    + "/download";
    public static final String picturesDir          = externalStorageDir    + "/pictures";

    // 图标目录
    public static final String iconDir              = externalFilesDir  + "/icon";
    // 图书的存放路径
    public static final String bookDir              = externalFilesDir  + "/book";
    public static final String videoDir             = externalFilesDir  + "/video";
    public static final String picturesMetaDir      = picturesDir       + "/meta";

    /**
     * downloadDir and downloadDirAlt both equal storageDownloadDir, so both resolve to the same
     * folder.
     */
    public static final String downloadDir          = storageDownloadDir;
    public static final String downloadDirAlt       = storageDownloadDir;

    /**
     * Fill the %d with String.format and an integer, for example 42 gives iconDir + "/42.png".
     */
    public static final String iconFilePattern      = iconDir           + "/%d.png";
    // 创建目录，失败时给出提示
    public static boolean ensureDirectory(String path) {
        File file = new File(path);
        boolean ret = true;
        // Because of short-circuiting, mkdirs runs only when the path is absent; an existing path,
        // even a plain file, returns true with no toast.
        if(!file.exists() && !file.mkdirs()) {
            ToastUtils.show(App.getAppContext().getString(R.string.create_timeline_directory_failed));
            ret = false;
        }
        return ret;
    }
}
