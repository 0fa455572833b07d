package cn.zalnevik.browser.listener;

import android.content.Intent;
import android.webkit.WebView;

import cn.zalnevik.jsbridge.BrowserWebView;

import java.util.Map;

/**
 * Events the browser raises toward its host, covering page loading, tabs, UI state, menus and page
 * messages.
 */
public interface BrowserCallback {

    boolean isLoading();

    void onRefresh();

    void onBack();

    void onError(String message);

    void onForward();

    void onStop();

    void onTitleLoaded();

    void onEnterFullscreen();

    void onExitFullscreen();

    void onHideUi();

    void onShowUi();

    void onReceivedIcon();

    void onPageStart();

    void onPageCommit();

    void onPageFinish();

    void onNightModeOn();

    void onNightModeOff();

    void onZoomChanged(float scale);

    void onPositionChanged(int x, int y);

    void onSearch();

    void onSearchText(String text);

    void onSaveDone();

    void onTabAdd();

    void onTabClose();

    void onTabSwitch();

    /**
     * Both tab events carry the same trio: tab id, current url and current title.
     */
    void onTabTitleChanged(long tabId, String url, String title);

    void onTabUrlChanged(long tabId, String url, String title);

    void onArchiveSaved(WebView view, String filename);

    void onWebViewScrolled(BrowserWebView view, int x, int y, int oldX, int oldY);

    /**
     * Reports page state in one call, including whether the page is busy.
     */
    void onPageLoadState(BrowserWebView view, String title, boolean isNightMode, boolean isFullscreen, boolean isBusy);

    void onAlert(String message);

    void onMessage(String message);

    void onCustomEvent(String scripts, int eventType, String config);

    void onMenuShow();

    void onMenuHide();

    void onLinkClicked(String url);

    void onTap();

    void onSwipe();

    void onPinch();

    void onPageData(String html, String script, String style);

    void onContentLoaded(String html, String tagName, String script, String style);

    void onUrlWithHeaders(String url, Map<String, String> map);

    void onFullscreenChanged(boolean enabled);

    /**
     * Reports all four display flags together, so implementations can apply them at once.
     */
    void onUiStateChanged(boolean isNightMode, boolean enableFullscreen, boolean hideAddressBar, boolean hideBottomBar);

    void onCloseTab();

    void onNewTab();

    void onReload();

    void onClearCache();

    void onClearHistory();

    void onOpenBookmarks();

    void onOpenDownloads();

    void onOpenTabs();

    void onOpenSettings();

    void onOpenHome();

    void onOpenAbout();

    void onExit();

    void onMinimize();

    void onRestart();

    void onRefreshTheme();

    void onBackPressed();

    void onPrompt(String message);

    void onConfirm(String message);

    String getCurrentUrl();

    void onIntent(Intent intent);

    void onOpenUrl(String url);

    void onOpenUrlCode(String url, int requestCode);

    void onProgress(int progress);

    /**
     * LongClickHandler sends strings of the form "longclick:<action>" or
     * "longclick:<action>?<params>" through this method.
     */
    void onPageMessage(String message);

    void onFormSubmit(String data, String _id);

    void onKeepScreenOn(boolean value);

    void onSelectTab(int selection);

    void onPermissionRequest(String origin, String resources);

    void onLightMode(boolean isLight);

    void onWakeLock(boolean value);

    void onLoadUrl(String url);

    void onRefreshPage();

    void onCookieEnabled(boolean value);

    void onNavigate(String url);

    void onDownloadRequest(String url, String cookie);

    void onJsEnabled(boolean value);

    /**
     * Receives either a link URL or an image URL from the long-click menus.
     */
    void onOpenNewTab(String url);

    void onOpenBackgroundTab(String url);

    void onSaveImage(String src);

    /**
     * Receives the "callback" value of the chosen item in a page-supplied JSON menu. It is an
     * empty string when the item had none.
     */
    void onTextMenuAction(String callbackId);

    void onShare();

    void onShowToast(String message);

    void onOpenMenu();

    void onReloadAll();

    void onHighlight(String text);
}
