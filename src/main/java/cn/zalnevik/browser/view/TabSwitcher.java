/*
 * Tab overview shown above the bottom bar. show rebuilds a grid of LabelView cells from the
 * adapter of the TabViewPager found in the same view tree, then reveals the panel with the show
 * animation. Cells sit three per row inside a 280 dp scroll area. Tapping a cell asks the callback
 * to switch to that tab, and long pressing asks it to close the tab and then rebuilds the grid at
 * once. Nothing is cached, so each show reflects the pager as it is at that moment.
 */
package cn.zalnevik.browser.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.browser.viewpager.TabViewPager;
import cn.zalnevik.browser.widget.LabelView;
import cn.zalnevik.io.AnimPresets;
import cn.zalnevik.io.BrightnessUtils;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.model.config.ThemeSettings;

/**
 * 标签概览：每个标签一格（LabelView），当前标签加底色。点按切换到该标签，长按关闭它。
 * 标签取自同一界面的标签分页（vp_tab_layout）：格子的文字是分页的页标题，没有时为序号
 */
@SuppressLint("ViewConstructor")
public class TabSwitcher extends FrameLayout {

    private static final int COLUMNS = 3;

    private final BrowserCallback callback;
    private final LinearLayout grid;

    public TabSwitcher(Context context, BrowserCallback callback) {
        super(context);
        this.callback = callback;
        setClickable(true);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        // Sits 46 dp plus one pixel above the bottom, the same figure OverlayBar uses for its
        // height.
        params.bottomMargin = BrightnessUtils.dpToPx(46.0F) + 1;
        setLayoutParams(params);
        setVisibility(GONE);

        ScrollView scroll = new ScrollView(context);
        grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(grid);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, BrightnessUtils.dpToPx(280.0F)));
    }

    private void buildCells() {
        // Always cleared first, so a missing pager leaves an empty panel rather than stale cells.
        grid.removeAllViews();
        // Looked up from the root view on every build because the pager lives in the surrounding
        // layout, not inside this view.
        View found = getRootView().findViewById(R.id.vp_tab_layout);
        if (!(found instanceof TabViewPager) || ((TabViewPager) found).getAdapter() == null) {
            return;
        }
        TabViewPager pager = (TabViewPager) found;
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter.getCount();
        // In night mode every cell gets light text.
        boolean light = ThemeSettings.isNightMode();
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            if (i % COLUMNS == 0) {
                // A new row starts every third cell: cells 0–2 go in the first row and 3–5 in the
                // second.
                row = new LinearLayout(getContext());
                grid.addView(row, new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            CharSequence title = adapter.getPageTitle(i);
            LabelView cell = new LabelView(getContext());
            // A null page title falls back to the 1-based position, so index 0 shows "1".
            cell.setText(title == null ? String.valueOf(i + 1) : title.toString());
            cell.setLight(light);
            // The current tab gets the mask colour, and the other tabs get the normal
            // pressed-state background.
            if (i == pager.getCurrentItem()) {
                cell.setBackgroundColor(ResourceUtils.getColor(R.color.start_page_mask));
            } else {
                cell.setBackgroundResource(R.drawable.button_background);
            }
            // Copied into a final local so that each listener keeps its own index.
            final int index = i;
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.switchTab(index);
                }
            });
            cell.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    callback.closeTab(index);
                    // Rebuilt right after closing so the indexes in the remaining cells match the
                    // pager again.
                    buildCells();
                    return true;
                }
            });
            // Zero width with weight 1 makes every cell one third of the row.
            row.addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        }
        // Pads the last row with weighted spaces so its cells keep the same width. With 5 tabs, 5
        // % 3 = 2 and one Space is added; with 6 or 0 tabs the start is 0 and nothing is added.
        for (int i = count % COLUMNS; i > 0 && i < COLUMNS; i++) {
            row.addView(new Space(getContext()), new LinearLayout.LayoutParams(0, 0, 1.0f));
        }
    }

    public void show() {
        buildCells();
        setVisibility(VISIBLE);
        startAnimation(AnimPresets.panelShow);
    }

    public void hide() {
        startAnimation(AnimPresets.panelHide);
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }
}
