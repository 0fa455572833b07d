/*
 * Bookmark operations with JSON string results, each forwarded to the BookmarkManager singleton;
 * the history import goes to RecordDao instead. Items become JSON through toJson, which stores the
 * icon value under the key "dir".
 */
package cn.zalnevik.browser.adblock;

import cn.zalnevik.bean.SuggestItem;
import cn.zalnevik.database.RecordDao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryBridge {
	
	private static HistoryBridge instance;
	
	private HistoryBridge() { }
	
	public static HistoryBridge getInstance() {
		if (instance == null) {
			synchronized (HistoryBridge.class) {
				if (instance == null) {
					instance = new HistoryBridge();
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
			json.put("id", item.getId());
			json.put("url", item.getUrl());
			json.put("title", item.getTitle());
			json.put("dir", item.getIcon());
			json.put("time", item.getTime());
			json.put("type", item.getType());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * One object per item, in the order loadItems returns them.
	 */
	public String getBookmarksJson(String folder) {
		List<SuggestItem> list = BookmarkManager.getInstance().loadItems(folder);
		JSONArray array = new JSONArray();
		for (SuggestItem item : list) {
			array.put(toJson(item));
		}
		return array.toString();
	}
	
	public String getBookmarkJson(String url, String title) {
		SuggestItem item = BookmarkManager.getInstance().getBookmark(url);
		return toJson(item).toString();
	}
	
	public void addBookmark(String url, String title, String folder, long timestamp) {
		BookmarkManager.getInstance().addRecord(url, title, folder, timestamp);
	}

	/**
	 * The array always starts with an empty string, followed by one title per folder.
	 */
	public String getFolderTitlesJson() {
		List<SuggestItem> list = BookmarkManager.getInstance().getFolders();
		JSONArray array = new JSONArray();
		array.put("");
		for (SuggestItem item : list) {
			array.put(item.getTitle());
		}
		return array.toString();
	}

	public void removeBookmark(String url) {
		BookmarkManager.getInstance().removeRecord(url);
	}
	
	public void renameFolder(String url, final String newTitle) {
		BookmarkManager.getInstance().renameFolder(url, newTitle);
	}
	
	public void clearBookmarks() {
		BookmarkManager.getInstance().clearAll();
	}
	
	/**
	 * Only each object's "url" is read and the list is passed to updateTimes. Any parse error,
	 * including a missing "url", aborts before updateTimes, so nothing is applied.
	 */
	public void importFromJson(String json) {
		try {
			List<String> urls = new ArrayList<>();
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				urls.add(obj.getString("url"));
			}
			RecordDao.getInstance().updateTimes(urls);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
