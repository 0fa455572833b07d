/*
 * Hosts the browser's tabs, chrome and background tasks around one activity. Each Tab in tabList
 * owns an ordered list of BrowserWebView pages shown by its own TouchViewPager, and
 * tabList.current selects the tab that tabPager displays. Moving back or forward inside a tab
 * either uses the WebView's own history or steps the tab's page index, which addPage, goBack and
 * goForward keep in step with the pager. Catalog, reader, image and video extraction run in a
 * separate hidden UrlMappingWebView: taskType records which job is pending, and onPageSource or
 * onTransResult passes the page source to the matching AsyncTask. The startup order is onCreate,
 * setupBrowser, findViews, bindListeners, initTabs, handleIntent, then applyNightMode; onResume
 * later applies the one-shot PendingFlags.
 */
package cn.zalnevik.browser.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.zalnevik.R;
import cn.zalnevik.SplashActivity;
import cn.zalnevik.browser.action.BrowserActions;
import cn.zalnevik.browser.action.HomeShortcutSaver;
import cn.zalnevik.browser.action.KeyboardWatcher;
import cn.zalnevik.browser.action.TabStateStore;
import cn.zalnevik.browser.action.Translator;
import cn.zalnevik.browser.adapter.OverlayHelper;
import cn.zalnevik.browser.adapter.TabPagerAdapter;
import cn.zalnevik.browser.adblock.BookmarkManager;
import cn.zalnevik.browser.adblock.AdFilter;
import cn.zalnevik.browser.adblock.PendingFlags;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.browser.listener.DownloadDelegate;
import cn.zalnevik.browser.listener.LongClickHandler;
import cn.zalnevik.browser.listener.OrientationHandler;
import cn.zalnevik.browser.tab.Tab;
import cn.zalnevik.browser.tab.TabList;
import cn.zalnevik.browser.view.AddressBar;
import cn.zalnevik.browser.view.BottomMenu;
import cn.zalnevik.browser.view.BrowserToolbar;
import cn.zalnevik.browser.view.ContainerLayout;
import cn.zalnevik.browser.view.FindBar;
import cn.zalnevik.browser.view.StartPageView;
import cn.zalnevik.browser.view.OverlayBar;
import cn.zalnevik.browser.view.ShadowView;
import cn.zalnevik.browser.view.SlidePanelView;
import cn.zalnevik.browser.view.TabSwitcher;
import cn.zalnevik.browser.view.VideoControlView;
import cn.zalnevik.browser.viewpager.TabViewPager;
import cn.zalnevik.browser.viewpager.TouchViewPager;
import cn.zalnevik.browser.widget.AnimProgressBar;
import cn.zalnevik.browser.widget.AppOpenPopup;
import cn.zalnevik.browser.widget.SeekView;
import cn.zalnevik.model.config.PointerPos;
import cn.zalnevik.model.config.ThemeSettings;
import cn.zalnevik.data.NetworkGate;
import cn.zalnevik.manager.PageScripts;
import cn.zalnevik.manager.SearchUrlBuilder;
import cn.zalnevik.config.ApplicationAttributeManager;
import cn.zalnevik.database.DataPreloader;
import cn.zalnevik.database.ResourceDao;
import cn.zalnevik.script.MetaScript;
import cn.zalnevik.script.SpeechScript;
import cn.zalnevik.script.TransScript;
import cn.zalnevik.settings.AdvancedSettings;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.DisplaySettings;
import cn.zalnevik.settings.HistorySettings;
import cn.zalnevik.settings.LayoutSettings;
import cn.zalnevik.storage.StorageDao;
import cn.zalnevik.fetch.CatalogFetcher;
import cn.zalnevik.helper.HashHelper;
import cn.zalnevik.fetch.ImageFetcher;
import cn.zalnevik.fetch.ReadFetcher;
import cn.zalnevik.fetch.TextFetcher;
import cn.zalnevik.helper.DialogPrompts;
import cn.zalnevik.helper.DownloadHelper;
import cn.zalnevik.helper.dao.BlockRecordDao;
import cn.zalnevik.helper.JsDialogHelper;
import cn.zalnevik.helper.SslErrorDialog;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.helper.ShortcutHelper;
import cn.zalnevik.io.ActivityUtil;
import cn.zalnevik.io.BrightnessUtils;
import cn.zalnevik.io.FileUtils;
import cn.zalnevik.io.HtmlBuilder;
import cn.zalnevik.io.HttpClient;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.io.NavigationBarUtils;
import cn.zalnevik.io.SearchHistory;
import cn.zalnevik.io.StreamUtils;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.io.UrlSchemes;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.jsbridge.BrowserWebView;
import cn.zalnevik.jsbridge.CacheWebView;
import cn.zalnevik.jsbridge.CachedStream;
import cn.zalnevik.jsbridge.JsBridge;
import cn.zalnevik.jsbridge.NavigationWebViewClient;
import cn.zalnevik.jsbridge.PageFinishWebViewClient;
import cn.zalnevik.jsbridge.TransBridge;
import cn.zalnevik.jsbridge.UrlMappingWebView;
import cn.zalnevik.web.prefs.BrowserPrefs;
import cn.zalnevik.player.activity.VideoActivity;
import cn.zalnevik.tts.SpeechService;
import cn.zalnevik.view.SuggestView;
import cn.zalnevik.view.dialog.InputDialog;
import cn.zalnevik.view.dialog.AlertBuilder;
import cn.zalnevik.manager.script.ScriptManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 浏览器主界面，主要的集成类
 */
public class BrowserActivity extends AppCompatActivity implements BrowserCallback {

    protected static final FrameLayout.LayoutParams FULL_SCREEN_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    /**
     * Set by finishApp. When true in tab mode, onDestroy ends the whole process with
     * System.exit(0). restartFromSplash passes false, so the process survives the relaunch.
     */
    protected boolean exitOnFinish = false;
    /**
     * Time of the last back press that showed the "press again" toast. confirmExit exits only if
     * the next press comes within 2000 ms of it.
     */
    protected long lastBackTime = 0L;
    /**
     * The single owner of every tab and of the current index. All the "current web view", "current
     * tab" and "current URL" lookups in this class go through it.
     */
    protected TabList tabList = new TabList();
    /**
     * Set true in onPageFinished and false in onPageStarted, so it tracks whether the most recent
     * load event of any page was a finish.
     */
    protected boolean pageFinished = false;

    /**
     * Shared by DownloadDelegate, the page JsBridge, DownloadHelper and the update check, so every
     * download id is recorded under its file name. The completion broadcast uses that record to
     * find the file. The map is created only on the first download, which is why openDownload must
     * cope with a null map.
     */
    private DownloadHelper.DownloadStartListener fileNameRegistrar = new DownloadHelper.DownloadStartListener() {
        @Override
        public void onDownloadStarted(long downloadId, String fileName) {
            if (downloadFileNames == null) {
                downloadFileNames = new HashMap<>();
            }

            downloadFileNames.put(downloadId, fileName);
        }
    };

    /**
     * Field initializers run top to bottom, so this helper must stay above the helpers that take
     * it as a constructor argument.
     */
    protected PermissionHelper permissionHelper = new PermissionHelper(this);

    protected BrowserActions browserActions = new BrowserActions(this, permissionHelper, this);

    protected cn.zalnevik.browser.action.JsBridge jsBridge = new cn.zalnevik.browser.action.JsBridge(this, permissionHelper, this);

    protected DownloadDelegate downloadDelegate =
            new DownloadDelegate(this, permissionHelper, fileNameRegistrar);

    protected LongClickHandler longClickHandler = new LongClickHandler(this, this);

    /**
     * Position in scriptUrls of the next URL that loadNextScript will load. onScriptConfig resets
     * it to 0 for each new configuration.
     */
    protected int scriptIndex = 0;
    protected boolean scriptLoading = false;
    /**
     * initMode sets this to true. When it is false, computeNestedScrolling pins both bars, the
     * bottom margin drops to 0 and applyTabLayout hides the toolbar.
     */
    protected boolean tabMode = true;
    /**
     * Only consulted outside tab mode. While it is false, applyTabLayout hides the bottom toolbar.
     */
    protected boolean suppressToolbar = false;
    public HashMap<Long, BrowserWebView> tabViews = new HashMap<>();

    protected BrowserToolbar toolbar;
    protected BottomMenu bottomMenu;
    protected TabSwitcher tabSwitcher;
    protected AddressBar addressBar;
    /**
     * A chosen suggestion closes the overlay before the search URL is built and loaded in the
     * current tab. The first argument to build is false whenever the current page is already a
     * search page.
     */
    private SuggestView.SuggestListener suggestListener = new SuggestView.SuggestListener() {
        @Override
        public void onSuggestionChosen(String suggestion) {
            closeTopOverlay();

            boolean allowUrl = !UrlUtils.isSearchPage(BrowserActivity.this.getCurrentUrl());

            openUrlInCurrent(SearchUrlBuilder.getInstance().build(allowUrl, suggestion));
        }

        @Override
        public void onSuggestionFill(String suggestion) {
            addressBar.setInputText(suggestion);
        }
    };
    /**
     * Changes to the address bar's settings re-apply keep-screen-on from the reader-panel setting.
     * Every text change is forwarded to the suggestion list as a query.
     */
    private AddressBar.AddressBarListener addressBarListener = new AddressBar.AddressBarListener() {
        @Override
        public void onSettingsChanged() {
            browserActions.setKeepScreenOn(HistorySettings.getInstance().isReaderPanelEnabled());
        }

        @Override
        public void onInputChanged(String text) {
            suggestView.query(text);
        }
    };

    protected SuggestView suggestView;
    protected FindBar findBar;
    protected OverlayBar overlayBar;
    protected TabViewPager tabPager;
    protected RelativeLayout backgroundLayout;
    protected ContainerLayout containerLayout;
    protected RelativeLayout contentLayout;
    protected UrlMappingWebView webView;
    protected CacheWebView catalogWebView;
    protected ShadowView shadowView;
    protected AnimProgressBar progressBar;
    /**
     * The height of one bar plus one pixel. It is used as the content margin for each bar that
     * stays fixed. For example, if dpToPx yields 92 at a density of 2, the value is 93 px.
     */
    private int toolbarHeight = BrightnessUtils.dpToPx(46.0F) + 1;
    /**
     * One shared behavior instance. It is attached to the content layout only while the top bar
     * scrolls away with the page.
     */
    private CoordinatorLayout.Behavior scrollBehavior = new AppBarLayout.ScrollingViewBehavior();
    /**
     * Together with lastOffsetBottom, this holds the last content margins that applyTabLayout
     * applied, so updateOffsets calls resetBars only when a margin actually changes.
     */
    private int lastOffsetTop = 0;
    /**
     * Client of the hidden extraction web view. It is created lazily by prepareScriptWebView and
     * dropped by destroyWebView, so the next task gets a fresh one.
     */
    private NavigationWebViewClient jsWebViewClient;
    /**
     * Held from onShowFileChooser until request 10001 returns. handleFileChooserResult must invoke
     * it exactly once, with null on cancel, and then clear it.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * The pending extraction job, as onTransResult reads it: 1 catalog, 2 read, 3 images, 5 text
     * or video fetch. destroyWebView and TextFetchTask reset it to 0.
     */
    protected int taskType;
    /**
     * customViewContainer, customViewCallback, customViewHolder and customView are set together in
     * onShowCustomView and cleared together in onHideCustomView. A non-null customView means
     * fullscreen video is showing.
     */
    protected FrameLayout customViewContainer;
    protected WebChromeClient.CustomViewCallback customViewCallback;
    protected VideoControlView customViewHolder;
    protected OrientationHandler orientationListener;
    protected KeyboardWatcher keyboardWatcher;
    /**
     * touchDeltaY and touchAbsDeltaX are the current pointer offsets from the ACTION_DOWN position
     * stored in PointerPos. They are recomputed on every move while gestures are enabled.
     */
    protected float touchDeltaY;
    protected float touchAbsDeltaX;
    /**
     * Time of the last finger lift. shouldOverrideUrlLoading treats a navigation within 300 ms of
     * it as user-initiated. loadPage clears it to 0 so a fresh page does not inherit an old tap.
     */
    protected long lastTouchUpTime;
    private int lastOffsetBottom = 0;
    /**
     * Read from the system auto-rotate setting in each onResume. initTabs calls
     * updateOrientationLock before the first onResume, so at that point this is still false.
     */
    private boolean autoRotateEnabled;
    protected SeekView seekView;
    protected SlidePanelView slidePanel;
    protected boolean nightMode;
    private GestureDetector gestureDetector;
    protected boolean gestureReady = false;
    protected boolean swipeActive = false;
    /**
     * swipeMinDistance (60 dp) is the horizontal travel that starts a swipe, and swipeMaxRange
     * (100 dp) is the extra travel over which the indicator follows the finger. A swipe commits on
     * release only at 160 dp or more.
     */
    protected float swipeMaxRange = BrightnessUtils.dpToPx(100.0F);
    protected float swipeMinDistance = BrightnessUtils.dpToPx(60.0F);
    protected float touchDeltaX;
    /**
     * The two plain flags come from the WebView's own back and forward history. The two
     * "FromStart" flags come from the page index inside the tab. All four are written only through
     * setSwipeAllowed.
     */
    protected boolean swipeBackAllowed = false;
    protected boolean swipeForwardAllowed = false;
    protected boolean swipeBackFromStartAllowed = false;
    protected boolean swipeForwardFromStartAllowed = false;
    protected ImageView backSwipeView;
    protected ImageView forwardSwipeView;
    protected boolean touchedDown = false;
    protected View customView;
    /**
     * pageSource and scriptUrls are filled by onScriptConfig. scriptUrls also gates onPageEvent,
     * so the script chain runs only after a configuration has arrived.
     */
    protected String pageSource;
    protected List<String> scriptUrls;
    protected ServiceConnection speechConnection;
    protected Intent speechIntent;
    /**
     * True only between a successful bindService in startSpeech and the matching unbind. It
     * prevents unbinding twice in onSpeechEnd and onDestroy.
     */
    protected boolean speechBound;
    /**
     * Last status reported by SpeechService. speak and toggleSpeech decide between starting,
     * pausing and resuming from it.
     */
    protected int speechStatus;
    private BroadcastReceiver downloadReceiver;
    private HashMap<Long, String> downloadFileNames;
    /**
     * The URL that shouldOverrideUrlLoading last opened as a new page. A repeat of the same URL is
     * swallowed once. onPageFinished clears it.
     */
    private String lastRedirectUrl = null;

    /**
     * 处理返回的链接
     */
    private void handleFileResult(int resultCode, Intent intent) {
        // Handles request code 10003. Only a RESULT_OK intent that carries a "data" extra is
        // loaded into the current tab; anything else is ignored.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (intent == null || !intent.hasExtra("data")) {
            return;
        }

