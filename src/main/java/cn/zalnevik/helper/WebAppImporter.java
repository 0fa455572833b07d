/*
 * Imports a plugin file the user picked, reading it through the app's content resolver and passing
 * the text to BackupManager.importData. The user is told by a toast whether it worked. The lazily
 * created singleton holds no state of its own.
 */
package cn.zalnevik.helper;

import android.net.Uri;

import cn.zalnevik.App;
import cn.zalnevik.io.StreamUtils;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.manager.BackupManager;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * 从用户选的插件文件（.wa）导入插件，结果以提示告知
 */
public class WebAppImporter {

    private static WebAppImporter instance;

    private WebAppImporter() {
    }

    public static WebAppImporter getInstance() {
        if (instance == null) {
            // The lock is taken only while the instance is still null, so later calls return
            // without synchronising.
            synchronized (WebAppImporter.class) {
                if (instance == null) {
                    instance = new WebAppImporter();
                }
            }
        }
        return instance;
    }

    /**
     * @return 是否已导入；文件打不开或不是插件文件时为 false
     */
    public boolean importFrom(Uri uri) {
        String content = null;
        try {
            // A missing file or a denied permission leaves content null. That case is reported as
            // an invalid file without calling the importer.
            InputStream inputStream = App.getAppContext().getContentResolver().openInputStream(uri);
            content = StreamUtils.readTextWithNewlines(inputStream);
        } catch (FileNotFoundException | SecurityException e) {
            e.printStackTrace();
        }
        boolean imported = content != null && BackupManager.getInstance().importData(content);
        ToastUtils.show(imported ? "导入成功" : "不是有效的插件文件");
        return imported;
    }
}
