/*
 * Saves books to the book table and reads them back as Book objects, through a singleton over the
 * App database. A row's id is the hash of the book URL, so saving a book whose URL is already
 * stored replaces that row. The column names are crossed with the Book properties. The position
 * column holds the chapter index, and the address column holds the Book's position within that
 * chapter. Every read and write here follows that mapping. Deleting a book also removes its
 * chapters through CatalogDao.
 */
package cn.zalnevik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.bean.Book;

import java.util.ArrayList;
import java.util.List;

public class BookDao {
    private SQLiteDatabase database;

    private BookDao(){
        database = App.getDatabase();
    }

    private static BookDao instance;

    public static BookDao getInstance() {
        if(instance == null){
            synchronized (CatalogDao.class){
                if(instance == null){
                    instance = new BookDao();
                }
            }
        }
        return instance;
    }

    public void deleteById(int id){
        database.execSQL("delete from book where id=?",
                new Object[] { id });
        // Chapters are removed by the same id, because CatalogDao stores bookid as the hash of the
        // book URL.
        CatalogDao.getInstance().deleteByBook(id);
    }

    public void updatePosition(int position, int address, int id){
        // Here position is the chapter index and address is the offset within the chapter,
        // matching what saveBook writes to those columns.
        database.execSQL("update book set position=?,address=? where id=?", new Object[]  {
                position, address, id
        });
    }

    /**
     * Eleven placeholders in column order. The argument array in saveBook must list its values in
     * exactly this order.
     */
    private final String insertSql = "replace into book(id,time,type,url,name,position,address,"
            + "next"
            + ",author,icon,refresh) values" + "(?,?,?,?,?,?,?,?,?,?,?)";
    public void saveBook(Book book){
        String bookUrl = book.getUrl();
        // The id comes from the URL, not from the Book's own id. A null URL throws
        // NullPointerException here.
        int bookId = bookUrl.hashCode();
        // The time is refreshed on every save, and getAll sorts by it, so saved books move to the
        // front.
        long time = System.currentTimeMillis();
        String title = book.getName();

        // A null author or icon is stored as an empty string. A null next URL falls back to the
        // book URL itself.
        String author = book.getAuthor() == null ? "" : book.getAuthor();
        String icon = book.getIcon() == null ? "" : book.getIcon();
        String nextUrl = book.getNext() == null ? bookUrl : book.getNext();
        int position = book.getChapterIndex();
        int address  = book.getPosition();
        int type = book.getType();
        int refresh = book.isRefresh() ? 1 : 0;
        database.execSQL(insertSql, new Object[] {bookId, time, type, bookUrl, title, position,
                address, nextUrl, author
                , icon, refresh});
    }

    public void saveAll(List<Book> books){
        // Every book is saved in one transaction. An exception is printed, the transaction is
        // never marked successful, and endTransaction rolls back all saves in the batch.
        database.beginTransaction();
        try {
            for (Book book : books) {
                saveBook(book);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }

    }

    public Book getById(int id){
        Book book = null;
        Cursor cursor;
        cursor = database.rawQuery("select * from book where id=?", new String[] { String.valueOf(id)});
        // Null is returned when no row has this id.
        if(cursor.moveToFirst()){
            book = new Book();
            book.setId(id);
            book.setType(cursor.getInt(cursor.getColumnIndex("type")));
            book.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            book.setName(cursor.getString(cursor.getColumnIndex("name")));
            // The address column goes back into the Book's position and the position column into
            // its chapter index, undoing the swap made in saveBook.
            book.setPosition(cursor.getInt(cursor.getColumnIndex("address")));
            book.setNext(cursor.getString(cursor.getColumnIndex("next")));
            book.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
            book.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
            book.setChapterIndex(cursor.getInt(cursor.getColumnIndex("position")));
            book.setRefresh(cursor.getInt(cursor.getColumnIndex("refresh")) == 1);
        }
        cursor.close();
        return book;
    }

    public List<Book> getAll(){
        Book book;
        List<Book> books = new ArrayList<>();
        Cursor cursor;
        // Most recently saved first.
        cursor = database.rawQuery("select * from book order by time desc", new String[] {});
        while (cursor.moveToNext()){
            book = new Book();
            book.setId(cursor.getInt(cursor.getColumnIndex("id")));
            book.setType(cursor.getInt(cursor.getColumnIndex("type")));
            book.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            book.setName(cursor.getString(cursor.getColumnIndex("name")));
            book.setPosition(cursor.getInt(cursor.getColumnIndex("address")));
            book.setNext(cursor.getString(cursor.getColumnIndex("next")));
            book.setAuthor(cursor.getString(cursor.getColumnIndex("author")));
            book.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
            book.setChapterIndex(cursor.getInt(cursor.getColumnIndex("position")));
            book.setRefresh(cursor.getInt(cursor.getColumnIndex("refresh")) == 1);
            books.add(book);
        }
        cursor.close();
        return books;
    }
}
