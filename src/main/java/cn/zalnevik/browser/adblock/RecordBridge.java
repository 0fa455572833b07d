/*
 * Serves stored records of type 2 from RecordDao as a JSON array of url, title and time, and
 * deletes them one by one or all together. Every method uses the same type, so they all act on the
 * same set of rows.
 */
package cn.zalnevik.browser.adblock;

import cn.zalnevik.bean.SuggestItem;
import cn.zalnevik.database.RecordDao;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordBridge {
	
	private static volatile RecordBridge instance;
	
	private RecordBridge() { }
	
	public static RecordBridge getInstance() {
		if (instance == null) {
			synchronized (RecordBridge.class) {
				if (instance == null) {
					instance = new RecordBridge();
				}
			}
		}
		return instance;
	}

	/**
	 * If a put fails, the error is printed and the partly filled object is returned.
	 */
	private JSONObject toJson(SuggestItem item) {
		JSONObject json = new JSONObject();
		try {
			json.put("url", item.getUrl());
			json.put("title", item.getTitle());
			json.put("time", item.getTime());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public void removeRecord(String url) {
		RecordDao.getInstance().deleteRecord(2, url);
	}
	
	public String getRecordsJson() {
		// One object per record, in the order listByType returns them.
		List<SuggestItem> records = RecordDao.getInstance().listByType(2);
		JSONArray array = new JSONArray();
		for (SuggestItem item : records) {
			array.put(toJson(item));
		}
		return array.toString();
	}
	
	public void clearRecords() {
		RecordDao.getInstance().deleteByType(2);
	}
	
}
