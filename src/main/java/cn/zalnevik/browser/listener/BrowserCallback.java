/*
 * Holds no state and only declares operations of the browser screen. LongClickHandler holds this
 * interface rather than the screen, and acts on long-press choices through it. It sends longclick:
 * addresses through openUrlInCurrent and runs page-defined menu callbacks through injectScript.
 * Link and image choices go through openNewTab, openBackgroundTab and saveImageFromArchive. All of
 * these calls come from popup item listeners, a Handler message or a delayed Runnable.
 */
package cn.zalnevik.browser.listener;

import android.content.Intent;
import android.webkit.WebView;

import cn.zalnevik.jsbridge.BrowserWebView;

import java.util.Map;

/**
 * 浏览器主界面（BrowserActivity）交给地址栏、工具栏、菜单、面板、长按菜单、页面桥与 WebView 回调的操作
 */
public interface BrowserCallback {

    // ---- 当前页面 ----

    /**
     * 当前标签当前页的地址，没有页面时为 ""
     */
    String getCurrentUrl();

    /**
     * 在当前标签打开地址；也接受 javascript:、meta:、input: 等内部地址，以及网页应用处理的消息地址
     */
    void openUrlInCurrent(String url);

    /**
     * 以 url 为基址在当前标签显示 content
     */
    void openDataInCurrent(String url, String content);

    void loadWithHeaders(String url, Map<String, String> headers);

    /**
     * Long-press menus pass a link address, an image address or the configured homepage here for
     * their open-in-new-tab rows.
     */
    void openNewTab(String url);

    /**
     * The anchor and image-anchor long-press menus call this with linkUrl for their background-tab
     * row.
     */
    void openBackgroundTab(String url);

    void reloadPage();

    void stopCurrentLoading();

    void goHome();

    /**
     * 返回上一页；isGesture 为 true 时不走网页自身的历史，直接回到标签内的上一个页面
     */
    void goBack(boolean isGesture);

    void goForward();

    /**
     * 标签页翻页（页面已由 ViewPager 切换）后显示上一个/下一个页面
     */
    void goBackPage();

    void goForwardPage();

    /**
     * 在当前页面执行脚本（javascript: 地址或脚本代码）
     */
    void injectScript(String url);

    /**
     * 从当前页面的缓存（网页存档）中保存 url 指向的资源（图片）
     */
    void saveImageFromArchive(String url);

    void setShowUrl(String showUrl);

    void resetCurrentUrl();

    void submitForCurrentUrl(String url);

    void findAll(String text);

    void findNext(boolean isNext);

    // ---- 标签 ----

    void switchTab(int index);

    void closeTab(int tabIndex);

    void closeOtherTabs();

    /**
     * 给新建的页面装上回调、脚本接口与长按菜单；isLoad 为 true 时 setInject(true)，触摸该页不启用左右滑动手势
     */
    void setupWebView(BrowserWebView wv, String url, boolean isCurrent, boolean isShow, boolean isLoad);

    void refreshTabLayout();

    void showTabPager();

    // ---- 页面事件 ----

    void setLoading(String url);

    void finishPageProgress();

    void onPageEvent(WebView v, String url);

    void onWebViewScroll(BrowserWebView webView, int left, int top, int right, int bottom);

    void onSeek(float translation);

    void setGestureReady(boolean ready);

    void setSwipeAllowed(boolean backward, boolean forward, boolean fromStartBackward, boolean fromStartForward);

    void setInject(boolean inject);

    void setScrollBarEnabled(boolean enabled);

    void onScriptConfig(String url, String result);

    void onPageSource(String url, String title, String source);

    void onVideoFound(String result);

    void onForwardTypeChanged(String url, int forwardType);

    void runPendingTasks();

    // ---- 地址栏、工具栏与浮层 ----

    void setNavigationTypes(int backwardType, int forwardType);

    void showAddressBarMessage(long downloadId, String status, String info);

    void showToolbarMessage(long downloadId, String status, String info);

    void showMessage(String text, int type, String file);

    void setAddressText(String url);

    void onAddressEditStart();

    void focusAddressBar();

    void handleLongClickText(String text);

    void hideOverlay(boolean isCheckLastTask);

    void closeTopOverlay();

    boolean resetBars();

    void showTabPanel();

    void showMenu();

    void showTabSwitcher();

    void showMoreActions();

    void showToolbox();

    void showUrlActions();

    void showPageInfo();

    void showPageTool();

    void showPageOptions();

    void showOverlayBar();

    void closeOverlayBar();

    void showFindContent(String url, String title, String source, String html);

    void closeFindBar();

    void closePanel();

    void resetPanels();

    void refreshTheme();

    void applyNightMode();

    void applyFullscreen();

    void updateOrientationLock();

    void reloadHome();

    void refreshUserScripts();

    String getPendingText();

    // ---- 阅读、朗读与媒体 ----

    void openCatalog();

    void openReader();

    void openImages();

    void toggleSpeech();

    void speak(String content);

    void translate(String text);

    void playVideo(String url);

    void playVideoWithReferer(String url, String referer);

    void download(String url);

    // ---- 分享、提示与其他应用 ----

    void shareCurrentUrl();

    void shareText(String text);

    void openExternalApp(Intent intent);

    /**
     * 去应用市场评分的提示
     */
    void showPrompt();

    /**
     * 分享本应用的提示
     */
    void showAlternatePrompt();

    /**
     * 捐赠提示
     */
    void showCallbackPrompt();

    void requestBackup();

    void exitApp();
}