        openUrlInCurrent(intent.getStringExtra("data"));
    }

    /**
     * 更新主题颜色
     */
    private void applyTheme(int color, boolean hasBackground) {
        // A background image makes the address bar and toolbar fully transparent (alpha 0) so the
        // image shows through. Without one, both are opaque (alpha 255) and filled with the theme
        // color.
        int alpha = hasBackground ? 0 : 255;

        if (hasBackground) {
            Bitmap bg =
                    LayoutSettings.getInstance().getBackgroundBitmap();
            backgroundLayout.setBackground(new BitmapDrawable(null, bg));
        } else {
            backgroundLayout.setBackgroundColor(color);
        }

        // 更新地址栏颜色
        addressBar.setBackgroundColor(color);
        addressBar.setAlpha(alpha);
        toolbar.setBackgroundColor(color);
        // mutate() gives the toolbar its own drawable state, so changing its alpha does not also
        // change other views that share the same background drawable.
        toolbar.getBackground().mutate().setAlpha(alpha);
        // Night mode, or a background image flagged as light, selects the light variant for the
        // status bar, address bar, toolbar and side panels alike.
        boolean isLight = ThemeSettings.isNightMode() ||
                (hasBackground && LayoutSettings.getInstance().isLightBackground());

        setBarsLight(isLight);
        setPanelsLight(isLight);
    }

    /**
     * 打开下载完成的文件
     */
    private void openDownload(long downloadId) {
        // Completion broadcasts arrive for every download, so an id this activity never recorded,
        // including the -1 default, returns silently. The toast appears before the check for
        // whether the file type can be opened.
        if (downloadFileNames == null) {
            return;
        }

        String fileName = downloadFileNames.get(downloadId);
        if (fileName == null) {
            return;
        }
        ToastUtils.show(this, R.string.download_complete);

        if (!FileUtils.canOpen(fileName)) {
            return;
        }

        IntentUtil.openFile(this, permissionHelper, fileName);
    }

    /**
     * 打开视频链接
     */
    private void openUrl(String url, String referer, boolean isPage) {
        // Video-site URLs are not played directly: they load in the hidden web view with taskType
        // 5, and the extracted address returns through onTransResult to TextFetchTask. Other URLs
        // go to the configured external player, or to VideoActivity when none is set or the player
        // refuses.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!NetworkGate.getInstance().check(this)) {
            return;
        }

        SearchHistory.record(url, UrlUtils.getFileName(url));

        if (UrlUtils.isVideoSite(url)) {
            taskType = 5;

            prepareScriptWebView(url, taskType);

            webView.loadUrl(url);
        } else {
            String playerPackage = DisplaySettings.getInstance().getPlayerPackage();
            String key;
            // The key passed to the player is the referer when one is given. Otherwise it is the
            // current title for page-initiated plays, and null for the rest.
            if (TextUtils.isEmpty(referer)) {
                key = isPage ? getCurrentTitle() : null;
            } else {
                key = referer;
            }

            if (playerPackage == null || !IntentUtil.openWithPlayer(this, permissionHelper, url, playerPackage, key)) {
                Intent intent = new Intent(this, VideoActivity.class);
                intent.putExtra("key", key);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, 0);
            }
        }
    }

    /**
     * 新开标签打开链接
     */
    private void openUrlAuto(String url, boolean isPage) {
        // The boolean is passed as addTab's isShow: true makes the new tab current, false leaves
        // it in the background.
        addTab(url, null, isPage);
    }

    /**
     * 选择文件
     */
    private void openFileChooser() {
        IntentUtil.pickFile(this, "*/*");
    }

    /**
     * 停止对viewpager的滚动
     */
    private void resetSwipe() {
        // Releases the pager from swipe mode and hides both edge indicators. After this, the next
        // move event must pass the start threshold again before any swipe begins.
        TouchViewPager.setTouch(false);

        backSwipeView.setTranslationX(0.0F);
        forwardSwipeView.setTranslationX(0.0F);

        backSwipeView.setVisibility(View.GONE);
        forwardSwipeView.setVisibility(View.GONE);

        gestureReady = false;
        swipeActive = false;
    }

    /**
     * 注册广播接收器
     */
    private void registerDownloadReceiver() {
        // A merge notice is routed as an internal URL. On the download page, the URL asks for the
        // list to be reloaded and carries the merged file's address; elsewhere it only shows a
        // toast. Any other broadcast is treated as a completed system download, identified by its
        // id.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("extra_download_merged", false)) {
                    String downloadUrl = intent.getStringExtra("extra_download_url");
                    boolean isDownloadPage = "meta:download".equals(getCurrentUrl());

                    openUrlInCurrent(isDownloadPage ? String.format("download:mergeddialog?url=%s", downloadUrl)
                            : "download:mergedtoast");
                } else {
                    long downloadId = intent.getLongExtra("extra_download_id", -1L);
                    openDownload(downloadId);
                }
            }
        };
        IntentFilter downloadFilter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        registerReceiver(downloadReceiver, downloadFilter);
    }

    /**
     * Clearing the reference forces ensureBottomMenu to build a fresh BottomMenu, so changed
     * navigation settings take effect in it.
     */
    private void resetNavigationBar() {
        toolbar.refreshButtons();

        bottomMenu = null;
        ensureBottomMenu();
    }

    /**
     * 顶栏，底栏，地址栏的事件
     */
    private void bindListeners() {
        addressBar.setListener(addressBarListener);
        suggestView.setListener(suggestListener);

        // The dimming shadow covers the page while a panel or menu is open, so tapping it closes
        // whatever overlay is on top.
        shadowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeTopOverlay();
            }
        });
    }

    /**
     * 为Tab做准备
     */
    private void initTabs() {
        // The orientation listener must exist before updateOrientationLock, which enables or
        // disables it. The speech intent is built here because startSpeech and toggleSpeech reuse
        // it.
        orientationListener = new OrientationHandler(this,
                new OrientationHandler.OrientationCallback() {
                    @Override
                    public void onAutoRotate(boolean isEnable) {

                    }
                });
        updateOrientationLock();

        browserActions.setTabs(tabList);

        tabPager.setOffscreenPageLimit(0);
        // The outer pager pages between tabs using tabList's own adapter, and the side panel lists
        // the same tab objects.
        tabPager.setAdapter(tabList.navigator);
        slidePanel.setItems(tabList.tabs);

        createSpeechConnection();
        speechIntent = new Intent(this, SpeechService.class);
        speechIntent.setAction("startService");
    }

    /**
     * 销毁网页
     */
    private void destroyWebView() {
        // Frees the hidden extraction web view and its client, and resets taskType to 0 so no
        // later result is routed to a finished task.
        if (webView == null) {
            return;
        }
        webView.destroy();
        webView = null;

        jsWebViewClient = null;
        taskType = 0;
    }

    /**
     * 逐个加载脚本
     */
    private void loadNextScript() {
        // The catalog web view is created once. Its PageFinishWebViewClient reports each finished
        // load to onPageEvent, which calls back here. The result is a chain that loads one URL per
        // finish and stops when scriptIndex reaches the list size.
        if (catalogWebView == null) {
            catalogWebView = new CacheWebView(this);

            catalogWebView.setWebViewClient(new PageFinishWebViewClient(this, this));
        }

        if (scriptIndex < scriptUrls.size()) {
            catalogWebView.loadUrl(scriptUrls.get(scriptIndex));
            scriptIndex++;
        }
    }

    /**
     * 处理顶部与底部的距离
     */
    private void updateOffsets(int top, int bottom) {
        // Only a real change of either margin resets the bars. Re-applying the same layout, for
        // example on every theme refresh, leaves the bar positions alone.
        if (lastOffsetTop != top ||
                lastOffsetBottom != bottom) {
            resetBars();
        }
        lastOffsetTop = top;
        lastOffsetBottom = bottom;
    }

    /**
     * 选择文件结束的事件
     */
    private void handleFileChooserResult(int resultCode, Intent intent) {
        // A cancelled pick or an intent without data sends null to the WebView, which tells the
        // page that the chooser was dismissed.
        Uri[] uri = null;
        if (resultCode == RESULT_OK && intent != null) {
            String data = intent.getDataString();
            if (data != null) {
                uri = new Uri[]{Uri.parse(data)};
            }
        }
        if (fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(uri);
            fileChooserCallback = null;
        }
    }

    /**
     * singleTab is true only in tab mode with exactly one tab. The swipe flags are refreshed from
     * the same page. For example, index 0 of 3 pages gives "back from start" false and "forward
     * from start" true.
     */
    private void updateToolbar(Tab tabItem, BrowserWebView webView) {
        if (webView != null) {
            boolean singleTab = tabList.tabs != null && tabList.size() == 1 && tabMode;
            toolbar.update(tabItem, webView, singleTab);
            int index = tabItem.getIndex();
            setSwipeAllowed(webView.canGoBack(), webView.canGoForward(),
                    index > 0, index < tabItem.getPages().size() - 1);
            addressBar.onPageFinished();
            progressBar.setProgress(100);
        }
    }

    /**
     * 显示原有网页
     */
    private void restoreTab(Tab tabItem, BrowserWebView webView) {
        // Restores a page that already exists instead of loading it again. The toolbar, layout, JS
        // state and panel are refreshed first, then the web view's session. The page loses its
        // background flag, and any stored ON_RESUME_CALLBACK script runs.
        showPage(tabItem, webView);
        applyTabLayout(webView);
        updateNavigation(webView);
        slidePanel.refresh();

        webView.restoreSession();

        BrowserPrefs prefs = webView.getSession();

        if (prefs.isBackground()) {
            prefs.setBackground(false);
        }

        String callback = prefs.getString("ON_RESUME_CALLBACK", null);
        if (callback != null) {
            webView.evaluateScript(callback, null);
        }
    }

    /**
     * 新增一个标签
     */
    private void addTab(String url, String content, boolean isShow) {
        // A new tab starts at page index -1 with an empty page list. The first addPage moves that
        // index to 0. tabList.current is set before the load, so loadPage sees the tab as current
        // and applies the layout at once.
        hideOverlay(false);

        Tab tabItem = new Tab();
        List<BrowserWebView> items = new ArrayList<>();
        TabPagerAdapter navigator = new TabPagerAdapter(items);
        TouchViewPager pager =
                new TouchViewPager(this, this);

        pager.setAdapter(navigator);

        tabItem.setIndex(-1);
        tabItem.setPages(items);
        tabItem.setNavigator(navigator);
        tabItem.setView(pager);

        tabList.tabs.add(tabItem);

        int index = tabList.size() - 1;
        if (isShow) {
            tabList.current = index;
        }

        // With content, the page is built from the given data; without it, the URL goes through
        // openUrlInTab, which also handles the special schemes.
        if (content == null) {
            openUrlInTab(url, index);
        } else {
            loadInTab(url, content, index);
        }

        if (isShow) {
            tabList.reload();

            tabPager.setCurrentItem(tabList.current);

            slidePanel.setSelected(tabList.current);
        }

        slidePanel.refresh();

        toolbar.setWindow(tabList.size());
    }

    /**
     * 计算顶栏与底栏是否随网页滚动
     */
    private boolean[] computeNestedScrolling(BrowserWebView webView) {
        // Decides per page whether the top and bottom bars scroll away. Outside tab mode, and on
        // read-scheme pages, they stay fixed; video pages always scroll. Other pages use the
        // session's stored choice, and when that is null they fall back to the global fullscreen
        // or bar-scroll setting.
        String url = webView.getShowUrl();
        String title = webView.getTitle();

        boolean isOtherPage = UrlSchemes.isReadScheme(url);
        boolean isVideoPage = UrlUtils.isVideoPage(url, title);

        boolean customSetting = AppSettings.getInstance().isFullscreen();
        Boolean topLayout;
        Boolean bottomLayout;
        BrowserPrefs session = webView.getSession();

        // 顶部的导航栏是否允许隐藏
        if (!tabMode) {
            topLayout = false;
        } else if (isOtherPage) {
            topLayout = false;
        } else if (isVideoPage) {
            topLayout = true;
        } else { // 暂未指定的网站
            topLayout = session.getBoolean("TOP_NESTED_SCROLLING_ENABLED", null);
        }

        boolean isTopEnable = customSetting || LayoutSettings.getInstance().isTopBarScroll();
        // Example: a normal page with no stored choice, fullscreen off and top-bar scrolling on
        // resolves to scrolling.
        boolean isTopScroll = topLayout == null ? isTopEnable : topLayout;

        // 底栏设置，过程同上
        if (!tabMode) {
            bottomLayout = false;
        } else if (isOtherPage) {
            bottomLayout = false;
        } else if (isVideoPage) {
            bottomLayout = true;
        } else {
            bottomLayout = session.getBoolean("BOTTOM_NESTED_SCROLLING_ENABLED", null);
        }

        boolean isBottomEnable = customSetting || LayoutSettings.getInstance().isBottomBarScroll();
        boolean isBottomScroll = bottomLayout == null ? isBottomEnable : bottomLayout;

        return new boolean[]{isTopScroll, isBottomScroll};
    }

    private void showPage(Tab tabItem, BrowserWebView webView) {
        addressBar.setWebView(webView);
        addressBar.refreshIcons();

        updateToolbar(tabItem, webView);
    }

    /**
     * 根据当前标签网页内容调整页面布局大小
     */
    private void applyTabLayout(BrowserWebView webView) {
        // Turns the scroll decision into concrete layout. Margins are 0 for a scrolling bar and
        // toolbarHeight for a fixed one, and the scrolling behavior is attached only when the top
        // bar scrolls.
        if (webView == null) {
            return;
        }
        boolean scrollStyle[] = computeNestedScrolling(webView);
        boolean isTopScroll = scrollStyle[0];
        boolean isBottomScroll = scrollStyle[1];

        toolbar.setNestedScrollEnabled(isBottomScroll);

        if (!isTopScroll) {
            expandAddressBar();
        }

        applyPageTheme(webView);

        setTopScrollEnabled(isTopScroll);

        int newOffsetTop = isTopScroll ? 0 : toolbarHeight;
        int newOffsetBottom = !tabMode ? 0 :
                (isBottomScroll ? 0 : toolbarHeight);

        updateOffsets(newOffsetTop, newOffsetBottom);
        CoordinatorLayout.Behavior newBehavior = isTopScroll ? scrollBehavior : null;
        // The content layout gets a fresh copy of its params so that setLayoutParams triggers a
        // new layout pass with the new margins and behavior.
        CoordinatorLayout.LayoutParams contentParams =
                new CoordinatorLayout.LayoutParams(contentLayout.getLayoutParams());
        contentParams.setMargins(0, newOffsetTop, 0, newOffsetBottom);
        contentParams.setBehavior(newBehavior);
        contentLayout.setLayoutParams(contentParams);

        FrameLayout.LayoutParams suggestParams =
                new FrameLayout.LayoutParams(suggestView.getLayoutParams());
        // The suggestion list's bottom margin is 2 × toolbarHeight minus both content margins. A
        // fixed top bar with a scrolling bottom bar leaves toolbarHeight; two scrolling bars leave
        // twice that; two fixed bars leave 0.
        suggestParams.setMargins(0, 0, 0, toolbarHeight * 2 - newOffsetTop - newOffsetBottom);
        suggestView.setLayoutParams(suggestParams);

        if (isBottomScroll) {
            // The toolbar moves by the same fraction that the address bar has scrolled off. An
            // address bar at y = -h/2 with height h gives 0.5, which pushes the toolbar down half
            // its height.
            float hiddenRatio = Math.abs(addressBar.getY()) / addressBar.getHeight();
            toolbar.setTranslationY(hiddenRatio * toolbar.getHeight());
        } else {
            toolbar.setTranslationY(0.0F);
        }

        if (!tabMode && !suppressToolbar) {
            toolbar.setVisibility(View.GONE);
        }

        seekView.hide();
    }

    /**
     * 处理传递进来的url
     */
    private void handleIntent(Intent intent) {
        // The launch intent is checked in order: no intent opens the start page, a data URL opens
        // a new tab, a "query" extra opens a search in a new tab, and anything else restores the
        // saved tabs.
        if (intent == null) {
            browserActions.openStartPage();
            return;
        }
        String url = intent.getDataString();
        if (!TextUtils.isEmpty(url)) {
            openNewTab(url); // 链接
            return;
        }

        String query = intent.getStringExtra("query");
        if (!TextUtils.isEmpty(query)) {
            openNewTab(SearchUrlBuilder.getInstance().build(tabMode, query));
            return;
        }

        browserActions.restoreTabs(tabPager, slidePanel, toolbar);
    }

    /**
     * 根据当前url，调整该页面上的主题
     */
    private void applyPageTheme(BrowserWebView webView) {
        // Recolors every part of the browser for the given page. The status bar height is measured
        // once (the code treats -1 as not yet measured). The screen stays on only for
        // reader-titled pages with the reader panel enabled. On the home page the title is hidden
        // and the toolbar buttons are disabled.
        String url = webView.getShowUrl();
        String title = webView.getTitle();

        if (ActivityUtil.getStatusBarHeight() == -1) {
            ActivityUtil.initStatusBarHeight(this);
        }
        ActivityUtil.setStatusBarTransparent(this);
        browserActions.setKeepScreenOn(UrlUtils.isReadTitle(title) && HistorySettings.getInstance().isReaderPanelEnabled());

        int color = getThemeColor(url, title);

        boolean hasBackground = LayoutSettings.getInstance().hasBackground(url);
        applyTheme(color, hasBackground);

        boolean isOverlayPage = UrlUtils.isHomePage(url);
        updateAddressBarShown(isOverlayPage);
        addressBar.setTitleVisible(!isOverlayPage);
        toolbar.setButtonsEnabled(!isOverlayPage);
        slidePanel.setBackgroundColor(color);
        suggestView.setContentBackground(color);

        // These bars are created lazily by the ensure methods, so any of them may not exist yet.
        if (findBar != null) {
            findBar.setBackgroundColor(color);
        }
        if (overlayBar != null) {
            overlayBar.setBackgroundColor(color);
        }
        if (bottomMenu != null) {
            bottomMenu.setBackgroundColor(color);
        }
        if (tabSwitcher != null) {
            tabSwitcher.setBackgroundColor(color);
        }

        // Window.setNavigationBarColor exists only from API 21, and it is applied only when the
        // navigation bar is set to be tinted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                ActivityUtil.isNavigationBarTinted()) {
            getWindow().setNavigationBarColor(color);
        }
    }

    /**
     * 结束朗读，或对当前页面执行待处理的脚本
     */
    private void runPendingTasksFor(BrowserWebView webView) {
        // When speech is active, it is stopped and status returns to idle. The toolbar, the
        // speaking flag and the page's stop script are updated only if a web view is present.
        // Otherwise, if the find bar has cached content for this URL, the find script is
        // re-injected into the page.
        boolean isTTS = ThemeSettings.isSpeaking();

        if (isTTS) {
            SpeechService.stop(this);
            speechStatus = SpeechService.STATUS_IDLE;
            if (webView != null) {
                updateToolbar(tabList.currentTab(), webView);

                ThemeSettings.setSpeaking(false);

                String content = SpeechScript.getInstance().getStopScript();
                browserActions.injectScript(webView, content);
            }
        } else {
            if (webView != null &&
                    FindBar.getCached(webView.getUrl()) != null) {
                browserActions.injectScript(webView, MetaScript.getInstance().getFindScript());
            }
        }
    }

    /**
     * 拍照返回，打开对应的文件
     */
    private void handleCameraResult(int resultCode) {
        // Handles request 103. On success it opens the path stored in ApplicationAttributeManager,
        // if there is one.
        if (resultCode == RESULT_OK) {
            String imagePath = ApplicationAttributeManager.getInstance().getInstallRequested();
            if (imagePath != null) {
                IntentUtil.openFile(this, permissionHelper, imagePath);
            }
        }
    }

    private void refreshToolbar(BrowserWebView webView) {
        updateToolbar(tabList.currentTab(), webView);
    }

    private void updateAddressBarShown(boolean isOverlayPage) {
        boolean hideToolbar = LayoutSettings.getInstance().isAddressBarOnHome();
        // The address bar is hidden only on the home overlay page, and only when the setting for
        // showing it there is off.
        boolean show = !isOverlayPage || hideToolbar;

        addressBar.setShown(show);
    }

    private void setPanelsLight(boolean isLight) {
        if (bottomMenu != null) {
            bottomMenu.setLight(isLight);
        }
        if (overlayBar != null) {
            overlayBar.setLight(isLight);
        }
        if (slidePanel != null) {
            slidePanel.setLight(isLight);
        }
    }

    private void setBarsLight(boolean isLight) {
        ActivityUtil.setStatusBarDark(this, isLight);
        addressBar.setLight(isLight);
        toolbar.setLight(isLight);
    }

    /**
     * isChanged is true when an overlay closes (hideOverlay) and false when address editing
     * starts. On the home page, editing shows the title, enables the toolbar and drops the
     * background image. Closing the overlay restores the home look.
     */
    private void updateHomeState(boolean isChanged) {
        String url = getCurrentUrl();
        boolean isOverlayPage = isChanged && UrlUtils.isHomePage(url);

        updateAddressBarShown(isOverlayPage);

        if (UrlUtils.isHomePage(url)) {
            addressBar.setTitleVisible(!isChanged);
            toolbar.setButtonsEnabled(!isChanged);
            applyTheme(
                    getThemeColor(getCurrentUrl(), getCurrentTitle()),
                    isChanged && LayoutSettings.getInstance().hasBackground(url));
        }
    }

    private void startSpeech(String content) {
        // When the cleaned text is exactly "@" or " @", no service is started and the next chunk
        // is requested from the page instead.
        String optimized = HashHelper.cleanSpeechText(content);
        if (optimized.equals("@") ||
                optimized.equals(" @")) {
            browserActions.requestNextSpeechOnUiThread();
            return;
        }

        speechIntent.putExtra("speechButton", true);
        speechIntent.putExtra("content", optimized);

        startService(speechIntent);

        // Binding lets the connection attach the speech listener. Its result is remembered so that
        // onSpeechEnd and onDestroy unbind only a real binding.
        speechBound = bindService(speechIntent, speechConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void requestBackup() {
        jsBridge.runBackup();
    }

    @Override
    public void finishPageProgress() {
        // Marks the current page as loaded and stops further intermediate progress updates from
        // its chrome client until the next load reaches 100. The cast holds only for web views set
        // up by setupWebView.
        BrowserWebView webView = tabList.currentWebView();
        if (webView == null) {
            return;
        }
        refreshToolbar(webView);
        ((BrowserChromeClient) webView
                .getWebChromeClient()).suppressProgress = true;
    }

    protected void createSpeechConnection() {
        // The listener forms a loop: when a chunk ends, the service is unbound and, while speaking
        // is still on, browserActions asks the page for the next chunk. That chunk comes back
        // through speak and startSpeech.
        speechConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                SpeechService.LocalBinder binder = (SpeechService.LocalBinder) service;
                SpeechService speechService = binder.getService();
                speechService.setListener(new SpeechService.SpeechListener() {
                    @Override
                    public void onSpeechStart() {
                        toolbar.showSpeechMode();
                    }

                    @Override
                    public void onSpeechEnd() {
                        if (speechBound) {
                            unbindService(speechConnection);
                            speechBound = false;
                        }
                        // 这一段念完：仍在朗读时让页面送来下一段
                        if (ThemeSettings.isSpeaking()) {
                            browserActions.requestNextSpeech();
                        }
                    }

                    @Override
                    public void onSpeechPause() {
                        // While paused, the forward button shows type 8. showSpeechMode restores
                        // the speech buttons on resume.
                        toolbar.setForwardType(8);
                    }

                    @Override
                    public void onSpeechResume() {
                        toolbar.showSpeechMode();
                    }

                    @Override
                    public void onSpeechProgress(int progress) {

                    }

                    @Override
                    public void onSpeechStatus(int status) {
                        speechStatus = status;
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
    }

    @Override
    public void reloadPage() {
        // The home page is refreshed through reloadHome rather than a WebView reload.
        BrowserWebView currentWebView = tabList.currentWebView();
        if (currentWebView == null) {
            return;
        }
        if (UrlUtils.isHomePage(currentWebView.getUrl())) {
            reloadHome();
        } else {
            currentWebView.reload();
        }
    }

    @Override
    public void showPageInfo() {
        browserActions.archivePage(tabList.currentWebView());
    }

    /**
     * Steps back one page inside the tab, ignoring the WebView's own history. Unlike goBack, it
     * does not dismiss popups and does not move the tab's pager.
     */
    @Override
    public void goBackPage() {
        stopCurrentLoading();

        runPendingTasks();

        ThemeSettings.clearMedia();

        if (tabList.tabs == null || (tabList.size() == 0)) {
            return;
        }
        Tab tabItem = tabList.currentTab();

        int index = tabItem.getIndex();
        if (index > 0) {
            index--;
            tabItem.setIndex(index);
            restoreTab(tabItem, tabItem.getPages().get(index));
        }
    }

    /**
     * The first press only closes an open popup. After that, the tab's next page is preferred over
     * WebView forward history. A pending URL is then opened as a preview 200 ms later.
     */
    @Override
    public void goForward() {
        if (!dismissPopups()) {
            return;
        }

        stopCurrentLoading();

        runPendingTasks();

        BrowserWebView webView = tabList.currentWebView();

        if (tabList.size() != 0 && webView != null) {
            BrowserPrefs prefs = webView.getSession();
            prefs.setPreview(false);
            Tab tabItem = tabList.currentTab();
            int index = tabItem.getIndex();
            TouchViewPager pager =
                    (TouchViewPager) tabItem.getView();
            if (index < tabItem.getPages().size() - 1) {
                resetBars();
                // The pager is moved before the index is stored, and restoreTab then shows the
                // page at the new index.
                pager.setCurrentItem(++index);
                tabItem.setIndex(index);
                restoreTab(tabItem, tabItem.getPages().get(index));
            } else if (webView.canGoForward()) {
                webView.goForward();

                showPage(tabItem, webView);
            }
        }

        // The pending URL is read again inside the delayed runnable, so a page start that clears
        // it during those 200 ms cancels the preview.
        if (ThemeSettings.getPendingUrl() == null) {
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openPreview(ThemeSettings.getPendingUrl());
            }
        }, 200L);
    }

    @Override
    public void goForwardPage() {
        stopCurrentLoading();

        runPendingTasks();

        BrowserWebView webView = tabList.currentWebView();
        if (tabList.tabs != null && tabList.size() != 0) {
            // Clearing the preview flag turns the page that was shown as a preview into a normal
            // page before moving past it.
            BrowserPrefs prefs = webView.getSession();
            prefs.setPreview(false);
            Tab tabItem = tabList.currentTab();

            int index = tabItem.getIndex();
            if (index < tabItem.getPages().size() - 1) {
                tabItem.setIndex(index + 1);
                restoreTab(tabItem, (BrowserWebView) tabItem.getPages().get(index + 1));
            }
        }

        if (ThemeSettings.getPendingUrl() == null) {
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openPreview(ThemeSettings.getPendingUrl());
            }
        }, 200L);
    }

    @Override
    public void goHome() {
        if (!dismissPopups()) {
            return;
        }

        // Loads the homepage only when it is not already showing, and always expands the address
        // bar so the bar is visible on arrival.
        String homepage = LayoutSettings.getInstance().getHomepage();
        if (!homepage.equals(getCurrentUrl())) {
            openUrlInCurrent(LayoutSettings.getInstance().getHomepage());

            expandAddressBar();
        }
    }

    /**
     * Fakes a nested pre-scroll of minus the bar's height through the address bar's
     * CoordinatorLayout behavior, which drags the bar fully back into view. The toolbar is then
     * reset to its resting position.
     */
    public void expandAddressBar() {
        resetBars();

        CoordinatorLayout.LayoutParams barParams =
                (CoordinatorLayout.LayoutParams) addressBar.getLayoutParams();
        CoordinatorLayout.Behavior behavior = barParams.getBehavior();
        if (behavior != null) {
            behavior.onNestedPreScroll(containerLayout,
                    addressBar,
                    contentLayout,
                    0, -addressBar.getHeight(),
                    new int[]{0, 0},
                    0);
        }
        toolbar.setTranslationY(0.0F);
    }

    @Override
    public void showTabPanel() {
        if (!dismissPopups()) {
            return;
        }

        // Panels draw over the page, so the toolbar takes the night-mode light setting and is
        // re-enabled even on the home page, where applyPageTheme disables it.
        toolbar.setLight(ThemeSettings.isNightMode());
        toolbar.setButtonsEnabled(true);
        shadowView.show(true);
        addressBar.setCovered(true);

        slidePanel.show(true);
    }

    @Override
    public void showMenu() {
        if (!dismissPopups()) {
            return;
        }

        toolbar.setLight(ThemeSettings.isNightMode());
        toolbar.setButtonsEnabled(true);
        addressBar.setCovered(true);
        shadowView.show(true);

        ensureBottomMenu();
        if (bottomMenu != null) {
            bottomMenu.show();
        }
    }

    @Override
    public void showTabSwitcher() {
        if (!dismissPopups()) {
            return;
        }

        addressBar.setCovered(true);
        shadowView.show(true);

        ensureTabSwitcher();
        if (tabSwitcher != null) {
            tabSwitcher.show();
        }
    }

    /**
     * Returns false when it closed something, so callers treat the press as consumed and stop. The
     * shadow-backed overlays are closed before the OverlayHelper panel.
     */
    public boolean dismissPopups() {
        if (this.shadowView.isShowing()) {
            closeTopOverlay();
            return false;
        } else if (OverlayHelper.isActive()) {
            closePanel();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void closeOtherTabs() {
        String homepage = LayoutSettings.getInstance().getHomepage();

        // The new homepage tab is appended at the end and becomes current. The loop then destroys
        // and removes every older tab from index size-2 down to 0, working downward so the
        // remaining indices stay valid. Example: 3 tabs plus the new one removes indices 2, 1 and
        // 0, leaving only the new tab at index 0.
        openUrlAuto(homepage, true);

        for (int i = tabList.size() - 2; i >= 0; i--) {
            for (BrowserWebView wv : tabList.getTab(i).getPages()) {
                wv.destroy();
            }

            tabList.removeTab(i);
        }

        tabList.reload();
        tabList.current = 0;
        slidePanel.setSelected(tabList.current);
        slidePanel.refresh();

        toolbar.setWindow(tabList.size());
    }

    @Override
    public void refreshTheme() {
        applyPageTheme(tabList.currentWebView());
    }

    @Override
    public void closeOverlayBar() {
        if (overlayBar != null) {
            if (overlayBar.isShowing()) {
                overlayBar.hide();
            }
        }

        WebView webView = tabList.currentWebView();

        webView.clearMatches();
    }

    @Override
    public void closeFindBar() {
        if (findBar != null) {
            if (findBar.isShowing()) {
                findBar.hide();
            }
        }
    }

    @Override
    public void showUrlActions() {
        browserActions.openExternal(getCurrentUrl());
    }

    @Override
    public void applyNightMode() {
        // The night state is remembered so onResume re-applies it only after a change. Night mode
        // sets screen brightness to 0.8 and day mode to 1.0.
        nightMode = ThemeSettings.isNightMode();
        float brightness = nightMode ? 0.8F : 1.0F;
        BrightnessUtils.setBrightness(this, brightness);
        applyPageTheme(tabList.currentWebView());
        updateWebViewBackgrounds();

        browserActions.applyMetaScript(MetaScript.getInstance().getThemeScript());

        refreshHome(false);

        slidePanel.refresh();
    }

    protected void updateWebViewBackgrounds() {
        List<BrowserWebView> webViewList;
        for (int i = 0; i < tabList.size(); i++) {
            webViewList = tabList.getTab(i).getPages();
            for (int j = 0; j < webViewList.size(); j++) {
                WebView wv = webViewList.get(j);
                String url = wv.getUrl();
                String title = wv.getTitle();
                // Home pages in day mode get a transparent web view, so the background layout
                // shows through. Every other page takes its theme color.
                int color = !ThemeSettings.isNightMode() && UrlUtils.isHomePage(url) ? Color.TRANSPARENT :
                        getThemeColor(url, title);
                wv.setBackgroundColor(color);
            }
        }
    }

    @Override
    public void showToolbox() {
        browserActions.openSettings();
    }

    @Override
    public void exitApp() {
        finishApp(true);
    }

    @Override
    @Deprecated
    public void showPageTool() {
        browserActions.refreshUserAgent(tabList.currentWebView());
    }

    @Override
    public void showOverlayBar() {
        ensureOverlayBar();

        if (overlayBar != null) {
            overlayBar.show();
        }
    }

    @Override
    public void applyFullscreen() {
        // The status bar is visible exactly when fullscreen is off. The layout is recomputed
        // because computeNestedScrolling reads the same setting.
        boolean enabled = !AppSettings.getInstance().isFullscreen();
        ActivityUtil.setStatusBarVisible(this, enabled);
        applyTabLayout(tabList.currentWebView());
    }

    public int getThemeColor(String url, String title) {
        // The reader color applies only in day mode, on read-scheme URLs or reader-titled pages.
        // Every other case, and all of night mode, uses the global theme color.
        return !ThemeSettings.isNightMode() && (UrlSchemes.isReadScheme(url) || UrlUtils.isReadTitle(title)) ?
                Color.parseColor(HistorySettings.getInstance().getReaderColor()) : ThemeSettings.getThemeColor();
    }

    @Override
    public void onSeek(float translation) {
        browserActions.syncScrollTranslation(contentLayout,
                seekView,
                tabList.currentWebView(),
                translation);
    }

    @Override
    public void setNavigationTypes(int backwardType, int forwardType) {
        toolbar.setBackwardType(backwardType);
        toolbar.setForwardType(forwardType);
    }

    @Override
    public void showAddressBarMessage(long downloadId, String status, String info) {
        browserActions.setAddressBarItem(addressBar,
                downloadId,
                status,
                info);
    }

    /**
     * Stops both the hidden extraction view and the given page. tabPager is made visible again,
     * because onPageStarted hides it during night-mode loads.
     */
    public void stopLoading(WebView webView) {
        tabPager.setVisibility(View.VISIBLE);

        progressBar.setProgress(100);

        if (this.webView != null) {
            this.webView.stopLoading();
        }

        if (webView != null) {
            webView.stopLoading();
        }
    }

    @Override
    public void onPageEvent(WebView v, String url) {
        // 脚本链：上一个脚本页载完，再载下一个
        if (v == catalogWebView && scriptUrls != null) {
            loadNextScript();
        }
    }

    public void updateNavigation(BrowserWebView webView) {
        browserActions.enableJsForTab(webView);
    }

    @Override
    public void onWebViewScroll(BrowserWebView webView,
                                int left, int top, int right, int bottom) {
        browserActions.syncTitleBar(contentLayout,
                seekView,
                webView,
                left, top, right, bottom);
    }

    /**
     * Adds a page to a tab the way a new navigation drops forward history: pages after the current
     * index are destroyed and removed, the new page is appended, and the index and pager move to
     * it unless isShow marks it as a preview.
     */
    protected void addPage(BrowserWebView webView,
                           int tabIndex,
                           boolean isShow,
                           boolean forceUpdate) {

        Tab tabItem = tabList.tabs.get(tabIndex);
        List<BrowserWebView> webViewList =
                tabItem.getPages();

        int index = tabItem.getIndex();
        int size = webViewList.size() - 1;

        // Example: pages [A,B,C] at index 0 destroys C, then B, leaving [A]. The loop's i > 0
        // condition never removes the first page.
        if (index < size && size > 0) {
            for (int i = size; i > index && i > 0; i--) {
                tabItem.getPages().get(i).destroy();

                tabItem.getPages().remove(i);
            }
        }

        // A preview is appended after the current page without being selected, so a later
        // goForward or goForwardPage moves onto it.
        if (!isShow) {
            tabItem.setIndex(index + 1);
        }
        tabItem.getPages().add(webView);

        TouchViewPager pager =
                (TouchViewPager) tabItem.getView();
        TabPagerAdapter navigator = tabList.getTab(tabIndex).getNavigator();
        // All pager views are dropped before the adapter is notified, so it rebuilds them from the
        // updated page list.
        pager.removeAllViews();
        navigator.notifyDataSetChanged();
        if (!isShow) {
            pager.setCurrentItem(tabItem.getPages().size() - 1, false);
        }
    }

    protected void loadInWebView(BrowserWebView webView, String url, String content,
                                 String mimeType, String encoding, Map<String, String> headers) {
        // A null URL loads nothing, but the caller still creates the web view and adds it as a
        // page.
        if (url == null) {
            return;
        }
        if (content == null) {
            // With no headers supplied, the page currently showing becomes the Referer when it is
            // http. This call happens before addPage, so that page is still the one being left.
            // Supplied headers are passed through unchanged, and a User-Agent entry also becomes
            // the web view's UA string.
            if (headers == null) {
                headers = new HashMap<>();

                String currentUrl = getCurrentUrl();

                if (UrlSchemes.isHttpUrl(currentUrl)) {
                    headers.put("Referer", currentUrl);
                }
            } else if (headers.containsKey("User-Agent")) {
                webView.getSettings().setUserAgentString(headers.get("User-Agent"));
            }

            webView.loadUrlWithHeaders(url, headers);
        } else {
            webView.loadContentWithBase(url, content, mimeType, encoding);
        }
    }

    @Override
    public void setupWebView(BrowserWebView wv, String url,
                             boolean isCurrent, boolean isShow, boolean isLoad) {
        // Prepares a newly created page. The session marks previews and background pages, the page
        // bridge is exposed to scripts as "meta", and new web and chrome clients capture this
        // page's URL and current state.
        wv.applyUrlSettings(url);

        BrowserPrefs prefs = wv.getSession();
        prefs.setPreview(isShow);
        prefs.setBackground(!isCurrent);

        wv.setBrowserListener(this);
        wv.setGestureDetector(gestureDetector);
        wv.setDownloadListener(downloadDelegate);
        wv.addJavascriptInterface(
                new JsBridge(wv, jsBridge, fileNameRegistrar),
                "meta");

        wv.setWebViewClient(new BrowserWebViewClient(url, isCurrent));
        wv.setWebChromeClient(new BrowserChromeClient(wv, url, isCurrent));

        // The home page gets a StartPageView child and no nested scrolling. Every other page gets
        // the long-press menu.
        if (UrlUtils.isHomePage(url)) {
            wv.setNestedScrollingEnabled(false);
            wv.addView(new StartPageView(this, this));
        } else {
            wv.setOnLongClickListener(longClickHandler);
        }

        // loadPage passes true for pages that are not current, so background tabs and previews get
        // the inject flag.
        if (isLoad) {
            wv.setInject(true);
        }
    }

    @Override
    public void setLoading(String url) {
        addressBar.setLoading(url);
        toolbar.setLoading(url);
    }

    protected void openUrlInTab(String url, int index) {
        // An empty URL still creates a blank page in the tab. "show:" URLs only display their
        // remaining text as a toast.
        if (TextUtils.isEmpty(url)) {
            loadPage(null, null, index, false, null, null, null);
            return;
        }
        if (url.startsWith("show:")) {
            ToastUtils.show(
                    url.replace("show:", ""));
            return;
        }
        // Preloaded content takes priority over every scheme rule. A javascript: body is injected
        // into the current page, and anything else loads as data with the cached MIME type and
        // encoding.
        CachedStream cachedStream = DataPreloader.getInstance().getPreloaded(url);
        String content = cachedStream == null ? null :
                StreamUtils.readTextWithNewlines(cachedStream.stream);

        if (content != null) {
            if (UrlSchemes.isJavascriptUrl(content)) {
                injectScript(browserActions
                        .wrapScript(url, content));
            } else {
                loadPage(url,
                        content,
                        index,
                        false,
                        cachedStream.mimeType,
                        cachedStream.encoding,
                        null);
            }
            return;
        }

        // Media URLs go to the player only for the current tab once it already has a page. A fresh
        // tab (index -1) loads them as an ordinary page. Example: a media link opened in a new tab
        // therefore displays in the browser.
        boolean updateTab = FileUtils.isMediaUrl(url) &&
                index == tabList.current &&
                tabList.getTab(index).getIndex() != -1;

        if (updateTab) {
            openUrl(url, null, false);
        } else if (UrlSchemes.isHttpUrl(url)) {
            loadInTab(url,
                    null,
                    index);
        } else if (UrlSchemes.isFileUrl(url)) {
            if (FileUtils.isLocalFile(url)) {
                openFile(url);
            } else {
                loadInTab(url,
                        null,
                        index);
            }
        } else if (UrlSchemes.isJavascriptUrl(url)) {
            // javascript: URLs run in the current page instead of loading a new one.
            injectScript(url);
        } else if (url.startsWith("input:")) {
            // "input:" text is turned into a URL by SearchUrlBuilder and loaded only if the result
            // is http.
            String encoded =
                    SearchUrlBuilder.getInstance().build(true, url);
            if (UrlSchemes.isHttpUrl(encoded)) {
                loadInTab(encoded, null, index);
            }
        } else if (url.startsWith("document:")) {
            jsBridge.openDocumentTask(url.substring("document:".length()));
        } else if (url.startsWith("catalog:")) {
            jsBridge.addDocumentTask(url, null, null, null, null);
        } else if (url.startsWith("read:")) {
            loadForTask(url,
                    "",
                    null, 2);
        } else if (url.startsWith("image:")) {
            loadForTask(url,
                    "",
                    null, 3);
        } else if (url.matches("(topright|adb|popup|volume|download):.*")) {
            openInternalUrl(url);
        } else {
            loadInTab(url,
                    null,
                    index);
        }

        // This runs for every branch without an early return. It marks the current tab's view
        // finished, even when the target index belongs to another tab.
        BrowserWebView webView = tabList.currentWebView();
        if (webView != null) {
            webView.setFinish(true);
        }
    }

    /**
     * 地址栏菜单、主菜单、音量键与合并完成的广播发出的内部网址（插件的页面规则没有接管时）：
     * 交给做这件事的成员
     */
    private void openInternalUrl(String url) {
        BrowserWebView wv = tabList.currentWebView();
        String host = UrlUtils.getHost(getCurrentUrl());
        // Only the part before "?" selects the action, so "download:mergeddialog?url=..." still
        // matches its case.
        switch (url.split("\\?")[0]) {
            case "volume:scrollup":
                if (wv != null) wv.pageUp(false);
                break;
            case "volume:scrolldown":
                if (wv != null) wv.pageDown(false);
                break;
            case "topright:puthome":
                new HomeShortcutSaver(this).saveShortcutAsync(getCurrentUrl(), getCurrentTitle(), null, System.currentTimeMillis());
                break;
            case "topright:putshortcut":
                new ShortcutHelper().addShortcut(this, getCurrentUrl(), getCurrentTitle());
                break;
            case "adb:whitelist": // 开关：已在白名单则停用该规则
                // The rule is toggled: when the host already has the rule, it is added again with
                // the "~~" prefix. The page is reloaded so the new filtering applies.
                AdFilter.getInstance().addUserRule((AdFilter.getInstance().isWhiteListed(host) ? "~~" : "") + host + "==white-list");
                reloadPage();
                break;
            case "adb:3pblock":
                AdFilter.getInstance().addUserRule((AdFilter.getInstance().isThirdPartyDomain(host) ? "~~" : "") + host + "==3p-block");
                reloadPage();
                break;
            case "adb:showintercepted":
                startActivity(new Intent(this, BlockListActivity.class).putExtra("key", host));
                break;
            case "topright:showconsole": // 控制台与日志：当前页记下的（meta.getConsoleArray / getLogArray 的内容）
                if (wv != null) showPageText(wv.getConsole().toJsonArray());
                break;
            case "topright:showlogcat":
                if (wv != null) showPageText(wv.getLog().getLogsJson());
                break;
            case "adb:showimage": // 本页被拦截的请求（图片等）
                if (wv != null) showPageText(wv.getLog().getInterceptedUrlsJson());
                break;
            case "topright:showcode": // 渲染后的源码；结果是 JSON 字符串
                // evaluateScript returns the result JSON-encoded, so it is decoded into a plain
                // string. If decoding fails, the raw value is shown.
                if (wv != null) wv.evaluateScript("document.documentElement.outerHTML", value -> {
                    try {
                        showPageText((String) new JSONTokener(value).nextValue());
                    } catch (Exception e) {
                        showPageText(value);
                    }
                });
                break;
            case "adb:markselect": // 标记广告：链接暂不可点，长按选中元素
                injectScript(ScriptManager.getInstance().getHitScript());
                break;
            case "popup:putbookmark": // 书签放在根目录（父目录为空）
                BookmarkManager.getInstance().addRecord(getCurrentUrl(), getCurrentTitle(), "", System.currentTimeMillis());
                ToastUtils.show(this, R.string.bookmark_added);
                break;
            case "popup:translate":
                InputDialog input = new InputDialog(this);
                input.setMessage(getString(R.string.translate_hint));
                input.setPlainText();
                input.setListener((code, text) -> translate(text));
                input.show();
                break;
            case "download:mergeddialog": // 在下载页：重新列出，合并好的视频显示为完成
                reloadPage();
            // The dialog case falls through to here, so the download page is reloaded and the
            // toast is shown as well.
            case "download:mergedtoast":
                ToastUtils.show(this, R.string.video_merged);
                break;
            default:
                break;
        }
    }

    /** 当前页的控制台、日志、源码显示在对话框里 */
    private void showPageText(String text) {
        // A single-button dialog titled with the current page title.
        AlertBuilder builder = new AlertBuilder(this);
        builder.setTitle(getCurrentTitle());
        builder.setMessage(text);
        builder.setSingleButton();
        builder.show();
    }

    @Override
    public void showMessage(String text, int type, String file) {
        browserActions.showCountdownPopup(containerLayout, text, type, file);
    }

    protected void loadInTab(String url, String content, int index) {
        loadPage(url, content, index, false, null, null, null);
    }

    protected void loadPage(String url, String content, int index,
                            boolean isShow, String mimeType, String encoding, Map<String, String> headers) {
        // Only a non-preview load into the current tab counts as current. Background and preview
        // loads put browserActions into restoring mode instead of resetting the bars.
        boolean isCurrent = index == tabList.current && !isShow;

        if (isCurrent) {
            resetBars();
        } else {
            browserActions.setRestoring(true);
        }

        lastTouchUpTime = 0L;
        ThemeSettings.clearMedia();
        // The old page's loading and any speech or find work are stopped before the new web view
        // is created.
        stopCurrentLoading();
        runPendingTasks();

        BrowserWebView wv = new BrowserWebView(this);
        boolean isTemp = !isCurrent;
        setupWebView(wv, url, isCurrent, isShow, isTemp);

        // For meta-scheme URLs, the show URL is set before loading, so getShowUrl reports it from
        // the start.
        if (UrlSchemes.isMetaScheme(url)) {
            wv.setShowUrl(url);
        }

        loadInWebView(wv, url, content, mimeType, encoding, headers);

        boolean isOverlay = UrlUtils.isHomePage(url);
        // Only the home page in day mode is transparent. Night mode colors it too, so no light
        // flash shows behind it.
        int color = ThemeSettings.isNightMode() || !isOverlay ?
                getThemeColor(url, null) : Color.TRANSPARENT;
        wv.setBackgroundColor(color);

        addPage(wv, index, isShow, isCurrent);

        // Layout, JS state and panel refresh apply only to the visible page. Background tabs get
        // them later through restoreTab.
        if (isCurrent) {
            applyTabLayout(wv);
            updateNavigation(wv);
            slidePanel.refresh();
        }
    }

    @Override
    public void onPageSource(String url, String title, String source) {
        // A catalog job (type 1) hands the source straight to the document task and drops the
        // hidden view. Other types continue through loadForTask.
        if (taskType == 1) {
            jsBridge.addDocumentTask(url, title, null, null, source);

            destroyWebView();
        } else {
            loadForTask(url, title, source, taskType);
        }
    }

    /**
     * There are three paths. With no source, the URL loads in the hidden view. A source that
     * HashHelper accepts loads as content there. Otherwise the source is processed immediately
     * through onTransResult and the hidden view is destroyed.
     */
    protected void loadForTask(String url, String title, String source, int type) {
        this.taskType = type;

        String cleanUrl = UrlUtils.normalize(url);
        if (source == null) {
            prepareScriptWebView(cleanUrl, type);
            webView.loadUrl(cleanUrl);
        } else if (HashHelper.canLoadDirectly(cleanUrl, source)) {
            prepareScriptWebView(cleanUrl, type);
            webView.loadContent(cleanUrl, source);
        } else {
            onTransResult(cleanUrl, title, source);

            destroyWebView();
        }
    }

    @Override
    public void showFindContent(String url, String title, String source, String html) {
        // With no HTML and nothing cached for the URL, the text is fetched in the background
        // first. Otherwise the find bar opens over a shadow that is shown with false.
        if (TextUtils.isEmpty(html) && FindBar.getCached(url) == null) {
            new TextFetchTask().execute(new String[]{url, title, source});
        } else {
            ensureFindBar();
            findBar.setContent(url, html);
            if (!findBar.isShowing()) {
                shadowView.show(false);

                findBar.show();
            }
        }
    }

    @Override
    public void loadWithHeaders(String url, Map<String, String> headers) {
        loadPage(url, null, tabList.current, false, null, null, headers);
    }

    @Override
    public void hideOverlay(boolean isCheckLastTask) {
        // Nothing happens unless the shadow is showing. Every open overlay is closed together.
        // isCheckLastTask is forwarded only to the slide panel and the bottom menu.
        if (shadowView.isShowing()) {
            updateHomeState(true);
            addressBar.exitEditMode();
            addressBar.setCovered(false);

            if (tabPager.getVisibility() != View.VISIBLE) {
                tabPager.setVisibility(View.VISIBLE);
            }

            if (slidePanel != null) {
                if (slidePanel.isPanelVisible()) {
                    slidePanel.hide(isCheckLastTask);
                }
            }

            if (tabSwitcher != null) {
                if (tabSwitcher.isShowing()) {
                    tabSwitcher.hide();
                }
            }

            if (bottomMenu != null) {
                if (bottomMenu.isShowing()) {
                    bottomMenu.hide(isCheckLastTask);
                }
            }

            if (findBar != null) {
                if (findBar.isShowing()) {
                    findBar.hide();
                }
            }

            shadowView.hide();

            suggestView.hide();
        }
    }

    @Override
    public void setSwipeAllowed(boolean backward, boolean forward,
                                boolean fromStartBackward, boolean fromStartForward) {
        swipeBackAllowed = backward;
        swipeForwardAllowed = forward;

        swipeBackFromStartAllowed = fromStartBackward;
        swipeForwardFromStartAllowed = fromStartForward;
    }

    @Override
    @Deprecated
    public void resetCurrentUrl() {
        BrowserWebView webView = tabList.currentWebView();

        webView.applyUrlSettings(getCurrentUrl());
    }

    @Override
    public void showPageOptions() {
        browserActions.saveMht(tabList.currentWebView());
    }

    @Override
    public void openCatalog() {
        // Extraction runs only on http pages. The task type is stored before the script is
        // injected, because onPageSource and onTransResult read it to choose the job.
        String url = getCurrentUrl();
        if (!UrlSchemes.isHttpUrl(url)) {
            return;
        }

        runExtractScript(1);
    }

    @Override
    public void openReader() {
        String url = getCurrentUrl();
        // A page already titled as a reader page is not extracted again.
        if (!UrlSchemes.isHttpUrl(url) || UrlUtils.isReadTitle(getCurrentTitle())) {
            return;
        }

        runExtractScript(2);
    }

    @Override
    public void openImages() {
        // The image fetcher's state is reset even when the page turns out not to qualify.
        ImageFetcher.reset();

        String url = getCurrentUrl();
        if (!UrlSchemes.isHttpUrl(url) || UrlUtils.isImageTitle(getCurrentTitle())) {
            return;
        }

        runExtractScript(3);
    }

    @Override
    public void toggleSpeech() {
        // A tap while speaking pauses; a tap while paused restarts the service with the saved
        // intent. Any other status stops speech completely. When not speaking, speech mode is
        // switched on and the page's start script sends the first chunk.
        if (ThemeSettings.isSpeaking()) {
            // 朗读中点按暂停，暂停时点按接着念
            if (speechStatus == SpeechService.STATUS_SPEAKING) {
                SpeechService.pause(this);
            } else if (speechStatus == SpeechService.STATUS_PAUSED) {
                startService(speechIntent);
            } else {
                runPendingTasks();
            }
        } else {
            ThemeSettings.setSpeaking(true);
            toolbar.showSpeechMode();

            String script = SpeechScript.getInstance().getStartScript();
            injectScript(script);
        }
    }

    @Override
    public void showTabPager() {
        tabPager.setVisibility(View.VISIBLE);
    }

    @Override
    public void shareCurrentUrl() {
        new ShareHelper(this).shareTextWithDialog(getCurrentUrl());
    }

    @Override
    public void showMoreActions() {
        browserActions.showUaChooser();
    }

    @Override
    public void resetPanels() {
        OverlayHelper.reset();
        StartPageView.reset();
        applyPageTheme(tabList.currentWebView());
        refreshHome(true);
    }

    public void confirmExit() {
        if (tabMode) {
            // Example: the first press at time t shows the toast and records t. A second press
            // before t + 2000 ms exits; a later one shows the toast again. Outside tab mode, one
            // press exits.
            if (System.currentTimeMillis() - lastBackTime > 2000L) {
                ToastUtils.show(this, R.string.press_back_again_exit);
                lastBackTime = System.currentTimeMillis();
                return;
            }
        }

        finishApp(true);
    }

    @Override
    public void showCallbackPrompt() {
        new DialogPrompts(this).showDonateDialog(this, containerLayout);
    }

    @Override
    public void showAlternatePrompt() {
        new DialogPrompts(this).showShareAppDialog(containerLayout);
    }

    @Override
    public void showPrompt() {
        new DialogPrompts(this).showMarketDialog(containerLayout);
    }

    protected void ensureFindBar() {
        if (findBar == null) {
            findBar = new FindBar(this, this);

            findBar.setBackgroundColor(getThemeColor(getCurrentUrl(), getCurrentTitle()));

            // Inserted two positions from the end, so the last two children of containerLayout
            // stay drawn above it.
            containerLayout.addView(findBar,
                    containerLayout.getChildCount() - 2);
        }
    }

    protected void ensureBottomMenu() {
        if (bottomMenu == null) {
            bottomMenu = new BottomMenu(this, this);

            bottomMenu.setBackgroundColor(getThemeColor(getCurrentUrl(), getCurrentTitle()));
            containerLayout.addView(bottomMenu,
                    containerLayout.getChildCount() - 2);
        }
    }

    protected void ensureTabSwitcher() {
        if (tabSwitcher == null) {
            tabSwitcher = new TabSwitcher(this, this);
            tabSwitcher.setBackgroundColor(getThemeColor(getCurrentUrl(), getCurrentTitle()));
            containerLayout.addView(tabSwitcher,
                    containerLayout.getChildCount() - 2);
        }
    }

    protected void ensureOverlayBar() {
        if (overlayBar == null) {
            overlayBar = new OverlayBar(this, this);
            overlayBar.setBackgroundColor(getThemeColor(getCurrentUrl(), getCurrentTitle()));
            // Appended last, so the overlay bar draws above every other child.
            containerLayout.addView(
                    overlayBar);
        }
    }

    @Override
    public void refreshUserScripts() {
        browserActions.clearCache(tabList.currentWebView());
    }

    @Override
    public String getPendingText() {
        return browserActions.saveTabsState();
    }

    @Override
    public void showToolbarMessage(long downloadId, String status, String info) {
        browserActions.setToolbarItem(toolbar, downloadId, status, info);
    }

    @Override
    public void download(String url) {
        // Empty URLs are ignored. The download is named after the current page title and
        // registered through fileNameRegistrar.
        if (!TextUtils.isEmpty(url)) {
            DownloadHelper downloadHelper = new DownloadHelper(this);
            downloadHelper.setDownloadListener(fileNameRegistrar);
            downloadHelper.setPermissions(permissionHelper);
            downloadHelper.download(url, getCurrentTitle());
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void prepareScriptWebView(String url, int type) {
        // One hidden UrlMappingWebView is reused for every extraction. The first call wires its
        // client, a TransBridge exposed as "meta" that returns results to onTransResult, and a
        // chrome client that drives the shared progress bar. Later calls re-enable JavaScript,
        // which the result tasks switch off.
        if (jsWebViewClient == null) {
            jsWebViewClient = new NavigationWebViewClient(this, this);
        }
        // The client's page state is refreshed on every call, even when the web view is reused.
        jsWebViewClient.setPageState(url, type);
        if (webView == null) {
            webView = new UrlMappingWebView(this);

            webView.setWebViewClient(jsWebViewClient);
            TransBridge transBridge = new TransBridge();
            transBridge.setTransListener(new TransBridge.TransListener() {
                @Override
                public void onTrans(String url, String title, String source) {
                    onTransResult(url, title, source);
                }
            });
            webView.addJavascriptInterface(transBridge, "meta");
            cn.zalnevik.jsbridge.BrowserChromeClient.ProgressListener progressListener =
                    new cn.zalnevik.jsbridge.BrowserChromeClient.ProgressListener() {
                        @Override
                        public void onProgress(int progress) {
                            progressBar.setProgress(progress);
                        }
                    };
            cn.zalnevik.jsbridge.BrowserChromeClient progressChromeClient = new cn.zalnevik.jsbridge.BrowserChromeClient();

            progressChromeClient.setProgressListener(progressListener);
            webView.setWebChromeClient(progressChromeClient);
        } else {
            webView.setJsEnabled(true);
        }

        webView.applyUrlSettings(url);
    }

    @Override
    public void playVideoWithReferer(String url, String referer) {
        openUrl(url, referer, true);
    }

    /**
     * 继续处理{@link UrlMappingWebView}加载的页面内容
     */
    public void onTransResult(String url, String title, String source) {
        // Each job type gets its own AsyncTask, so parsing runs off the main thread. Type 0 and
        // unknown types are dropped.
        switch (taskType) {
            case 1:
                new CatalogTask().execute(new String[]{url, title, source});
                break;
            case 2:
                new ReadAloudTask().execute(new String[]{url, title, source});
                break;
            case 3:
                new ImageSaveTask().execute(new String[]{url, title, source});
                break;
            case 5:
                new TextFetchTask().execute(new String[]{url, title, source});
                break;
            default:
                break;
        }
    }

    public void setPageActive(boolean isActive) {
        BrowserWebView webView = tabList.currentWebView();
        browserActions.setJsEnabledIfAllowed(webView, isActive);
    }

    protected void runExtractScript(int type) {
        taskType = type;
        String script = TransScript.getInstance().getExtractScript();
        injectScript(script);
    }

    @Override
    public void openExternalApp(Intent intent) {
        String url = getCurrentUrl();
        String title = getCurrentTitle();

        // URLs marked "forbid_app" never open external apps. Intents that no installed activity
        // can handle are ignored.
        if (StorageDao.getInstance().contains(url, "forbid_app")) {
            return;
        }

        PackageManager packageManager = getPackageManager();
        ResolveInfo info = packageManager.resolveActivity(intent, 0);
        if (info == null) {
            return;
        }

        String appName = info.activityInfo.loadLabel(packageManager).toString();
        // Trusted pages open the app directly. Others show a popup naming the app, and the user
        // decides there.
        if (UrlUtils.isTrustedApp(url, title)) {
            startActivity(intent);
        } else {
            AppOpenPopup popup = new AppOpenPopup(this);
            popup.setMessage(appName);
            popup.bindActions(intent, url);
            popup.show(containerLayout);
        }
    }

    @Override
    public void playVideo(String url) {
        playVideoWithReferer(url, null);
    }

    @Override
    public void onForwardTypeChanged(String url, int forwardType) {
        String currentUrl = getCurrentUrl();
        // Updates for pages that are no longer current are ignored. Type 10 also opens the pending
        // URL as a preview.
        if (!currentUrl.equals(url)) {
            return;
        }
        toolbar.setForwardType(forwardType);
        if (forwardType == 10) {
            String picDownloadUrl = ThemeSettings.getPendingUrl();
            openPreview(picDownloadUrl);
        }
    }

    public void checkResource(String currentUrl, String findUrl) {
        int statusCode = HashHelper.getResourceType(currentUrl, findUrl);

        // The toolbar changes only for a non-zero type, once loading has reached 100, and only if
        // the page is still the one the resource was found on.
        if (statusCode != 0 &&
                progressBar.getProgress() == 100 &&
                getCurrentUrl().equals(currentUrl)) {
            toolbar.setForwardType(statusCode);
        }
    }

    public void refreshHome(boolean enabled) {
        browserActions.refreshNightMode(enabled);
    }

    @Override
    public void closeTab(int tabIndex) {
        if (tabList.tabs == null) {
            return;
        }

        // Closing the last tab first opens a homepage tab, so the list is never empty. That new
        // tab is appended, so the closed tab now sits before the current one.
        if (tabList.size() == 1) {
            String homepage = LayoutSettings.getInstance().getHomepage();
            openUrlAuto(homepage, true);
        }

        runPendingTasks();

        ThemeSettings.clearMedia();

        for (BrowserWebView webView : tabList.getTab(tabIndex).getPages()) {
            webView.destroy();
        }

        // Example with tabs [A,B,C] and current 1. Closing 2 removes it and reloads, because it
        // was adjacent. Closing 0 removes it, current becomes 0, and the list reloads. Closing 1
        // removes the current tab and switches to the tab that took its place.
        if (tabIndex > tabList.current) {
            tabList.removeTab(tabIndex);

            if (tabIndex == (tabList.current + 1)) {
                tabList.reload();
            } else {
                browserActions.setRestoring(true);
            }

            slidePanel.setSelected(tabList.current);

            slidePanel.refresh();
        } else if (tabIndex < tabList.current) {
            tabList.removeTab(tabIndex);

            tabList.current--;

            if (tabIndex == tabList.current) {
                tabList.reload();
            } else {
                browserActions.setRestoring(true);
            }

            slidePanel.setSelected(tabList.current);

            slidePanel.refresh();
        } else if (tabIndex == tabList.current) {
            resetBars();

            // If the current tab was the last one, the view moves to the tab before it; otherwise
            // the next tab slides into the same index.
            if (tabIndex == tabList.size() - 1) {
                tabList.removeCurrent();
                tabList.reload();
                switchTab(tabList.current - 1);
            } else {
                tabList.removeCurrent();
                tabList.reload();
                switchTab(tabList.current);
            }
        }

        toolbar.setWindow(tabList.size());
    }

    @Override
    public void openUrlInCurrent(String url) {
        openUrlInTab(url, tabList.current);
    }

    @Override
    public void openDataInCurrent(String url, String content) {
        loadInTab(url, content, tabList.current);
    }

    @Override
    public void setGestureReady(boolean ready) {
        gestureReady = ready;
    }

    /**
     * 拦截滑动消息，切换标签
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before any view sees the touch. A horizontal swipe shows the back or forward
        // indicator for WebView history, or hands the gesture to the tab's TouchViewPager to
        // change pages.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedDown = true;
                // The down position goes into the static PointerPos, and every later move measures
                // its offset from there.
                PointerPos.setX(ev.getX());
                PointerPos.setY(ev.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!DisplaySettings.getInstance().isSwipeGestureEnabled() || !gestureReady) {
                    return super.dispatchTouchEvent(ev);
                }

                touchDeltaX = ev.getX() - PointerPos.getX();
                touchDeltaY = ev.getY() - PointerPos.getY();
                touchAbsDeltaX = Math.abs(touchDeltaX);

                // A swipe starts only after 60 dp of horizontal travel that is more than twice the
                // vertical travel. For example, 70 dp across and 30 dp down starts one; 70 across
                // and 40 down does not.
                if (!swipeActive &&
                        touchAbsDeltaX > swipeMinDistance &&
                        (touchAbsDeltaX > Math.abs(touchDeltaY) * 2.0F)) {
                    swipeActive = true;

                    if (swipeBackAllowed && touchDeltaX > 0.0F) {
                        backSwipeView.setVisibility(View.VISIBLE);
                    } else if (swipeForwardAllowed && touchDeltaX < 0.0F) {
                        forwardSwipeView.setVisibility(View.VISIBLE);
                    } else if (swipeBackFromStartAllowed && touchDeltaX > 0.0F ||
                            swipeForwardFromStartAllowed && touchDeltaX < 0.0F) {
                        // For page swipes, a synthetic DOWN and MOVE at the current point let the
                        // pager start tracking from here rather than from the real down position.
                        resetBars();

                        TouchViewPager.setTouch(true);
                        MotionEvent start =
                                MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, ev.getX(), ev.getY(), 0);
                        super.dispatchTouchEvent(start);

                        MotionEvent delivery =
                                MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_MOVE, ev.getX(), ev.getY(), 0);
                        return super.dispatchTouchEvent(delivery);
                    }
                }

                // The indicator follows half of the travel beyond the start threshold. For
                // example, dx = +100 dp moves the back indicator (100 - 60) × 0.5 = 20 dp.
                if (swipeActive && touchAbsDeltaX - swipeMinDistance <= swipeMaxRange) {
                    if (swipeBackAllowed && touchDeltaX > 0.0F) {
                        backSwipeView.setTranslationX((touchDeltaX - swipeMinDistance) * 0.5F);
                    } else if (swipeForwardAllowed && touchDeltaX < 0.0F) {
                        forwardSwipeView.setTranslationX((touchDeltaX + swipeMinDistance) * 0.5F);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                lastTouchUpTime = System.currentTimeMillis();

                // The swipe commits only when |dx| - 60 dp ≥ 100 dp, that is at least 160 dp of
                // travel. Every lift resets the swipe state, committed or not.
                if (DisplaySettings.getInstance().isSwipeGestureEnabled() && gestureReady
                        && swipeActive && Math.abs(touchDeltaX) - swipeMinDistance >= swipeMaxRange) {
                    if (swipeBackAllowed && touchDeltaX > 0.0F) {
                        goBack(false);
                    } else if (swipeForwardAllowed && touchDeltaX < 0.0F) {
                        goForward();
                    }
                }

                resetSwipe();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void switchTab(int index) {
        hideOverlay(false);

        runPendingTasks();

        ThemeSettings.clearMedia();

        // The index is set before the pager moves, so currentWebView already resolves to the new
        // tab when restoreTab runs.
        tabList.current = index;
        resetBars();
        tabPager.setCurrentItem(index);

        Tab tabItem = tabList.getTab(index);

        slidePanel.setSelected(tabList.current);

        restoreTab(tabItem, tabList.currentWebView());
    }

    public void openFile(String url) {
        IntentUtil.openFile(this, permissionHelper, url);
    }

    @Override
    public void onScriptConfig(String url, String result) {
        // Expects a JSON object with "source" and "script" arrays. If either is missing, the
        // exception is printed and the earlier values stay.
        try {
            JSONObject json = new JSONObject(result);

            JSONArray source = json.getJSONArray("source");
            JSONArray scripts = json.getJSONArray("script");

            pageSource = browserActions
                    .joinUrls(UrlUtils.getHost(url), source);
            this.scriptUrls = browserActions
                    .parseStringList(scripts);

            scriptIndex = 0;
            scriptLoading = false;

            // The chain starts only with a source and at least one script. Posting to the UI
            // thread keeps the WebView call on the main thread, whatever thread delivered the
            // config.
            if (pageSource == null || this.scriptUrls.size() == 0) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadNextScript();
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void setInject(boolean inject) {
        BrowserWebView webView = tabList.currentWebView();
        if (webView == null) {
            return;
        }

        webView.setInject(inject);
    }

    protected void openPreview(String url) {
        BrowserWebView webView = tabList.currentWebView();
        if (webView == null) {
            return;
        }

        // The URL is added after the current page as an unselected preview (isShow true).
        loadPage(url, null, tabList.current, true, null, null, null);
    }

    @Override
    public void setScrollBarEnabled(boolean enabled) {
        BrowserWebView webView = tabList.currentWebView();
        if (webView == null) {
            return;
        }

        webView.setVerticalScrollBarEnabled(enabled);
    }

    @Override
    public void speak(String content) {
        // If the service reports it is no longer speaking, the stored status is treated as idle,
        // so the content is spoken afresh.
        if (!SpeechService.speaking) {
            speechStatus = SpeechService.STATUS_IDLE;
        }

        switch (speechStatus) {
            case SpeechService.STATUS_PAUSED:
                startSpeech(content);
                break;
            case SpeechService.STATUS_SPEAKING:
                SpeechService.pause(this);
                break;
            default:
                startSpeech(content);
                break;
        }
    }

    @Override
    public void goBack(boolean isGesture) {
        // A gesture always steps to the previous page of the tab, ignoring WebView history. At the
        // first page, the tab closes if others remain; outside tab mode the app exits; otherwise
        // nothing happens.
        if (!dismissPopups()) {
            return;
        }

        stopCurrentLoading();

        runPendingTasks();

        ThemeSettings.clearMedia();

        BrowserWebView webView = tabList.currentWebView();

        if (webView == null || tabList.tabs == null || tabList.size() == 0) {
            return;
        }

        Tab tabItem = tabList.currentTab();
        int index = tabItem.getIndex();
        TouchViewPager pager =
                (TouchViewPager) tabItem.getView();

        if (isGesture || !webView.canGoBack()) {
            if (index > 0) {
                resetBars();
                pager.setCurrentItem(--index);
                tabItem.setIndex(index);
                restoreTab(tabItem, tabItem.getPages().get(index));
            } else if (index == 0) {
                if (tabList.size() > 1) {
                    closeTab(tabList.current);
                } else if (!tabMode) {
                    exitApp();
                }
            }
        } else {
            webView.goBack();

            showPage(tabItem, webView);
        }
    }

    @Override
    public void onVideoFound(final String result) {
        // Switches to the UI thread, finishes progress, caches the found address for the current
        // page, plays it and drops the hidden view.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishPageProgress();
                FindBar.putCached(getCurrentUrl(), result);
                playVideo(result);
                destroyWebView();
            }
        });
    }

    @Override
    public void findNext(boolean isNext) {
        tabList.currentWebView().findNext(isNext);
    }

    @Override
    public void openNewTab(String url) {
        openUrlAuto(url, true);
    }

    protected void finishApp(boolean exit) {
        // A real exit clears the last URL so the next launch does not restore it. A splash restart
        // passes false and keeps it.
        exitOnFinish = exit;
        if (exitOnFinish) {
            AppSettings.getInstance()
                    .setLastUrl(null);
        }
        finish();
    }

    @Override
    public void openBackgroundTab(String url) {
        openUrlAuto(url, false);
    }

    public void setTopScrollEnabled(boolean visible) {
        browserActions.setNestedScrolling(visible);
    }

    protected void initMode() {
        tabMode = true;
    }

    @Override
    public void saveImageFromArchive(String url) {
        BrowserWebView webView = tabList.currentWebView();
        if (webView == null) {
            return;
        }
        browserActions.saveArchiveIfAllowed(webView, url);
    }

    /**
     * Called by the keyboard watcher. With the toolbar hidden, the content's bottom margin drops
     * to 0 so the page fills the space above the keyboard.
     */
    public void setToolbarShown(boolean shown) {
        toolbar.setVisibility(shown ? View.VISIBLE : View.GONE);
        BrowserWebView webView = tabList.currentWebView();

        if (webView == null) {
            return;
        }

        boolean scrolls[] = computeNestedScrolling(webView);
        boolean isTopScroll = scrolls[0];
        boolean isBottomScroll = scrolls[1];

        int newOffsetTop = isTopScroll ? 0 : toolbarHeight;
        int newOffsetBottom = !tabMode ? 0 :
                (isBottomScroll ? 0 :
                        !shown ? 0 : toolbarHeight);

        CoordinatorLayout.LayoutParams lp =
                new CoordinatorLayout.LayoutParams(contentLayout.getLayoutParams());
        lp.setMargins(0, newOffsetTop, 0, newOffsetBottom);
        CoordinatorLayout.Behavior behavior = isTopScroll ? scrollBehavior : null;
        lp.setBehavior(behavior);
        contentLayout.setLayoutParams(lp);
    }

    public void setupBrowser() {
        // The order matters: views must exist before listeners and tabs, tabs before the intent is
        // handled, and a page before the theme can be applied from it.
        setContentView(R.layout.browser_content);

        initMode();

        findViews();
        bindListeners();

        initTabs();
        handleIntent(getIntent());

        applyNightMode();

        if (tabMode && permissionHelper.checkStoragePermission()) {
            browserActions
                    .checkUpdate(fileNameRegistrar);
        }
    }

    @Override
    public void injectScript(String url) {
        BrowserWebView webView = tabList.currentWebView();
        if (webView == null) {
            return;
        }

        browserActions.injectScript(webView, url);
    }

    protected void restartFromSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        // When the activity is recreated from saved state, it relaunches through the splash screen
        // with the last URL instead of rebuilding its views here.
        String lastUrl = AppSettings
                .getInstance().getLastUrl();
        intent.setData(lastUrl == null ? null : Uri.parse(lastUrl));
        startActivity(intent);

        finishApp(false);
    }

    @Override
    public void findAll(String text) {
        tabList.currentWebView()
                .findAllAsync(text);
    }

    @Override
    public void shareText(String text) {
        new ShareHelper(this)
                .shareTextWithDialog(text);
    }

    @Override
    public boolean resetBars() {
        return browserActions.clearTabs();
    }

    public void findViews() {
        backgroundLayout =
                (RelativeLayout) findViewById(R.id.rl_background_layout);
        containerLayout =
                (ContainerLayout) findViewById(R.id.ll_container_layout);

        // The address bar, slide panel and toolbar are added to the container in this order, so
        // the toolbar ends up drawn on top.
        addressBar = new AddressBar(this, this, tabMode);
        containerLayout.addView(addressBar);

        contentLayout =
                (RelativeLayout) findViewById(R.id.rl_content_layout);
        tabPager =
                (TabViewPager) findViewById(R.id.vp_tab_layout);
        shadowView = (ShadowView) findViewById(R.id.v_shadow_layout);
        // The shadow's background is set to alpha 127 out of 255, about half opacity.
        shadowView.getBackground().mutate().setAlpha(127);
        seekView = (SeekView) findViewById(R.id.sv_layout);
        seekView.setBrowserListener(this);

        backSwipeView =
                (ImageView) findViewById(R.id.iv_back_indicator);
        forwardSwipeView =
                (ImageView) findViewById(R.id.iv_forward_indicator);

        suggestView = (SuggestView) findViewById(R.id.sv_suggest_layout);

        progressBar =
                (AnimProgressBar) findViewById(R.id.pb_progress);

        slidePanel = new SlidePanelView(this, this);
        containerLayout.addView(slidePanel);

        toolbar = new BrowserToolbar(this, this);
        containerLayout.addView(toolbar);

        applyFullscreen();
    }

    @Override
    public void translate(String text) {
        new Translator(this, text).translate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 10001 is the page file chooser, 10003 a returned link, 10005 a permission screen
        // and 103 the camera. Unknown codes go to super.
        if (requestCode == 10001) {
            handleFileChooserResult(resultCode, intent);
        } else if (requestCode == 10003) {
            handleFileResult(resultCode, intent);
        } else if (requestCode == 10005) {
            permissionHelper.onRequestResult(requestCode);
        } else if (requestCode == 103) {
            handleCameraResult(resultCode);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keyboard tracking is off in landscape and back on in portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            keyboardWatcher.setEnabled(false);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            keyboardWatcher.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The gesture detector must exist before setupBrowser, because setupWebView passes it to
        // every page.
        gestureDetector = new GestureDetector(this, new GestureListener());

        keyboardWatcher = new KeyboardWatcher(this);
        keyboardWatcher.clear();

        if (savedInstanceState != null) {
            restartFromSplash();
        } else {
            setupBrowser();
        }

        // Attached after setup, once the container exists. Keyboard visibility toggles the bottom
        // toolbar through setToolbarShown.
        keyboardWatcher.attach(containerLayout);
        keyboardWatcher.setOnKeyboardHidden(new Runnable() {
            @Override
            public void run() {
                setToolbarShown(true);
            }
        });
        keyboardWatcher.setOnKeyboardShown(new Runnable() {
            @Override
            public void run() {
                setToolbarShown(false);
            }
        });

        registerDownloadReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the receiver, speech binding, both hidden web views and every tab page.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }

        if (speechBound) {
            unbindService(speechConnection);
            speechBound = false;
        }

        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        if (catalogWebView != null) {
            catalogWebView.destroy();
            catalogWebView = null;
        }

        if (tabList.tabs != null) {
            for (Tab tabItem : tabList.tabs) {
                for (BrowserWebView webView : tabItem.getPages()) {
                    if (webView != null) {
                        webView.destroy();
                    }
                }
            }
        }

        // Only a real exit in tab mode ends the process.
        if (tabMode && exitOnFinish) {
            System.exit(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While fullscreen video shows, back returns false without calling super. Otherwise
            // closes happen in order: panel, shadow overlay, overlay bar, a page step, the tab,
            // and finally the exit prompt.
            if (customView != null) {
                result = false;
            } else if (OverlayHelper.isActive()) {
                closePanel();
                result = true;
            } else if (shadowView.isShowing()) {
                closeTopOverlay();
                result = true;
            } else if (overlayBar != null &&
                    overlayBar.getVisibility() == View.VISIBLE) {
                closeOverlayBar();
                result = true;
            } else if (tabList.currentPageIndex() > 0 ||
                    (tabList.currentWebView() != null && tabList.currentWebView().canGoBack())) {
                goBack(false);
                result = true;
            } else if (tabList.currentPageIndex() == 0 && tabList.size() > 1) {
                closeTab(tabList.current);
                result = true;
            } else {
                confirmExit();
                result = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP &&
                DisplaySettings.getInstance().isVolumeKeyScroll() &&
                !ThemeSettings.isSpeaking()) {
            openUrlInCurrent("volume:scrollup");
            result = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN &&
                DisplaySettings
                        .getInstance().isVolumeKeyScroll() &&
                !ThemeSettings.isSpeaking()) {
            openUrlInCurrent("volume:scrolldown");
            result = true;
        } else {
            if ((keyCode == KeyEvent.KEYCODE_HOME || // Home
                    keyCode == KeyEvent.KEYCODE_MENU) && // Menu
                    !ThemeSettings.isSpeaking() &&
                    !UrlUtils.isHomePage(getCurrentUrl())) { // Not home page
                // Leaving via Home or Menu pauses the page's scripts, except on the home page or
                // while speaking.
                setPageActive(false);
            }

            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            switch (requestCode) {
                case 102:
                    jsBridge.runBackup();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        keyboardWatcher.register();
        // Auto-rotate is re-read on every resume, because it may have changed in system settings.
        autoRotateEnabled =
                Settings.System.getInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0) ==
                        1;
        setPageActive(true);
        if (nightMode != ThemeSettings.isNightMode()) {
            applyNightMode();
        }

        // Each consume call returns true once for a change made elsewhere and then clears it. That
        // is why each flag is read exactly once here.
        ThemeSettings.refresh();

        if (PendingFlags.getInstance().consumeNavigationChanged()) {
            resetNavigationBar();
        }

        if (PendingFlags.getInstance().consumePanelsChanged()) {
            resetPanels();
        }
        if (PendingFlags.getInstance().consumeLayoutChanged()) {
            applyTabLayout(tabList.currentWebView());
        }

        if (PendingFlags.getInstance().consumeScriptChanged()) {
            browserActions.applyMetaScript(MetaScript.getInstance().getSettingsScript());
        }

        // The document page reloads only in tab mode, and only when it is the page showing.
        if (tabMode && PendingFlags.getInstance().consumeDocumentChanged() && "meta:document".equals(getCurrentUrl())) {
            BrowserWebView webView = tabList.currentWebView();
            if (webView != null) {
                webView.reload();
            }
        }

        if (PendingFlags.getInstance().consumeUserScriptsChanged()) {
            refreshUserScripts();
        }

        // 拦截设置改了：重新载入当前页
        if (PendingFlags.getInstance().consumeReload()) {
            BrowserWebView webView = tabList.currentWebView();
            if (webView != null) {
                webView.reload();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Tabs are saved with the instance state. A restart through the splash screen reopens from
        // the last URL, which finishApp(true) clears on a real exit.
        TabStateStore storage = new TabStateStore();
        storage.saveState(tabList);

        AdvancedSettings.getInstance().save();
    }

    @Override
    public void updateOrientationLock() {
        // The orientation listener runs when screen lock is set or system auto-rotate is on.
        if (AppSettings.getInstance().isLockScreen() || autoRotateEnabled) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }
    }

    @Override
    public void submitForCurrentUrl(String url) {
        browserActions.handleUrl(getCurrentUrl(), url);
    }

    @Override
    public void refreshTabLayout() {
        applyTabLayout(tabList.currentWebView());
    }

    @Override
    public void setShowUrl(String showUrl) {
        BrowserWebView webView = tabList.currentWebView();
        if (webView == null) {
            return;
        }

        // The layout is recomputed because scroll and theme rules depend on the URL that is shown.
        webView.setShowUrl(showUrl);

        applyTabLayout(webView);
    }

    @Override
    public void onAddressEditStart() {
        updateHomeState(false);

        if (DisplaySettings.getInstance().isSuggestEnabled()) {
            suggestView.show();
        }

        // The shadow is shown with true unless the page has a background image.
        boolean hideToolbar = !LayoutSettings.getInstance()
                .hasBackground(getCurrentUrl());
        shadowView.show(hideToolbar);
    }

    @Override
    public void setAddressText(String url) {
        addressBar.setInputText(url);
    }

    @Override
    public void closeTopOverlay() {
        hideOverlay(true);
    }

    @Override
    public void handleLongClickText(String text) {
        BrowserWebView webView = tabList.currentWebView();
        if (webView == null) {
            return;
        }
        longClickHandler.showJsonMenu(webView, text);
    }

    /**
     * Every activity launched from the browser pauses the page's scripts, except while speaking or
     * on the home page.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        if (!ThemeSettings.isSpeaking() && !UrlUtils.isHomePage(getCurrentUrl())) {
            setPageActive(false);
        }
    }

    @Override
    public String getCurrentUrl() {
        // Never returns null: with no page, or a page without a URL, it returns "".
        BrowserWebView webView = tabList.currentWebView();
        if (webView == null) {
            return "";
        }

        String url = webView.getUrl();
        if (TextUtils.isEmpty(url)) {
            url = "";
        }

        return url;
    }

    protected String getCurrentTitle() {
        BrowserWebView webView = tabList.currentWebView();
        if (webView == null) {
            return "";
        }

        // Falls back to the URL, so dialogs and history entries always get some text.
        String title = webView.getTitle();
        if (TextUtils.isEmpty(title)) {
            title = getCurrentUrl();
        }

        return title;
    }

    @Override
    public void stopCurrentLoading() {
        stopLoading(tabList.currentWebView());
    }

    @Override
    public void runPendingTasks() {
        runPendingTasksFor(tabList.currentWebView());
    }

    @Override
    public void reloadHome() {
        browserActions.refreshLightMode();
    }

    @Override
    public void closePanel() {
        browserActions.disableLightMode();
    }

    @Override
    public void focusAddressBar() {
        expandAddressBar();
        addressBar.enterEditMode();
    }

    /**
     * Created per page by setupWebView. currentDomain is the first-party host handed to the ad
     * filter and updated on page starts and in-place navigations.
     */
    protected class BrowserWebViewClient extends WebViewClient {
        private String currentDomain;
        private boolean trackHistory = true;

        BrowserWebViewClient(String url, boolean isCurrent) {
            currentDomain = UrlUtils.getHost(url);
            trackHistory = isCurrent;

            // Only the current page drives the shared progress bar. It starts at 10 and stays
            // hidden for the home page.
            if (isCurrent) {
                progressBar.setVisibility(UrlUtils.isHomePage(url) ?
                        View.INVISIBLE : View.VISIBLE);
                if (!UrlUtils.isHomePage(url)) {
                    progressBar.setProgress(10);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            BrowserWebView wv = (BrowserWebView) view;
            BrowserPrefs prefs = wv.getSession();

            // These always run, even for sub-loads, so the redirect guard and finish flags are
            // never left stale.
            wv.setFinish(true);
            lastRedirectUrl = null;
            pageFinished = true;

            // The rest only runs when the finished URL is the view's current URL. Finish events
            // for any other URL are skipped.
            if (!url.equals(wv.getUrl())) {
                return;
            }

            if (ApplicationAttributeManager.getInstance().isDebugMode()) {
                wv.logToConsole("onPageFinished: " + url);
            }
            SearchHistory.record(wv.getShowUrl(), wv.getTitle());

            // Background pages do not touch the shared address bar or toolbar.
            if (!prefs.isBackground()) {
                addressBar.refreshIcons();
                refreshToolbar(wv);
            }

            ensureBottomMenu();

            // After every main-frame finish, the finish script runs, then the hide script and
            // auto-run script for the URL.
            browserActions
                    .injectScript(wv, PageScripts.getInstance().getFinishScript(wv));
            browserActions.injectScript(wv, PageScripts.getInstance().getHideScript(url));
            browserActions.injectScript(wv, PageScripts.getInstance().getAutoRunScript(url));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            String domain = UrlUtils.getHost(url);
            if (!domain.equals(currentDomain)) {
                currentDomain = domain;
            }

            BrowserWebView wv = (BrowserWebView) view;
            if (ApplicationAttributeManager.getInstance().isDebugMode()) {
                wv.logToConsole("onPageStarted: " + url);
            }

            wv.setFinish(false);

            if (!wv.getSession().isBackground()) {
                addressBar.setLoading(url);
                toolbar.setLoading(url);

                // In night mode the pager is hidden while a page loads. It stays hidden until
                // stopLoading, hideOverlay or showTabPager makes it visible again.
                if (ThemeSettings.isNightMode()) {
                    tabPager.setVisibility(View.INVISIBLE);
                }
            }

            pageFinished = false;
            touchedDown = false;

            // A new page start drops any pending URL and per-page state from the previous page.
            ThemeSettings.setPendingUrl(null);
            ThemeSettings.resetPageState();
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            super.onReceivedClientCertRequest(view, request);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            browserActions.handleAuth(view, handler, host, realm);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The dialog receives the handler, so the connection proceeds or cancels from the
            // user's choice.
            new SslErrorDialog(BrowserActivity.this)
                    .show(view, handler, error);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The Lollipop overload delegates to the string overload, so one path handles both.
            String url = request.getUrl().toString();
            return shouldInterceptRequest(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            WebResourceResponse response;

            // Runs on a WebView worker thread. Cached resources are served first, and requests
            // made before any host is known get default handling. "?base64=" URLs are fetched by
            // HttpClient. Everything else passes the ad filter.
            CachedStream cachedStream = ResourceDao.getInstance().openResource(url);
            if (cachedStream != null) {
                response = new WebResourceResponse(cachedStream.mimeType,
                        cachedStream.encoding, cachedStream.stream);
            } else if (TextUtils.isEmpty(currentDomain)) {
                response = super.shouldInterceptRequest(view, url);
            } else if (url.contains("?base64=")) {
                String regex = "\\?base64=";
                String[] parts = url.split(regex);
                String data = null;
                if (parts.length == 2) {
                    try {
                        data = new String(Base64.decode(parts[1], Base64.DEFAULT));
                    } catch (IllegalArgumentException e) {
                        // Text that is not base64 leaves data null: the request goes out without a referer.
                    }
                }
                InputStream inputStream =
                        HttpClient.fetch(parts[0], data);
                response = new WebResourceResponse(null, null, inputStream);
            } else {
                BrowserWebView wv = (BrowserWebView) view;
                boolean isAd = AdFilter.getInstance().shouldBlock(currentDomain, url);

                // Every request is logged on its page with its blocked state. Blocked requests are
                // also stored with their matching rule when logging is enabled.
                wv.getLog().add(url, isAd);
                if (isAd && AdvancedSettings.getInstance().isLogEnabled()) {
                    BlockRecordDao.getInstance().addRecord(currentDomain,
                            AdFilter.getInstance().matchRule(currentDomain, url), 1);
                }

                if (isAd) {
                    // A blocked request gets an empty response with no stream instead of being
                    // fetched.
                    response = new WebResourceResponse(null, null, null);
                } else {
                    if (AppSettings.getInstance().isSniffer() &&
                            FileUtils.isVideoResource(url)) {
                        // Sniffed video URLs are handled on the UI thread, because view.getUrl
                        // must be called there. A resource that is the page itself is ignored.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String currentUrl = view.getUrl();

                                if (url.equals(currentUrl)) {
                                    return;
                                }

                                FindBar.putCached(currentUrl, url);
                                checkResource(currentUrl, url);
                            }
                        });
                    }

                    response = super.shouldInterceptRequest(view, url);
                }
            }

            return response;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            BrowserWebView wv = (BrowserWebView) view;

            if (ApplicationAttributeManager.getInstance().isDebugMode()) {
                wv.logToConsole("shouldOverrideUrlLoading: " + url);
            }

            // Preloaded URLs are reloaded or opened by the browser itself. Other handling applies
            // only to URLs different from the current one, and not when the URL is http and a
            // local file at once.
            String scheme = UrlSchemes.normalizeScheme(url);
            String current = view.getUrl();
            boolean currentPage = current.equals(url);
            if (DataPreloader.getInstance().getPreloaded(url) != null) {
                if (currentPage) {
                    wv.reload();
                } else {
                    openUrlInCurrent(url);
                }
                result = true;
            } else if (!currentPage &&
                    (!UrlSchemes.isHttpUrl(url) || !FileUtils.isLocalFile(url))) {
                if (UrlSchemes.isMetaScheme(scheme)) {
                    openUrlInCurrent(url);
                    result = true;
                } else if (UrlSchemes.isWebScheme(scheme)) {
                    boolean isSystemOpen =
                            view.getHitTestResult().getExtra() != null;
                    // A navigation counts as user-initiated if the hit test has a link target or a
                    // finger lifted within the last 300 ms.
                    boolean isRecentlyClicked =
                            (System.currentTimeMillis() - lastTouchUpTime) < 300L;
                    // URLs containing this path segment keep navigating inside the same web view.
                    boolean isOnlyVideo = current.contains("/bd_page_type=1/");

                    if ((isSystemOpen || isRecentlyClicked) && !isOnlyVideo) {
                        // A user navigation opens as a new page in the tab through
                        // openUrlInCurrent. An immediate repeat of the same URL is swallowed once
                        // and clears the guard.
                        if (url.equals(lastRedirectUrl)) {
                            lastRedirectUrl = null;
                        } else {
                            wv.setFinish(false);
                            lastRedirectUrl = url;

                            openUrlInCurrent(url);
                        }
                        result = true;
                    } else {
                        // Script-driven navigation stays in the same web view, and only the
                        // first-party host is updated.
                        currentDomain = UrlUtils.getHost(url);
                    }
                } else if (!UrlSchemes.isScriptScheme(scheme)) {
                    // Other non-script schemes are offered as intents. Their return value decides
                    // whether the WebView stops the load.
                    result = browserActions.openIntentUri(url);
                }
            }

            return result;
        }
    }

    protected class BrowserChromeClient extends WebChromeClient {

        private int originalOrientation;

        /**
         * Starts true only for the page that was current when created. Nothing here sets it true
         * for any other page, so a page that started in the background never updates the shared
         * bar.
         */
        private boolean pageLoaded = false;
        /**
         * False for the home page, so its loads never touch the progress bar.
         */
        private boolean showsProgress = false;
        /**
         * Set by finishPageProgress so that only the final 100 update reaches the bar.
         */
        public boolean suppressProgress = false;
        private BrowserWebView owner;

        BrowserChromeClient(BrowserWebView view, String url, boolean isCurrent) {
            owner = view;
            pageLoaded = isCurrent;

            showsProgress = !UrlUtils.isHomePage(url);
        }

        @Override
        public View getVideoLoadingProgressView() {
            // An empty full-size frame stands in as the video loading view.
            FrameLayout loadingView = new FrameLayout(BrowserActivity.this);
            loadingView.setLayoutParams(
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            return loadingView;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // A page closing its own window is treated as a back press.
            goBack(false);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            // Console messages are kept on the page only in debug mode. Returning true in both
            // cases marks them handled.
            if (!ApplicationAttributeManager.getInstance().isDebugMode()) {
                return true;
            }

            owner.getConsole().add(message);

            return true;
        }

        @Override
        public boolean onCreateWindow(WebView v, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Returning false refuses every new window request.
            return false;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            new AlertDialog.Builder(BrowserActivity.this)
                    .setTitle(origin)
                    .setMessage("该网页请求获取您的位置信息")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Permission is never retained (false), so the page asks again next
                            // time.
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
        }

        @Override
        public void onHideCustomView() {
            final int currentOrientation = getResources().getConfiguration().orientation;
            // Portrait is restored only if onShowCustomView forced landscape from portrait.
            if (originalOrientation == Configuration.ORIENTATION_PORTRAIT &&
                    currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // The orientation lock and system bars are restored even when no custom view is
            // recorded.
            updateOrientationLock();
            NavigationBarUtils
                    .exitFullscreen(BrowserActivity.this);

            if (customView == null) {
                return;
            }

            ((FrameLayout) getWindow().getDecorView()).removeView(customViewContainer);
            customViewHolder.release();

            customViewContainer = null;
            customViewHolder = null;
            customView = null;
            // The WebView is told the view is gone only after the container is removed and every
            // field is cleared.
            customViewCallback.onCustomViewHidden();

            tabPager.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return new JsDialogHelper(BrowserActivity.this)
                    .alert(url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return new JsDialogHelper(BrowserActivity.this)
                    .confirm(url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return new JsDialogHelper(BrowserActivity.this)
                    .prompt(url, message, defaultValue, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            BrowserWebView wv = (BrowserWebView) view;

            // At 100 the bar is updated, and the toolbar with it, only when the page has some
            // history. Earlier values are shown unless suppressed by finishPageProgress.
            if (pageLoaded && showsProgress) {
                if (newProgress == 100) {
                    suppressProgress = false;
                    Tab tabItem = tabList.currentTab();

                    if (wv.hasHistory() ||
                            wv.canGoBack() || wv.canGoForward()) {
                        progressBar.setProgress(newProgress);

                        updateToolbar(tabItem, wv);
                    }

                    // When navigation in this view reached a page with back history, the tab's
                    // pages after the current index are discarded. Example: [A,B,C] at index 0
                    // removes C and B, leaving [A]. The page's script then runs and a history
                    // entry is recorded.
                    if (wv.canGoBack()) {
                        int index = tabItem.getIndex();
                        int size = tabItem.getPages().size();

                        if (index < size - 1 && size > 0) {
                            size--;
                            for (; size > index; size--) {
                                tabItem.getPages().get(size).destroy();

                                tabItem.getPages().remove(size);
                            }

                            tabItem.getNavigator().notifyDataSetChanged();
                        }

                        String url = wv.getShowUrl();
                        String script = TransScript.getInstance().getScript(url);
                        browserActions.injectScript(wv, script);

                        SearchHistory.record(url, wv.getTitle());

                        pageLoaded = true;
                    } else if (wv.canGoForward()) {
                        SearchHistory.record(wv.getShowUrl(), wv.getTitle());

                        pageLoaded = true;
                    }
                } else {
                    if (!suppressProgress) {
                        progressBar.setProgress(newProgress);
                    }
                }
            }

            super.onProgressChanged(wv, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            BrowserWebView wv = (BrowserWebView) view;

            if (ApplicationAttributeManager.getInstance().isDebugMode()) {
                wv.logToConsole("onReceivedTitle: " + title);
            }

            String url = wv.getShowUrl();

            // Only a current page updates the address bar. Only http pages get the visit reported
            // to the ad filter and the title script.
            if (pageLoaded) {
                addressBar.setWebView(wv);
            }

            if (UrlSchemes.isHttpUrl(url)) {
                if (pageLoaded) {
                    AdFilter.getInstance().handleVisitedPage(url, title);
                }

                String action = PageScripts.getInstance().getTitleScript(wv);
                wv.evaluateScript(action, null);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Portrait video is switched to landscape, and the orientation listener is stopped so
            // it does not rotate back.
            originalOrientation = getResources().getConfiguration().orientation;
            if (originalOrientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            orientationListener.disable();
            // If a custom view is already showing, the new one is rejected at once through its
            // callback.
            if (customView != null) {
                callback.onCustomViewHidden();
            } else {
                FrameLayout.LayoutParams params =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                FrameLayout.LayoutParams videoLayoutParams =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                // The video is inset on the right by the navigation bar's height.
                videoLayoutParams.setMargins(0, 0, NavigationBarUtils.getNavigationBarHeight(BrowserActivity.this), 0);

                FrameLayout decor = (FrameLayout) getWindow().getDecorView();

                customViewContainer = new FullscreenPlaceholderLayout(BrowserActivity.this);
                customViewContainer.setBackgroundColor(Color.BLACK);
                decor.addView(customViewContainer, params);

                // The video view is wrapped in the control view, which gets the original
                // orientation and the current page.
                customViewHolder = new VideoControlView(BrowserActivity.this, BrowserActivity.this);
                customViewHolder.addView(view, 0, params);
                customViewHolder.setPreOrientation(originalOrientation);
                customViewContainer.addView(customViewHolder, videoLayoutParams);

                customView = view;

                NavigationBarUtils
                        .enterFullscreen(BrowserActivity.this);

                customViewCallback = callback;
                BrowserWebView webView = tabList.currentWebView();
                if (webView != null) {
                    customViewHolder.setWebView(webView);
                }
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // The callback is kept until request 10001 returns. Returning true promises the
            // WebView that it will be called.
            fileChooserCallback = filePathCallback;
            BrowserActivity.this.openFileChooser();
            return true;
        }
    }

    /**
     * Only flings are used: a vertical fling faster than 3000 px/s shows the seek bar when the
     * content is more than twice the viewport height. Example: a 5000 px page in a 2000 px layout
     * qualifies.
     */
    private class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            BrowserWebView webView = tabList.currentWebView();
            if (webView == null) {
                return false;
            }
            float webViewContentHeight = webView.getContentHeight();
            int contentHeight = (int) (webView.getScale() * webViewContentHeight);
            int containerHeight = contentLayout.getHeight();
            if (Math.abs(velocityY) > 3000.0F && contentHeight > containerHeight * 2) {
                seekView.show();
            }
            return false;
        }
    }

    /**
     * Black full-screen layer for video that consumes every touch, so none reaches the browser
     * beneath.
     */
    protected class FullscreenPlaceholderLayout extends FrameLayout {

        public FullscreenPlaceholderLayout(Context context) {
            super(context);
            this.setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

    /**
     * Parses a catalog off the main thread. Title and URL set in doInBackground are read safely in
     * onPostExecute, because AsyncTask orders the two.
     */
    protected class CatalogTask extends AsyncTask {
        private String sourceUrl;
        private String catalogTitle;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchCatalog((String[]) params);
        }

        @Override
        protected void onPostExecute(Object obj) {
            showCatalog((String) obj);
        }

        protected String fetchCatalog(String... params) {
            String url = params[0];
            String title = params[1];
            String source = params[2];
            sourceUrl = url;

            CatalogFetcher fetcher = new CatalogFetcher(url, title, source);

            catalogTitle = fetcher.getTitle();

            return fetcher.getContent();
        }

        protected void showCatalog(String content) {
            // JavaScript in the hidden view is turned off once its result is in. The history entry
            // uses that view's URL when the view still exists, else the task's source URL.
            if (webView != null) {
                webView.getSettings().setJavaScriptEnabled(false);
            }

            String pageUrl = (webView == null ?
                    sourceUrl : webView.getUrl());
            SearchHistory.record("catalog:" + pageUrl, catalogTitle);

            // On a catalog page, the new part is appended by script; elsewhere it opens as a new
            // data page under a "catalog:" URL.
            if (UrlUtils.isCatalogUrl(getCurrentUrl())) {
                injectScript(HtmlBuilder.buildNextPage(catalogTitle, content, false));
            } else {
                openDataInCurrent("catalog:" + pageUrl,
                        HtmlBuilder.buildPage(catalogTitle, content));
            }
        }
    }

    /**
     * Same flow as CatalogTask, for images. Results are appended on an image-titled page and
     * otherwise open as a new "image:" page.
     */
    protected class ImageSaveTask extends AsyncTask {
        private String sourceUrl;
        private String imageTitle;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchImage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object obj) {
            showImage((String) obj);
        }

        protected String fetchImage(String... params) {
            String url = params[0];
            String title = params[1];
            String source = params[2];
            sourceUrl = url;

            ImageFetcher fetcher = new ImageFetcher(url, title, source);

            imageTitle = fetcher.getTitle();

            return fetcher.getContent();
        }

        protected void showImage(String content) {
            if (webView != null) {
                webView.getSettings().setJavaScriptEnabled(false);
            }

            String pageUrl = (webView == null ?
                    sourceUrl : webView.getUrl());
            SearchHistory.record("image:" + pageUrl, imageTitle);

            if (UrlUtils.isImageTitle(getCurrentTitle())) {
                injectScript(HtmlBuilder.buildNextPage(imageTitle, content, true));
            } else {
                openDataInCurrent("image:" + pageUrl,
                        HtmlBuilder.buildPageWithImageScript(imageTitle, content));
            }
        }
    }

    /**
     * Same flow for reader text. The title is prefixed with the chapter_intro string. Appending on
     * a reader page also switches the forward button to type 12.
     */
    protected class ReadAloudTask extends AsyncTask {
        private String sourceUrl;
        private String readTitle;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchRead((String[]) params);
        }

        @Override
        protected void onPostExecute(Object obj) {
            showRead((String) obj);
        }

        protected String fetchRead(String... params) {
            String url = params[0];
            String title = params[1];
            String source = params[2];
            sourceUrl = url;

            readTitle = getString(R.string.chapter_intro) + title;

            return ReadFetcher.getInstance().fetch(url, title, source);
        }

        protected void showRead(String content) {
            if (webView != null) {
                webView.getSettings().setJavaScriptEnabled(false);
            }

            String pageUrl = (webView == null ?
                    sourceUrl : webView.getUrl());
            SearchHistory.record("read:" + pageUrl, readTitle);

            if (UrlUtils.isReadTitle(getCurrentTitle())) {
                injectScript(HtmlBuilder.buildNextPage(readTitle, content, false));
                toolbar.setForwardType(12);
            } else {
                openDataInCurrent("read:" + pageUrl,
                        HtmlBuilder.buildThemedPage(readTitle, content));
            }
        }
    }

    /**
     * Fetches text or a video address for the current page. An empty result shows a toast chosen
     * by taskType. Otherwise the result is cached for the page and played. taskType always returns
     * to 0.
     */
    protected class TextFetchTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchText((String[]) params);
        }

        @Override
        protected void onPostExecute(Object obj) {
            showFetchedText((String) obj);
        }

        protected String fetchText(String... params) {
            String url = params[0];
            String title = params[1];
            String source = params[2];

            TextFetcher fetcher = new TextFetcher();

            return fetcher.fetch(tabList.currentWebView(), url, source);
        }

        protected void showFetchedText(String content) {
            if (TextUtils.isEmpty(content)) {
                boolean isVideo = taskType == 5;
                ToastUtils.show(BrowserActivity.this, isVideo ?
                        R.string.no_cartoon : R.string.no_search);
            } else {
                FindBar.putCached(getCurrentUrl(), content);
                playVideo(content);
            }

            taskType = 0;
        }
    }
}
