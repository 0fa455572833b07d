/*
 * Saves the open tabs and each tab's stack of pages to app settings as one JSON string, and
 * rebuilds them as a TabGroup on a later start. The shape is {current, array:[{current,
 * array:[{url, title}]}]}. The outer current is the selected tab and each inner current is that
 * tab's page index, so the keys written by saveState and the keys read by loadState must stay the
 * same.
 */
package cn.zalnevik.browser.action;

import cn.zalnevik.browser.tab.ItemGroup;
import cn.zalnevik.browser.tab.NameValue;
import cn.zalnevik.browser.tab.Tab;
import cn.zalnevik.browser.tab.TabGroup;
import cn.zalnevik.browser.tab.TabList;
import cn.zalnevik.jsbridge.BrowserWebView;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.DisplaySettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabStateStore {

    /**
     * Returns null when tab restore is off, nothing was saved, or the stored JSON is malformed or
     * lacks a key; a partly parsed state is discarded rather than returned.
     */
    public TabGroup loadState() {
        final DisplaySettings display = DisplaySettings.getInstance();
        if (display.shouldRestoreTabs()) {
            String plain = AppSettings.getInstance().getTabState();
            if (plain != null) {
                try {
                    JSONObject root = new JSONObject(plain);

                    int current = root.getInt("current");
                    JSONArray array = root.getJSONArray("array");
                    List<ItemGroup> groups = new ArrayList<ItemGroup>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);

                        int currentItem = object.getInt("current");
                        JSONArray pages = object.getJSONArray("array");
                        List<NameValue> itemList = new ArrayList<NameValue>();
                        for (int j = 0; j < pages.length(); j++) {
                            JSONObject page = pages.getJSONObject(j);
                            String url = page.getString("url");
                            String title = page.getString("title");
                            // NameValue takes url first and title second, the same fields
                            // saveState writes for each page.
                            itemList.add(new NameValue(url, title));
                        }
                        groups.add(new ItemGroup(currentItem, itemList));
                    }
                    return new TabGroup(current, groups);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void saveState(TabList tabList) {
        try {
            JSONArray array = new JSONArray();
            for (Tab tab : tabList.tabs) {
                List<BrowserWebView> items = tab.getPages();
                final JSONArray itemArray = new JSONArray();
                for (BrowserWebView item : items) {
                    final JSONObject element = new JSONObject();
                    // The page's show url is what is saved and later handed back on restore.
                    element.put("url", item.getShowUrl());
                    element.put("title", item.getTitle());
                    itemArray.put(element);
                }
                final JSONObject tabItem = new JSONObject();
                tabItem.put("current", tab.getIndex());
                tabItem.put("array", itemArray);
                array.put(tabItem);
            }
            final JSONObject root = new JSONObject();
            root.put("current", tabList.current);
            root.put("array", array);
            // The whole state replaces the previous string in one write.
            AppSettings.getInstance().setTabState(root.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
