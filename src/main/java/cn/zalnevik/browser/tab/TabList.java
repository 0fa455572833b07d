/*
 * Keeps the open tabs, the position of the current one and a PagePagerAdapter built over the same
 * list. Adds and removals show in the pager only after reload calls notifyDataSetChanged.
 */
package cn.zalnevik.browser.tab;

import cn.zalnevik.browser.adapter.PagePagerAdapter;
import cn.zalnevik.jsbridge.BrowserWebView;

import java.util.ArrayList;
import java.util.List;

public class TabList {

    /**
     * add and remove never adjust this. After a removal it may point past the end, which
     * currentTab and currentWebView treat as no tab.
     */
    public int current;
    public List<Tab> tabs;

    public PagePagerAdapter navigator;

    public TabList(){

        current = 0;
        tabs  = new ArrayList<>();
        navigator = new PagePagerAdapter(tabs);
    }

    public Tab getTab(int pos){
        return tabs.get(pos);
    }

    public void reload(){
        navigator.notifyDataSetChanged();
    }

    public void add(Tab tab){
        tabs.add(tab);
    }

    /**
     * Returns -1 when there is no current tab, otherwise that tab's selected page index, which may
     * itself be -1.
     */
    public int currentPageIndex() {
         Tab tab = currentTab();
         if(tab == null)
             return -1;
         return tab.getIndex();
     }

    public void removeTab(int pos){
        tabs.remove(pos);
    }

    /**
     * Returns null when current is out of range or the current tab's index is -1.
     */
    public BrowserWebView currentWebView() {
        if (current >= size()) return null;
        BrowserWebView view = null;
        Tab tab = currentTab();
        int index = tab.getIndex();
        if(index!=-1) {
            view = tab.getPages().get(index);
        }
        return view;
    }

    public Tab currentTab(){
        if (current >= size()) return null;

        return tabs.get(current);
    }

    public int size() {
        return tabs.size();
    }

    public void removeCurrent() {
         // current stays unchanged, so the next tab moves into its place. With tabs A, B, C and
         // current 1, removing B makes C current. With current 2, current then equals size and
         // currentTab returns null.
         tabs.remove(current);
     }
}
