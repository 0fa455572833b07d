/*
 * Start page drawn inside the home WebView, with a search box that opens the address bar and a
 * four-column grid of shortcuts. The shortcut list is read once from BookmarkManager into a static
 * cache shared by every start page; reset or refreshTheme clears it and bindItems reloads it.
 * OverlayHelper's active flag serves as edit mode: a long press turns it on, and a tap while it is
 * on deletes the shortcut instead of opening it. updateMask darkens the page while editing, or at
 * night over a background image.
 */
package cn.zalnevik.browser.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import cn.zalnevik.adapter.ImageTextAdapter;
import cn.zalnevik.bean.SuggestItem;
import cn.zalnevik.browser.R;
import cn.zalnevik.browser.adapter.OverlayHelper;
import cn.zalnevik.browser.adblock.BookmarkManager;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.io.BrightnessUtils;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.model.config.ThemeSettings;
import cn.zalnevik.settings.LayoutSettings;

import java.util.List;

/**
 * 起始页：放在主页 WebView 里的第一个子控件，列出主页快捷方式（BookmarkManager.getShortcuts）。
 * 点按打开快捷方式；长按进入编辑（OverlayHelper 打开，盖上遮罩），编辑时点按删除该快捷方式，
 * 返回键经 closePanel 退出编辑
 */
@SuppressLint("ViewConstructor")
public class StartPageView extends FrameLayout
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String HOME = "meta:home";
    /** 快捷方式里“添加”一项的地址，它不可删除 */
    private static final String ADD_URL = "meta:add";

    /** 各起始页共用的快捷方式；null 时下次从数据库读 */
    private static List<SuggestItem> shortcuts;

    private final BrowserCallback callback;
    private final GridView grid;
    private final TextView search;
    /**
     * The list the adapter was built from; grid positions index into it.
     */
    private List<SuggestItem> items;
    /** 浅色文字（夜间或深色背景图） */
    private boolean light;

    public StartPageView(Context context, BrowserCallback callback) {
        super(context);
        this.callback = callback;
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        grid = new GridView(context);
        grid.setNumColumns(4);
        grid.setSelector(R.drawable.button_background);
        grid.setOnItemClickListener(this);
        grid.setOnItemLongClickListener(this);
        LayoutParams gridParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // 76 dp leaves room for the search box above it: 16 dp top margin plus 44 dp height ends
        // at 60 dp, so the grid starts 16 dp below the box.
        gridParams.topMargin = BrightnessUtils.dpToPx(76);
        addView(grid, gridParams);
        // 搜索框（网格之上）：起始页默认不显示地址栏，点按打开地址栏输入网址或搜索
        search = new TextView(context);
        search.setHint(R.string.start_search_hint);
        search.setGravity(Gravity.CENTER_VERTICAL);
        search.setPadding(BrightnessUtils.dpToPx(16), 0, BrightnessUtils.dpToPx(16), 0);
        // Low-alpha grey, so the box shows on both light and dark backgrounds.
        search.setBackgroundColor(0x1A808080);
        search.setOnClickListener(v -> callback.focusAddressBar());
        LayoutParams searchParams = new LayoutParams(LayoutParams.MATCH_PARENT, BrightnessUtils.dpToPx(44));
        searchParams.setMargins(BrightnessUtils.dpToPx(16), BrightnessUtils.dpToPx(16), BrightnessUtils.dpToPx(16), 0);
        addView(search, searchParams);
        // Night mode picks the light text palette at first; setLight can change it later.
        light = ThemeSettings.isNightMode();
        bindItems();
        updateMask();
    }

    /**
     * 设置改动后（resetPanels）各起始页重新读取快捷方式
     */
    public static void reset() {
        shortcuts = null;
    }

    private void bindItems() {
        if (shortcuts == null) {
            // Only the first bind after a reset reads from BookmarkManager; later pages reuse the
            // cached list.
            shortcuts = BookmarkManager.getInstance().getShortcuts();
        }
        items = shortcuts;
        // The hint is white at 0x99 alpha when light is set, and black at the same alpha
        // otherwise.
        search.setHintTextColor(light ? 0x99FFFFFF : 0x99000000);
        int size = items.size();
        String[] titles = new String[size];
        String[] icons = new String[size];
        for (int i = 0; i < size; i++) {
            titles[i] = items.get(i).getTitle();
            icons[i] = items.get(i).getIcon();
        }
        // The boolean array is all false, with one entry per shortcut.
        grid.setAdapter(new ImageTextAdapter(getContext(), null, icons, titles,
                new boolean[size], false, light));
    }

    public void setLight(boolean light) {
        // Rebinding builds a new adapter, so it is skipped when the flag does not change.
        if (this.light != light) {
            this.light = light;
            bindItems();
        }
    }

    /**
     * 遮罩：编辑时，或夜间模式下起始页有背景图时压暗背景
     */
    public void updateMask() {
        boolean dark = OverlayHelper.isActive()
                || (ThemeSettings.isNightMode() && LayoutSettings.getInstance().isImageExists(HOME));
        setBackgroundColor(dark ? ResourceUtils.getColor(R.color.start_page_mask) : Color.TRANSPARENT);
    }

    /**
     * 重新读取快捷方式与编辑状态
     */
    public void refreshTheme() {
        // Clearing the shared cache makes this page re-read now and other pages re-read on their
        // next bind.
        shortcuts = null;
        bindItems();
        updateMask();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SuggestItem item = items.get(position);
        String url = item.getUrl();
        // The add entry is never deleted; in edit mode it still opens like a normal tap.
        if (OverlayHelper.isActive() && !ADD_URL.equals(url)) {
            BookmarkManager.getInstance().removeItem(4, url);
            // Reloads the list so the grid drops the removed shortcut.
            refreshTheme();
        } else {
            callback.openUrlInCurrent(url);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so no click follows it.
        OverlayHelper.setActive(true);
        updateMask();
        return true;
    }
}
