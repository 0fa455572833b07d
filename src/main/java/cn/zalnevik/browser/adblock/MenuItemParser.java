/*
 * Turns a JSON text describing a menu item into a Bookmark that holds icon, text, callback and
 * visibility, through a lazily created singleton.
 */
package cn.zalnevik.browser.adblock;

import cn.zalnevik.browser.tab.Bookmark;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemParser {
	
	private static MenuItemParser instance;
	
	private MenuItemParser() { }
	
	/**
	 * Missing keys become null, and a missing "visible" defaults to true. A value that cannot be
	 * read as the expected type is printed and null is returned.
	 */
	private Bookmark parseMenuItem(JSONObject obj) {
		Bookmark item = null;
		try {
			String icon = obj.has("icon") ? obj.getString("icon") : null;
			String text = obj.has("text") ? obj.getString("text") : null;
			String callback = obj.has("callback") ? obj.getString("callback") : null;
			boolean visible = !obj.has("visible") || obj.getBoolean("visible");
			item = new Bookmark(icon, text, callback, visible);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}
	
	public static MenuItemParser getInstance() {
		if (instance == null) {
			synchronized (MenuItemParser.class) {
				if (instance == null) {
					instance = new MenuItemParser();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Null input or malformed JSON returns null.
	 */
	public Bookmark parseMenuItemJson(String json) {
		Bookmark item = null;
		if (json != null) {
			try {
				JSONObject obj = new JSONObject(json);
				item = parseMenuItem(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return item;
	}
	
}
