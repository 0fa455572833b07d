/*
 * Launches the program for a test as the launcher does, so each test starts from an empty state.
 * It first resets every listed singleton and the start page, so nothing from an earlier test's
 * database survives. Next it grants storage permissions and runs SplashActivity on the launch
 * intent. Last it builds BrowserActivity from whatever intent the splash started. The reset must
 * come before either activity is created.
 */
package cn.zalnevik.browser.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import cn.zalnevik.SplashActivity;
import cn.zalnevik.TestDb;
import cn.zalnevik.browser.view.StartPageView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the program as the launcher does (SplashActivity, then the activity it starts) and hands
 * back BrowserActivity built from the intent SplashActivity sent; url may be null.
 */
public class BrowserStart {
    /** Singletons that hold the database or a DAO: each start gets the new test's database. */
    private static final String[] SINGLETONS = ("AdFilter BookmarkManager DownloadManager2 HistoryBridge ReaderGuide RecordBridge"
            + " data.SyncManager data.settings.BrowserSettings database.AdRuleDao database.AdSourceDao database.BookDao"
            + " database.CatalogDao database.DataPreloader database.RecordDao database.ResourceDao database.TaskDao"
            + " database.UserAgentDao helper.dao.BlockRecordDao helper.dao.HostDao helper.dao.ScriptRuleDao"
            + " helper.dao.WebAppDao manager.BackupManager reader.document.DocumentManager storage.StorageDao").split(" ");

    public static ActivityController<BrowserActivity> start(String url) {
        try {
            for (String name : SINGLETONS) {
                // A name without a dot lives in browser.adblock: AdFilter becomes
                // cn.zalnevik.browser.adblock.AdFilter, while storage.StorageDao becomes
                // cn.zalnevik.storage.StorageDao.
                TestDb.resetSingletons(Class.forName("cn.zalnevik." + (name.contains(".") ? name : "browser.adblock." + name)));
            }
        } catch (Exception e) {
            // Any missing class or reset failure stops the test at once, rather than letting it
            // run on a stale database.
            throw new IllegalStateException(e);
        }
        StartPageView.reset();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // With url null the launch intent is left without data, as a plain tap on the icon would
        // send it.
        if (url != null) {
            launch.setData(Uri.parse(url));
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Advances the looper clock by 50 ms so work SplashActivity posted in that time runs; the
        // intent read next must have been started by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class, next).setup();
        // Drains what BrowserActivity posted during setup, so the first tab exists when the caller
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return browser;
    }
}
