/*
 * Stores each book's chapter list in the catalog table. Each row holds the owning bookid, the
 * chapter URL, the title, the position and a saved flag. bookid is the hash of the book URL, the
 * same number BookDao uses as the book's id. Through a singleton over the App database, it reads
 * rows into Chapter objects with readChapters and rewrites a book's catalog with replaceCatalog.
 * It can also export a book's chapters as a JSON array string.
 */
package cn.zalnevik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.reader.bean.Chapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogDao {

   
    private SQLiteDatabase database;

    private CatalogDao(){
        database = App.getDatabase();
    }

    private static CatalogDao instance;

    public static CatalogDao getInstance() {
        if(instance == null){
            synchronized (CatalogDao.class){
                if(instance == null){
                    instance = new CatalogDao();
                }
            }
        }
        return instance;
    }

    /**
     * Consumes and closes the cursor. A save value of 1 becomes saved=true.
     */
    private List<Chapter> readChapters(Cursor cursor) {
        Chapter chapter;
        List<Chapter> chapters = new ArrayList<>();
        while (cursor.moveToNext()){
            chapter = new Chapter();
            chapter.setBookId(cursor.getInt(cursor.getColumnIndex("bookid")));
            chapter.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            chapter.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            chapter.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
            chapter.setSaved(cursor.getInt(cursor.getColumnIndex("save")) == 1);
            chapters.add(chapter);
        }
        cursor.close();
        return chapters;
    }

    public String getTitle(int bookId, int position){
        Cursor cursor;
        // Null when the book has no chapter at this position. If several rows match, the first one
        // returned is used.
        cursor = database.rawQuery("select * from catalog where bookid=? and position=?", new String[] { String.valueOf(bookId), String.valueOf(position) });
        String name = null;
        if(cursor.moveToFirst()){
            name = cursor.getString(cursor.getColumnIndex("title"));
        }
        cursor.close();
        return name;
    }

    /**
     * The keys are url, title, position and isSaved. A JSONException is printed, and the object
     * may come back only partly filled.
     */
    private JSONObject chapterToJson(Chapter chapter){
        JSONObject object = new JSONObject();
        try {
            object.put("url", chapter.getUrl());
            object.put("title", chapter.getTitle());
            object.put("position", chapter.getPosition());
            object.put("isSaved", chapter.isSaved());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public String getCatalogJson(String url, String userAgent){
        // The book id is worked out from the URL as url.hashCode(), the same way BookDao.saveBook
        // does. A URL with no stored chapters yields "[]".
        int bookId = url.hashCode();
        JSONArray array = new JSONArray();
        List<Chapter> chapters = getByBook(bookId);

        for(Chapter chapter : chapters){
            array.put(chapterToJson(chapter));
        }
        return array.toString();
    }

    public void deleteByBook(int bookId){
        database.execSQL("delete from catalog where bookid=?",
                new Object[] { bookId });
    }

    public void replaceCatalog(int bookId, List<Chapter> chapters){
        // Deleting first makes sure chapters missing from the new list do not linger. The delete
        // runs as its own statement, outside the transaction that saveAll opens.
        deleteByBook(bookId);
        for(Chapter chapter : chapters){
            // Each chapter's bookId is overwritten, so every row lands under this book whatever
            // the chapters held before.
            chapter.setBookId(bookId);
        }
        saveAll(chapters);
    }

    public void saveAll(List<Chapter> chapters){
        // All inserts share one transaction. An exception is printed, the transaction is not
        // marked successful, and endTransaction rolls back every row from this call.
        database.beginTransaction();
        try {
            for (Chapter chapter : chapters) {
                int bookId = chapter.getBookId();
                String url = chapter.getUrl();
                String title = chapter.getTitle();
                int position = chapter.getPosition();
                // The flag is stored as 1 or 0 in the save column, which readChapters turns back
                // into a boolean.
                int isSaved = chapter.isSaved() ? 1 : 0;
                database.execSQL("replace into catalog(bookid,url,title,save,position) values"
                                + "(?,?,?,?,?)",
                        new Object[] { bookId, url, title, isSaved, position });
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    public String getLastTitle(int bookId) {
        String title = null;
        Cursor cursor;
        // The query has no order by, so "last" follows SQLite's row order, not the position
        // column.
        cursor = database.rawQuery("select * from catalog where bookid=?",
                new String[] { String.valueOf(bookId) });
        // Null when the book has no chapters.
        if (cursor.moveToLast()) {
            title = cursor.getString(cursor.getColumnIndex("title"));
        }
        cursor.close();
        return title;
    }
  
    public void clear(){
        // Removes the chapters of every book, not just one.
        database.execSQL("delete from catalog", new Object[] {});
    }

    public List<Chapter> getAll() {
        Cursor cursor;
        cursor = database.rawQuery("select * from catalog", new String[] {});
        return readChapters(cursor);
    }

    public List<Chapter> getByBook(int bookId) {
        Cursor cursor;
        cursor = database.rawQuery("select * from catalog where bookid=?",
                new String[] { String.valueOf(bookId) });
        return readChapters(cursor);
    }
}
