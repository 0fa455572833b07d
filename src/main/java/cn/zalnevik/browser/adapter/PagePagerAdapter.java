/*
 * ViewPager adapter that shows the view of each Tab in the given list, looked up by position.
 * Pages are the tabs' own views, added to and removed from the container. getItemPosition makes
 * every page be rebuilt after a data change. No pager state is saved or restored.
 */
package cn.zalnevik.browser.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.zalnevik.browser.tab.Tab;

import java.util.List;

public class PagePagerAdapter extends PagerAdapter {

    private List<Tab> pages;

    public PagePagerAdapter(List<Tab> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    // Makes every page be recreated on notifyDataSetChanged
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The returned view doubles as the page key, which is what isViewFromObject's identity
        // check compares against.
        View view = pages.get(position).getView();
        container.addView(view, 0);

        return view;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Detaches the view from the container only; the Tab list itself is left unchanged.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
    }

    @Override
    public void restoreState(Parcelable p, ClassLoader c) {
    }

    @Override
    public Parcelable saveState() {
        // Returning null means the pager keeps no state for this adapter across restores.
        return null;
    }

}
