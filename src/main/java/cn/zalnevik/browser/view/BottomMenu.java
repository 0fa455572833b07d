/*
 * Builds the main menu as vertical rows of five equally wide MenuItemViews, in the order of TYPES.
 * It sits just above the bottom toolbar and starts hidden. show rebuilds every item before it
 * reveals the menu, so each item is constructed again with the current callback state. The light
 * flag is stored so rebuilt items keep the current theme.
 */
package cn.zalnevik.browser.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Space;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.browser.widget.MenuItemView;
import cn.zalnevik.io.AnimPresets;
import cn.zalnevik.io.BrightnessUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 主菜单：工具栏上方滑出的一块，每行五个 MenuItemView。
 * 每次打开都重建各项，开关类的项（夜间、无图、全屏、旋转、广告拦截、嗅探）显示当前的设置
 */
@SuppressLint("ViewConstructor")
public class BottomMenu extends LinearLayout {

    private static final int COLUMNS = 5;
    /** 菜单项的类型（MenuItemView.getItemRes），按行排列 */
    private static final int[] TYPES = {
            4, 3, 2, 1, 25,
            6, 12, 11, 7, 13,
            9, 14, 15, 16, 22,
            17, 18, 21, 24, 10,
            19, 20, 23, 27, 26,
            8, 28, 5
    };

    private final BrowserCallback callback;
    private final List<MenuItemView> items = new ArrayList<>();
    /**
     * Stored so that buildItems can apply it to items created after setLight was called.
     */
    private boolean light = false;

    public BottomMenu(Context context, BrowserCallback callback) {
        super(context);
        this.callback = callback;
        setOrientation(VERTICAL);
        // 接住各项之间的点按，不让它落到下面的暗层上关掉菜单
        setClickable(true);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        // 46dp plus one pixel is the same height BrowserToolbar gives itself, so the menu rests
        // right on top of the toolbar.
        params.bottomMargin = BrightnessUtils.dpToPx(46.0F) + 1;
        setLayoutParams(params);
        setVisibility(GONE);
        buildItems();
    }

    private void buildItems() {
        // Clears both the views and the list, so repeated calls do not pile up old items.
        removeAllViews();
        items.clear();
        int padding = BrightnessUtils.dpToPx(10.0F);
        LinearLayout row = null;
        for (int i = 0; i < TYPES.length; i++) {
            // A new row starts every COLUMNS items, at indexes 0, 5, 10 and so on.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            MenuItemView item = new MenuItemView(getContext(), TYPES[i], callback);
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, padding, 0, padding);
            item.setBackgroundResource(R.drawable.button_background);
            item.setLight(light);
            items.add(item);
            // A width of 0 with weight 1 splits each row evenly among its cells.
            row.addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        }
        // 最后一行不满时补空位，各列仍对齐
        for (int i = TYPES.length % COLUMNS; i > 0 && i < COLUMNS; i++) {
            row.addView(new Space(getContext()), new LayoutParams(0, 0, 1.0f));
        }
    }

    public void setLight(boolean light) {
        this.light = light;
        for (MenuItemView item : items) {
            item.setLight(light);
        }
    }

    public void show() {
        // Rebuilding on each show is what refreshes the toggle items to the current settings.
        buildItems();
        setVisibility(VISIBLE);
        startAnimation(AnimPresets.panelShow);
    }

    /**
     * @param animate true 时滑出（关闭浮层）；false 时立即隐去（点了菜单项，接着做别的事）
     */
    public void hide(boolean animate) {
        // The hide animation starts on a view that is then set to GONE right away.
        if (animate) {
            startAnimation(AnimPresets.panelHide);
        }
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }
}
