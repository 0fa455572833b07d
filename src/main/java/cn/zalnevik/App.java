/*
 * Holds process-wide singletons that are built once in onCreate: the application context, a
 * PrefsStore, a writable SQLite database and the download manager's StartupTask storage. Static
 * getters expose them and return null until onCreate has run; only the StorageManager is built
 * lazily, on its first request.
 */
package cn.zalnevik;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.download.FileDownloadManager;
import cn.zalnevik.download.task.StartupTask;
import cn.zalnevik.helper.AppDatabaseHelper;
import cn.zalnevik.helper.PrefsStore;
import cn.zalnevik.storage.StorageManager;

public class App extends Application {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    private static PrefsStore configManager;
    private static SQLiteDatabase database;
    public static boolean isDebug = false;
    private static StorageManager storageManager;

    public static Context getAppContext() {
        return appContext;
    }

    public static PrefsStore getConfigManager() {
        return configManager;
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    public static StorageManager getStorageManager() {
        // Built on the first call from appContext, so the first call must come after onCreate has
        // assigned it.
        if (storageManager == null) {
            storageManager = new StorageManager(appContext);
        }
        return storageManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the helpers below are constructed, so any of them that reads
        // getAppContext() finds it set.
        appContext = getApplicationContext();
        configManager = new PrefsStore();
        AppDatabaseHelper dbHelper = new AppDatabaseHelper();
        database = dbHelper.getWritableDatabase();
        FileDownloadManager.setStorage(new StartupTask(this));
    }
}
