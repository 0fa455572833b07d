/*
 * Shows one tab's pages in its pager. Each page is a BrowserWebView that is both the page view and
 * the page key. The list is held by reference, so after the tab changes it the owner calls
 * notifyDataSetChanged. Because getItemPosition always returns POSITION_NONE, every page is then
 * removed and added again in its current order.
 */
package cn.zalnevik.browser.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.zalnevik.jsbridge.BrowserWebView;

import java.util.List;

/**
 * 一个标签内的页面：每次打开新地址是一个 BrowserWebView，标签的 TouchViewPager 逐页显示。
 * 列表与标签的 getPages() 是同一个，改动后 notifyDataSetChanged 重建各页
 */
public class TabPagerAdapter extends PagerAdapter {

    /**
     * Same list object as the tab's getPages(), not a copy.
     */
    private List<BrowserWebView> pages;

    public TabPagerAdapter(List<BrowserWebView> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    // 页面增删后全部重建，避免留下已销毁的 WebView
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // 页面本身就是页的标识，isViewFromObject 按同一对象比较
        BrowserWebView page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the WebView from the pager; the page stays in the list and is not
        // destroyed here.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
