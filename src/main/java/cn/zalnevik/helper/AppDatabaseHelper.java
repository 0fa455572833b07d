/*
 * Opens the app database meta.db through SQLiteOpenHelper. The helper calls onCreate when the file
 * is first created and onUpgrade when VERSION exceeds the stored version. Both paths run the same
 * list of create statements. Since each uses "if not exists", running it over an existing database
 * only adds the tables it lacks.
 */
package cn.zalnevik.helper;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.zalnevik.App;

/**
 * 应用数据库，建立各 DAO 读写的表；以 id 做 replace into 的表，id 为主键
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "meta.db";
    /**
     * Raising VERSION makes onUpgrade run on installed databases. A table that already exists
     * keeps its columns, so a column added to a statement here reaches only tables created
     * afterwards.
     */
    private static final int VERSION = 1;

    /**
     * catalog alone has no id column; its unique pair of bookid and position is what a conflicting
     * insert clashes on.
     */
    private static final String[] TABLES = {
            "create table if not exists adb(id integer primary key, time integer, type text, host text, rule text, origin text, enable integer)",
            "create table if not exists adbsrc(id integer primary key, time integer, url text, name text, enable integer)",
            "create table if not exists book(id integer primary key, time integer, type integer, url text, name text, position integer, address integer, next text, author text, icon text, refresh integer)",
            "create table if not exists catalog(bookid integer, url text, title text, save integer, position integer, unique(bookid, position))",
            "create table if not exists record(id integer primary key, time integer, type integer, url text, title text, icon text)",
            "create table if not exists res(id integer primary key, time integer, appid integer, enable integer, url text, name text, mime text, encoding text)",
            "create table if not exists task(id integer primary key, time integer, type integer, url text, name text, finish integer, thread integer, folder text, ua text)",
            "create table if not exists custom(id integer primary key, time integer, type integer, value text, title text)",
            "create table if not exists storage(id integer primary key, time integer, host text, keyword text, value text)",
            "create table if not exists block(id integer primary key, time integer, host text, rule text, type integer)",
            "create table if not exists hostrule(id integer primary key, time integer, name text, enable integer)",
            "create table if not exists host(id integer primary key, time integer, host text, rule text)",
            "create table if not exists webapp(id integer primary key, time integer, name text, url text, matchurl text, include text, exclude text, path text, author text, intro text, remark text, note text, icon text, priority integer, type integer, status integer, version integer, enable integer)",
            "create table if not exists html(id integer primary key, time integer, appid integer, name text, pattern text, host text, url text, note text)",
            "create table if not exists js(id integer primary key, time integer, appid integer, name text, pattern text, host text, url text, note text, runat integer)",
    };

    public AppDatabaseHelper() {
        // The application context from App is used, so the helper can be built without passing a
        // Context. The file is opened only when a database is first requested.
        super(App.getAppContext(), NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
