/*
 * Builds a bottom bar of five IconButtons in the order of TYPES. refreshButtons discards and
 * recreates all of them. The state fields keep the back and forward types, whether back and
 * forward are possible, the enabled flag, the light theme, the tab count and page-set buttons.
 * applyState puts that state back on every rebuild, so it must hold the values to restore. update
 * recomputes whether back and forward are possible from the tab and web view. onClick first runs a
 * page-set script for the button, if one exists, and only otherwise performs the built-in action
 * for that type.
 */
package cn.zalnevik.browser.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.adblock.MenuItemParser;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.browser.tab.Bookmark;
import cn.zalnevik.browser.tab.Tab;
import cn.zalnevik.browser.widget.BottomBehavior;
import cn.zalnevik.browser.widget.IconButton;
import cn.zalnevik.io.BrightnessUtils;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.jsbridge.BrowserWebView;
import cn.zalnevik.model.config.ThemeSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * 底部工具栏：后退、前进、菜单、窗口（标签数）、主页五个 IconButton。
 * 后退键的类型（setBackwardType）：0 后退，2 取消，3 关闭标签；
 * 前进键的类型（setForwardType，页面脚本与资源嗅探报告）：0 前进，见 onForward。
 * 页面可经 handleNavigation 给某个按钮换图标、隐藏或改成执行一段脚本
 */
@SuppressLint("ViewConstructor")
public class BrowserToolbar extends LinearLayout implements View.OnClickListener {

    private static final int TYPE_BACK = 1;
    private static final int TYPE_FORWARD = 2;
    private static final int TYPE_MENU = 3;
    private static final int TYPE_WINDOW = 4;
    private static final int TYPE_HOME = 5;
    /** 按钮的顺序，也是 handleNavigation 的键名 */
    private static final int[] TYPES = {TYPE_BACK, TYPE_FORWARD, TYPE_MENU, TYPE_WINDOW, TYPE_HOME};
    /**
     * Indexes match TYPES, and because the types run from 1 to 5, KEYS[type - 1] gives a button's
     * key.
     */
    private static final String[] KEYS = {"BACK", "FORWARD", "MENU", "WINDOW", "HOME"};

    private final BrowserCallback callback;
    private final BottomBehavior behavior;
    /**
     * Filled again by each refreshButtons, so callers must not keep references to old buttons.
     */
    private final IconButton[] buttons = new IconButton[TYPES.length];
    private TextView countView;
    /** 页面设置的按钮（键名 → 图标、文字、脚本、是否显示） */
    private final Map<String, Bookmark> pageItems = new HashMap<>();
    /**
     * Used to tell when update is called for a different web view, so the old page's buttons can
     * be dropped.
     */
    private BrowserWebView lastWebView;

    /**
     * These fields outlive the button views and are the only source applyState uses after a
     * rebuild.
     */
    private int backwardType = 0;
    private int forwardType = 0;
    private boolean canBack = false;
    private boolean canForward = false;
    private boolean buttonsEnabled = true;
    private boolean light = false;
    private int tabCount = 0;

    public BrowserToolbar(Context context, BrowserCallback callback) {
        super(context);
        this.callback = callback;
        setOrientation(HORIZONTAL);
        setBackgroundColor(ThemeSettings.getThemeColor());

        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, BrightnessUtils.dpToPx(46.0F) + 1);
        params.gravity = Gravity.BOTTOM;
        behavior = new BottomBehavior(context, null);
        params.setBehavior(behavior);
        setLayoutParams(params);

