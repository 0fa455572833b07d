/*
 * Keeps per-site key/value text in the storage table, through a singleton over the App database.
 * put, getText and removeKey normalize the host the same way. A null host becomes empty, and a
 * host containing a colon is reduced by UrlUtils.getHost. Each then uses (host +
 * keyword).hashCode() as the row id, so all three reach the same row. Typed helpers convert values
 * to and from text. putBoolean keeps only true values and deletes the row for false.
 */
package cn.zalnevik.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.bean.HistoryRecord;
import cn.zalnevik.browser.R;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StorageDao extends StorageBase {
	private SQLiteDatabase database;
	private StorageDao(){
		super();
		database = App.getDatabase();
	}

	private static StorageDao instance;
	public static StorageDao getInstance(){
		if(instance == null){
			synchronized (StorageDao.class){
				if(instance == null) {
					instance = new StorageDao();
				}
			}
		}
		return instance;
	}
	/**
	 * Consumes and closes the cursor. Each row becomes a HistoryRecord of host, keyword, value and
	 * time.
	 */
	public List<HistoryRecord> readRecords(Cursor cursor) {
		List<HistoryRecord> records = new ArrayList<HistoryRecord>();
		while (cursor.moveToNext()) {
			String host = cursor.getString(cursor.getColumnIndex("host"));
			String keyword = cursor.getString(cursor.getColumnIndex("keyword"));
			String value = cursor.getString(cursor.getColumnIndex("value"));
			long time = cursor.getLong(cursor.getColumnIndex("time"));
			records.add(new HistoryRecord(host, keyword, value, time));
		}
		cursor.close();
		return records;
	}


	/**
	 * 删除一个存储数据
	 *
	 * @param host
	 * @param key
	 */
	public void removeKey(String host, String key) {
		// The normalization matches put, so the hashed id finds the row that put wrote for this
		// host and key.
		if (host == null) {
			host = "";
		} else if (host.contains(":")) {
			host = UrlUtils.getHost(host);
		}
		database.execSQL("delete from storage where id=?",
				new Object[] { (host + key).hashCode() });
	}

  
	/**
	 * 按host与key存储整数
	 *
	 * @param host
	 * @param key
	 * @param value
	 */
	public void putInt(String host, String key, int value) {
		put(host, key, String.valueOf(value));
	}

	/**
	 * 按host与key存储字符串
	 *
	 * @param host
	 * @param key
	 * @param value
	 */
	public void putString(String host, String key, String value) {
		put(host, key, value);
	}

	/**
	 * 默认设置
	 *
	 * @return
	 */
	public HashMap<String, String> getDefaults() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("user_agent",
				ResourceUtils.getString(R.string.pref_setting_summary_user_global));
		map.put("forbid_app",
				ResourceUtils.getString(R.string.pref_setting_summary_global));
		map.put("catalog_selector", ResourceUtils.getString(R.string.summary_catalog));
		map.put("read_selector", ResourceUtils.getString(R.string.text_for_read));
		// One entry uses the empty string as its key.
		map.put("", ResourceUtils.getString(R.string.string_style));
		return map;
	}

	/**
	 * host是否存储过某个key
	 *
	 * @param host
	 * @param key
	 * @return
	 */
	public boolean contains(String host, String key) {
		// A stored empty string still counts as present, because only a missing row gives null.
		return getText(host, key) != null;
	}

	/**
	 * 按host与key获取整数
	 *
	 * @param host
	 * @param key
	 * @return
	 */
	public int getInt(String host, String key) {
		String result = getText(host, key);
		// A missing key gives 0. A non-numeric stored value throws NumberFormatException.
		return result == null ? 0 : Integer.parseInt(result);
	}

	/**
	 * 按host key获取字符
	 *
	 * @param host
	 * @param key
	 * @return
	 */
	public String getValue(String host, String key) {
		return getText(host, key);
	}

  

	/**
	 * 保存所有存储数据
	 *
	 * @param records
	 */
	public void saveAll(List<HistoryRecord> records) {
		database.beginTransaction();
		try {
			for (HistoryRecord record : records) {
				// The host is used exactly as the record holds it, without the normalization put
				// applies. A host containing a colon therefore gets a different id from the one
				// put would give.
				int id = (record.host + record.keyword).hashCode();
				database.execSQL(
						"replace into storage(id,time,host,keyword,value) values(?,?,?,?,?)",
						new Object[] { id, System.currentTimeMillis(),
								record.host, record.keyword, record.value });
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			// The exception is printed, and endTransaction then rolls back the whole batch.
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * 获取所有数据
	 *
	 * @return
	 */
	public List<HistoryRecord> getAll() {
		Cursor cursor;
		cursor = database.rawQuery(
				"select * from storage", new String[] {});
		return readRecords(cursor);
	}

	/**
	 * 按条件删除记录
	 *
	 * @param column
	 * @param value
	 */
	public void removeWhere(String column, String value) {
		// column is spliced into the SQL as a name, so it must be a storage column. Only value is
		// bound.
		database.execSQL("delete from storage where " + column + "=?",
				new Object[] { value });
	}

	/**
	 * 按条件查询记录
	 *
	 * @param column
	 * @param condition
	 * @return
	 */
	public List<HistoryRecord> queryByColumn(String column, String condition) {
		Cursor cursor;
		cursor = database.rawQuery("select * from storage where " + column
				+ "=? and keyword!='visited'", new String[] { condition });
		return readRecords(cursor);
	}

	/**
	 * 存储一个字段
	 *
	 * @param host
	 * @param keyword
	 * @param value
	 */
	public void put(String host, String keyword, String value) {
		if (host == null) {
			host = "";
		} else if (host.contains(":")) {
			host = UrlUtils.getHost(host);
		}
		// A null value is stored as an empty string, so getText later returns "" rather than null
		// and contains reports true.
		if (value == null) {
			value = "";
		}
		// replace into overwrites the row with the same id and refreshes its time.
		database.execSQL(
				"replace into storage(id,time,host,keyword,value) values(?,?,?,?,?)",
				new Object[] { (host + keyword).hashCode(),
						System.currentTimeMillis(), host, keyword, value });
	}

	public void putBoolean(String host, String keyword, boolean value) {
		if(value){
			// true is stored as the text "true". false deletes the row, so contains then reports
			// false and getText returns null.
			put(host, keyword, String.valueOf(value));
		} else{
			removeKey(host, keyword);
		}

	}
 
	/**
	 * 获取一个字段的值
	 *
	 * @param host
	 * @param keyword
	 * @return
	 */
	public String getText(String host, String keyword) {
		if (host == null) {
			host = "";
		} else if (host.contains(":")) {
			host = UrlUtils.getHost(host);
		}
		// The lookup uses only the hashed id, not the host and keyword columns, so two pairs with
		// equal hashes would read the same row.
		Cursor cursor = database.rawQuery("select * from storage where id=?",
				new String[] { String.valueOf((host + keyword).hashCode()) });
		String value = null;
		if (cursor.moveToFirst()) {
			value = cursor.getString(cursor.getColumnIndex("value"));
		}
		cursor.close();
		// Null when no row has this id.
		return value;
	}
}
