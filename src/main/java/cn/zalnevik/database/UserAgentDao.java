/*
 * Supplies user-agent entries. Three built-in entries, whose titles come from string resources,
 * are held in a SparseArray. User-defined entries are stored in the custom table. Lookups by id
 * try the table first and fall back to the built-ins. Stored ids are the hash of the type joined
 * to the value string, and getTitleFor depends on that scheme to find per-domain entries.
 */
package cn.zalnevik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import cn.zalnevik.App;
import cn.zalnevik.model.CustomItem;
import cn.zalnevik.browser.R;
import cn.zalnevik.io.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class UserAgentDao {
  private SQLiteDatabase database;

    /**
     * Type 1 marks user-agent entries. The built-ins, addCustom and listAll all use it.
     */
    private final int defaultType = 1;
    private final String defaultUa = ResourceUtils.getString(R.string.def_ua);
    private final String desktopUa = ResourceUtils.getString(R.string.ua_desktop_safari);
    private final String mobileUa  = ResourceUtils.getString(R.string.ua_mobile_safari);
    /**
     * Built-in entries keyed by each item's id. Filled once, from the constructor.
     */
    private SparseArray<CustomItem> cache;

    private UserAgentDao(){
        database = App.getDatabase();
        loadCache();
    }

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile UserAgentDao instance;

    public static UserAgentDao getInstance(){
        if(instance == null){
            synchronized (UserAgentDao.class){
                if(instance == null){
                    instance = new UserAgentDao();
                }
            }
        }
        return instance;
    }

    private void loadCache(){
        cache = new SparseArray<>();
        List<CustomItem> defaults = builtInAgents();
        for(CustomItem item : defaults){
            cache.put(item.id, item);
        }
    }

    private CustomItem findById(int id){
        CustomItem item = queryCustom(id);
        // A stored row wins over a built-in with the same id. Null is returned when neither has
        // the id.
        if(item == null) item = cache.get(id);
        return item;
    }

    private List<CustomItem> builtInAgents() {
        List<CustomItem> items = new ArrayList<>();

        // The arguments are type, value and title, the same order queryCustom uses. This first
        // entry has an empty value.
        items.add(new CustomItem(defaultType, "", defaultUa));
        items.add(new CustomItem(defaultType, "Mozilla/5.0 (Windows NT 10.0; WOW64) " +
                "AppleWebkit/537.36" +
                "(KHTML,like Gecko) Chrome/47.0.2526.73 Safari/537.36", desktopUa));
        items.add(new CustomItem(defaultType, "Mozilla/5.0 (iPhone;CPU iPhone OS 10_3_3) " +
                "AppleWebKit/603.3.8" +
                "(KHTML,like Gecko) Version/4.0.5 Mobile/8A293 Safari/6531.22.7", mobileUa));
        return items;
    }

    private CustomItem queryCustom(int id){
        Cursor cursor;
        CustomItem item = null;
        cursor = database.rawQuery("select * from custom where id=?", new String[] {
        		String.valueOf(id) });
        if(cursor.moveToFirst()){
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            String agent = cursor.getString(cursor.getColumnIndex("value"));
            String name = cursor.getString(cursor.getColumnIndex("title"));
            // The value column becomes the item's value and the title column its title.
            item = new CustomItem(type, agent, name);
        }
        cursor.close();
        return item;
    }

    public String getValueOr(int id, String or){
        CustomItem item = findById(id);
        // Falls back to the caller's or when the id is unknown.
        return item != null ? item.value : or;
    }

    public String getTitleFor(String domain){
        String defaultName = ResourceUtils.getString(R.string.global_ua);
        // This is the id saveCustom gives a type-1 entry whose value is the domain. For example,
        // addCustom("example.com", t) stores id ("1"+"example.com").hashCode(), so
        // getTitleFor("example.com") returns t. Any other domain gets the global_ua resource
        // string.
        int id = ("1" + domain).hashCode();
        CustomItem item = findById(id);
        return item == null ? defaultName : item.title;
    }

    public List<CustomItem> listAll(boolean withBuiltIn){
        List<CustomItem> items = listByType(1);
        if(withBuiltIn){
            // Built-ins are placed at index 0, ahead of the stored type-1 rows. The list is new
            // each call, so changing it does not affect the cache.
            items.addAll(0, builtInAgents());
        }
        return items;
    }

    public void deleteCustom(int id){
        database.execSQL("delete from custom where id=?", new Object[] { id });
    }

    public void saveCustom(int type, String user, String title){
        // The id is (type + user).hashCode(), so saving the same type and value again replaces the
        // title and time of the existing row.
        int id = (type + user).hashCode();
        database.execSQL("replace into custom(id,time,type,value,title) values(?,?,?,?,?)",
                new Object[]{ id, System.currentTimeMillis(), type, user, title});
    }

    public void addCustom(String user, String title){
        saveCustom(defaultType, user, title);
    }

    public List<CustomItem> listByType(int type) {
        List<CustomItem> items = new ArrayList<>();
        Cursor cursor;
        cursor = database.rawQuery("select * from custom where type=?",
                new String[] { String.valueOf(type) });
        while (cursor.moveToNext()) {
            String user = cursor.getString(cursor.getColumnIndex("value"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            // Rows come back in SQLite order. Each item is built from the value and title columns.
            items.add(new CustomItem(type, user, title));
        }
        cursor.close();
        return items;
    }
}