        refreshButtons();
    }

    /**
     * 重建按钮，再套上当前的类型、颜色、标签数与页面设置的按钮
     */
    public void refreshButtons() {
        removeAllViews();
        for (int i = 0; i < TYPES.length; i++) {
            IconButton button = new IconButton(getContext(), TYPES[i]);
            // The tag holds the type, and onClick reads it back to choose the action.
            button.setTag(TYPES[i]);
            button.setBackgroundResource(R.drawable.button_background);
            button.setContentDescription(ResourceUtils.getString(IconButton.getIconAndLabel(TYPES[i])[0]));
            button.setOnClickListener(this);
            buttons[i] = button;
            addView(button);
        }
        // Index 3 is the window button; a long press opens the tab switcher instead of the tab
        // panel.
        buttons[3].setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                callback.showTabSwitcher();
                return true;
            }
        });
        countView = new TextView(getContext());
        countView.setTextSize(10);
        // The count is drawn inside the window button, so it is recreated together with that
        // button.
        buttons[3].addView(countView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        applyState();
    }

    private void applyState() {
        for (IconButton button : buttons) {
            button.setLight(light);
        }
        // The back button is enabled when it has a special type such as cancel or close, even when
        // there is no history.
        buttons[0].setCloseState(backwardType, backwardType != 0 || canBack);
        buttons[1].setIconType(forwardType, forwardType != 0 || canForward);
        // A count of 0 shows no number on the window button.
        countView.setText(tabCount > 0 ? String.valueOf(tabCount) : "");
        countView.setTextColor(ResourceUtils.getIconColor(light));
        // Only the first two buttons, back and forward, are dimmed or disabled.
        for (int i = 0; i < 2; i++) {
            buttons[i].setEnabled(buttonsEnabled);
            buttons[i].setAlpha(buttonsEnabled ? 1f : 0.3f);
        }
        // Page entries only change visibility and icon here; their callback is used in onClick.
        for (int i = 0; i < KEYS.length; i++) {
            Bookmark item = pageItems.get(KEYS[i]);
            if (item == null) {
                continue;
            }
            buttons[i].setVisibility(item.visible ? VISIBLE : GONE);
            if (item.icon != null) {
                buttons[i].setIcon(item.icon);
            }
        }
    }

    /**
     * 页面载完或换页后：按标签里的页与网页历史决定后退、前进能否用；
     * 没有可退的页且不止一个标签时，后退键显示为关闭标签
     */
    public void update(Tab tab, BrowserWebView webView, boolean singleTab) {
        // Moving to another web view drops the buttons the previous page had set.
        if (webView != lastWebView) {
            pageItems.clear();
            lastWebView = webView;
        }
        int index = tab.getIndex();
        // For example, with index 1 of three pages both canBack and canForward are true. With
        // index 0 of one page and no web history both are false, and unless singleTab is set, the
        // back button becomes close tab (3).
        canBack = index > 0 || webView.canGoBack();
        canForward = index < tab.getPages().size() - 1 || webView.canGoForward();
        backwardType = !canBack && !singleTab ? 3 : 0;
        // Any forward type reported for the old page is cleared on every update.
        forwardType = 0;
        refreshButtons();
    }

    /**
     * 新页面开始载入：上一页设置的前进键类型与按钮作废
     */
    public void setLoading(String url) {
        forwardType = 0;
        pageItems.clear();
        refreshButtons();
    }

    public void setBackwardType(int type) {
        backwardType = type;
        // Only the back button is restyled here; the stored type is applied again on later
        // rebuilds.
        buttons[0].setCloseState(type, type != 0 || canBack);
    }

    public void setForwardType(int type) {
        forwardType = type;
        buttons[1].setIconType(type, type != 0 || canForward);
    }

    /**
     * 朗读中：前进键变成暂停
     */
    public void showSpeechMode() {
        setForwardType(6);
    }

    public void setWindow(int count) {
        // Unlike applyState, this writes the number even when the count is 0.
        tabCount = count;
        countView.setText(String.valueOf(count));
    }

    public void setLight(boolean light) {
        this.light = light;
        for (IconButton button : buttons) {
            button.setLight(light);
        }
        countView.setTextColor(ResourceUtils.getIconColor(light));
    }

    /**
     * 起始页上后退、前进不可用（变淡）；浮层打开时恢复
     */
    public void setButtonsEnabled(boolean enabled) {
        buttonsEnabled = enabled;
        for (int i = 0; i < 2; i++) {
            buttons[i].setEnabled(enabled);
            buttons[i].setAlpha(enabled ? 1f : 0.3f);
        }
    }

    /**
     * true 时工具栏随地址栏一起滑出屏幕（BottomBehavior 跟随 AppBarLayout）
     */
    public void setNestedScrollEnabled(boolean enabled) {
        behavior.setFollowAppBar(enabled);
        if (!enabled) {
            // Clears any offset left from scrolling, so the bar is not stuck partly off screen
            // after following stops.
            setTranslationY(0);
        }
        // Asks for a layout pass after the behavior setting changes.
        requestLayout();
    }

    /**
     * 页面（meta.setBottomView）设置按钮：key 为 BACK、FORWARD、MENU、WINDOW、HOME，
     * json 为 {icon, text, callback, visible}；json 为空或无效时该按钮恢复原样
     */
    public void handleNavigation(String key, String json) {
        // An empty or unparsable json gives null, which removes the key and restores the default
        // button.
        Bookmark item = MenuItemParser.getInstance().parseMenuItemJson(json);
        if (item == null) {
            pageItems.remove(key);
        } else {
            pageItems.put(key, item);
        }
        refreshButtons();
    }

    @Override
    public void onClick(View v) {
        // The tag holds the boxed type set in refreshButtons.
        int type = (int) v.getTag();
        Bookmark item = pageItems.get(KEYS[type - 1]);
        // A page-set script takes priority over the button's built-in action.
        if (item != null && item.callback != null) {
            callback.injectScript(item.callback);
            return;
        }
        switch (type) {
            case TYPE_BACK:
                onBackward();
                break;
            case TYPE_FORWARD:
                onForward();
                break;
            case TYPE_MENU:
                callback.showMenu();
                break;
            case TYPE_WINDOW:
                callback.showTabPanel();
                break;
            case TYPE_HOME:
                callback.goHome();
                break;
        }
    }

    private void onBackward() {
        // Cancel resets both button types to 0 before reloading, so the back button shows plain
        // back again.
        if (backwardType == 2) {
            // 取消（如选择要拦截的元素）：恢复按钮，重新载入去掉页面上的选择
            callback.setNavigationTypes(0, 0);
            callback.reloadPage();
        } else {
            callback.goBack(false);
        }
    }

    private void onForward() {
        // Several types share an action: 4 and 12 open the catalog, and 6 and 8 toggle speech. Any
        // type not listed falls through to goForward.
        switch (forwardType) {
            case 1:
                callback.goBack(true);
                break;
            case 2:
                callback.openReader();
                break;
            case 3:
                callback.openImages();
                break;
            case 4:
            case 12:
                callback.openCatalog();
                break;
            case 5:
                callback.showToolbox();
                break;
            case 6:
            case 8:
                callback.toggleSpeech();
                break;
            case 7:
                callback.showPageOptions();
                break;
            case 9:
                callback.openUrlInCurrent("meta:download");
                break;
            case 11:
                // Type 11 plays the media found for the current page, and does nothing if none was
                // recorded.
                String found = FindBar.getCached(callback.getCurrentUrl());
                if (found != null) {
                    callback.playVideo(found);
                }
                break;
            case 16:
                // Same reset-and-reload as cancel on the back button.
                callback.setNavigationTypes(0, 0);
                callback.reloadPage();
                break;
            default:
                // 0 前进；10 前进并打开找到的媒体的预览（goForward 里）
                callback.goForward();
                break;
        }
    }
}
