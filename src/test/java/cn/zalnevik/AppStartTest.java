/*
 * Checks that the application built from the manifest under Robolectric is the App class. It also
 * checks that startup has created every expected database table, installed a StartupTask as
 * download storage and given a config store that works.
 */
package cn.zalnevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import cn.zalnevik.download.FileDownloadManager;
import cn.zalnevik.download.task.StartupTask;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsWithEveryTableAndDownloadStorage() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        Set<String> tables = new HashSet<>();
        // sqlite_master lists every table the database holds, so the set collects the real schema
        // names.
        Cursor cursor = App.getDatabase().rawQuery("select name from sqlite_master where type='table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        for (String table : new String[]{"adb", "adbsrc", "book", "catalog", "record", "res", "task", "custom", "storage"}) {
            // The table name is the assertion message, so a failure names the missing table.
            assertTrue(table, tables.contains(table));
        }
        assertTrue(FileDownloadManager.getStorage() instanceof StartupTask);
        // A write followed by a read proves the config store is usable right after startup.
        App.getConfigManager().putString("k", "v");
        assertEquals("v", App.getConfigManager().getString("k"));
    }
}
