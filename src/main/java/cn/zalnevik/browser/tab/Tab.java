package cn.zalnevik.browser.tab;

import android.support.v4.g.v;
import android.view.View;

import cn.zalnevik.browser.adapter.PageNavigator;
import cn.zalnevik.jsbridge.BrowserWebView;

import java.util.List;

public class Tab{

    private List<BrowserWebView> pages;

    private PageNavigator navigator;

    private int index;

    private v view;

    public Tab(){

    }

    public PageNavigator getNavigator() {
        return navigator;
    }

    public void setPages(List<BrowserWebView> pages) {
        this.pages = pages;
    }

    public void setNavigator(PageNavigator navigator) {
        this.navigator = navigator;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setView(v view) {
        this.view = view;
    }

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
