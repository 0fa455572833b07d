/*
 * Holds one tab's state: the web views it shows, the adapter and ViewPager that display them, and
 * the index of the selected page. All fields start null or 0 and must be set through the setters
 * before use. TabList reads index to pick the current web view, where -1 means none.
 */
package cn.zalnevik.browser.tab;

import android.support.v4.view.ViewPager;
import android.view.View;

import cn.zalnevik.browser.adapter.TabPagerAdapter;
import cn.zalnevik.jsbridge.BrowserWebView;

import java.util.List;

public class Tab{

    private List<BrowserWebView> pages;

    private TabPagerAdapter navigator;

    private int index;

    private ViewPager view;

    public Tab(){

    }

    public TabPagerAdapter getNavigator() {
        return navigator;
    }

    public void setPages(List<BrowserWebView> pages) {
        this.pages = pages;
    }

    public void setNavigator(TabPagerAdapter navigator) {
        this.navigator = navigator;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setView(ViewPager view) {
        this.view = view;
    }

    /**
     * Returns the stored ViewPager typed as a plain View, or null before setView.
     */
    public View getView() {
        return view;
    }

    public int getIndex() {
        return index;
    }

    public List<BrowserWebView> getPages() {
        return pages;
    }
}
