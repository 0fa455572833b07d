/*
 * Manages the list of ad-block rule source URLs in the adbsrc table, through a singleton over the
 * App database. Each row is keyed by the hash of its URL, so inserting a known URL again replaces
 * its row and re-enables it. loadDefaults seeds two sources and copies a bundled list into the adb
 * storage directory. setEnabled makes AdFilter reload its rules after every flag change.
 */
package cn.zalnevik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.browser.R;
import cn.zalnevik.browser.adblock.AdFilter;
import cn.zalnevik.browser.tab.PageRecord;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.UrlUtils;

import java.util.ArrayList;
import java.util.List;

public class AdSourceDao {

    private SQLiteDatabase database;

    // 默认来源的地址；系统属性 adb.metalist.url、adb.easylist.url 可换成别的服务器（测试用本机）
    private String metaListUrl = System.getProperty("adb.metalist.url",
            "http://adblock.example/browser/txt/metalist.txt");
    private String easyListUrl = System.getProperty("adb.easylist.url",
            "https://easylist-downloads.adblockplus.org/easylistchina.txt");

    private AdSourceDao() {
        database = App.getDatabase();
    }

    private static AdSourceDao instance;

    public static AdSourceDao getInstance() {
        if(instance == null){
            synchronized (AdSourceDao.class){
                if(instance == null){
                    instance = new AdSourceDao();
                }
            }
        }
        return instance;
    }

    /**
     * The source's enabled flag is written to the enable column. Rules are reloaded after every
     * change.
     */
    public void setEnabled(PageRecord source){
        // Matches on url rather than id, so every row with this URL takes the new flag.
        database.execSQL("update adbsrc set enable=? where url=?", new Object[] { source.enabled
                ? 1 : 0, source.url });
        // Called after the update so the reload reads the new enable value.
        AdFilter.getInstance().loadRules();
    }

    public void insert(String url){
        // name is derived from the URL with UrlUtils.getFileName. New rows start enabled and
        // stamped with the current time.
        database.execSQL("replace into adbsrc(id,time,url,name,enable) values" +
                        "(?,?,?,?,?)",
                new Object[] { url.hashCode(), System.currentTimeMillis(), url, UrlUtils.getFileName(url), 1
                });
    }
    public void loadDefaults() {
        insert(metaListUrl);
        insert(easyListUrl);
        // The local file is named metaListUrl.hashCode(), the same number used as that source's
        // row id, under StoragePaths.adbDir. The raw resource metalist supplies its contents.
        FileUtils2.writeStream(StoragePaths.adbDir + "/" + metaListUrl.hashCode(),
                FileUtils2.openRawStream(R.raw.metalist));
    }

    public void delete(String url){
        database.execSQL("delete from adbsrc where url=?", new Object[] {url});
    }

    public List<String> getEnabledUrls(){
        List<String> contents = new ArrayList<>();
        Cursor cursor;
        cursor = database.rawQuery("select * from adbsrc where enable=1", new String[] {});
        while (cursor.moveToNext()){
            contents.add(cursor.getString(cursor.getColumnIndex("url")));
        }
        cursor.close();
        return contents;
    }

    public List<PageRecord> getAll() {
        List<PageRecord> records = new ArrayList<>();
        Cursor cursor;
        cursor = database.rawQuery("select * from adbsrc", new String[] {});
        while (cursor.moveToNext()){
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            long time = cursor.getLong(cursor.getColumnIndex("time"));
            // An enable value of 1 becomes true and anything else becomes false. Rows come back in
            // SQLite's own order.
            boolean enable = cursor.getInt(cursor.getColumnIndex("enable")) == 1;
            records.add(new PageRecord(url, name, time, enable));
        }
        cursor.close();
        return records;
    }
}
