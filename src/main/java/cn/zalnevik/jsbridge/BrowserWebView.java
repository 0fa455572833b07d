/*
 * A WebView subclass that applies the browser's settings at construction and routes URL loads
 * through a preload cache and special URL prefixes before WebView gets them. It also acts as a
 * nested-scrolling child, so a parent layout can take part in vertical drags. The per-URL user
 * agent and image loading are applied by applyUrlSettings before header loads and reloads, but
 * plain loadUrl skips it. Text selection can be turned into a custom action menu whose clicks run
 * a selection script and send the result to the BrowserCallback as a share, a search or a new tab.
 * Console, load log and session prefs are created lazily on first access.
 */
package cn.zalnevik.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.zalnevik.App;
import cn.zalnevik.model.config.ThemeSettings;
import cn.zalnevik.browser.R;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.io.HtmlBuilder;
import cn.zalnevik.io.NetworkUtils;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.SearchHistory;
import cn.zalnevik.io.StreamUtils;
import cn.zalnevik.io.UrlSchemes;
import cn.zalnevik.web.console.ConsoleLog;
import cn.zalnevik.web.history.LoadRecord;
import cn.zalnevik.web.prefs.BrowserPrefs;
import cn.zalnevik.manager.SearchUrlBuilder;
import cn.zalnevik.config.ApplicationAttributeManager;
import cn.zalnevik.database.DataPreloader;
import cn.zalnevik.manager.script.ScriptManager;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.DisplaySettings;
import cn.zalnevik.settings.LayoutSettings;
import cn.zalnevik.settings.PermissionSettings;

import java.util.Map;

/**
 * 内部浏览器
 */
public class BrowserWebView extends WebView implements NestedScrollingChild {
    /**
     * Receives tab, search, scroll and gesture-ready events; onTouchEvent calls it without a null
     * check, so it must be set before touches arrive.
     */
    private BrowserCallback browserListener;
    private LoadRecord log;
    private ConsoleLog console;
    private BrowserPrefs session;
    private GestureDetector gestureDetector;
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;
    /**
     * showUrl overrides WebView's own URL in getShowUrl and is what reload and restoreSession
     * load; title likewise overrides getTitle whenever it is non-null.
     */
    private String showUrl, title;

    private NestedScrollingChildHelper childHelper;
    /**
     * Index 1 of this array and of scrollConsumed holds the vertical window offset and the
     * parent-consumed pixels from the last nested dispatch; both are zeroed on ACTION_DOWN.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Set once startNestedScroll has run for the current gesture and cleared on UP or CANCEL, so
     * each gesture starts nested scrolling at most once.
     */
    private boolean nestedScrollStarted = false;
    /**
     * Finger position from the previous event, corrected by parent-induced shifts so the next
     * delta leaves out the view's own movement.
     */
    private int lastY, lastX;
    private boolean scrollAdjusted = false;

    /**
     * Sum of the window offsets the parent caused during this gesture. It is added to every
     * incoming event so WebView sees coordinates as if the view had not moved, and it is reset on
     * ACTION_DOWN.
     */
    private int totalOffsetY;
    /**
     * Set by a second pointer; while it is true no nested scroll starts, so a pinch stays with
     * WebView.
     */
    private boolean multiTouch = false;
    private boolean finished = false;
    /**
     * When true, ACTION_DOWN tells the listener that gestures are not ready.
     */
    private boolean injectEnabled = false;

    public BrowserWebView(Context context) {
        super(context);
        initSettings();
    }

    /**
     * Adds this browser's selection actions to the system text-selection menu and gives them click
     * listeners; it returns the same mode, or null when given null. Before M every item is taken
     * over, and the first four lose their icons and are retitled share, open in new tab, search
     * and open in new window.
     */
    private ActionMode customizeActionMode(ActionMode mode) {
        if (mode != null) {
            final ActionMode actionMode = mode;
            final Menu menu = mode.getMenu();

            // M 以上系统的复制、全选等项保留自身功能，只接管加入的 R.menu.arg 各项
            int first = 0;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Index where the inflated items begin; with 3 system items, the loop below covers
                // index 3 onward.
                first = menu.size();
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.arg, menu);
            }

            for (int i = first; i < menu.size(); i++) {
                MenuItem m = menu.getItem(i);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    if (i < 4) m.setIcon(null);

                    if (i == 0) {
                        m.setTitle(R.string.share);
                    } else if (i == 1) {
                        m.setTitle(R.string.open_in_new_tab);
                    } else if (i == 2) {
                        m.setTitle(R.string.search_by_baidu);
                    } else if (i == 3) {
                        m.setTitle(R.string.open_in_new_window);
                    }
                }
                m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The title is the only link back to the action, so handleMenuAction
                        // matches it against the same string resources used when retitling.
                        String title = item.getTitle().toString();
                        handleSelectionAction(title);
                        // Finishing the mode closes the selection menu once the action has been
                        // dispatched.
                        actionMode.finish();
                        return true;
                    }
                });
            }
        }

        return mode;
    }

    /**
     * Dispatches a clicked selection action. text is the selection script's result as
     * evaluateJavascript delivers it, a JSON string literal, so its surrounding quotes are
     * stripped. A result of two characters or fewer (an empty quoted string) does nothing, and
     * titles that match none of the four resources are ignored.
     */
    private void handleMenuAction(String title, String text) {
        if (text != null && text.length() > 2) {
            text = text.substring(1, text.length() - 1);
            if (ResourceUtils.getString(R.string.share).equals(title)) {
                new ShareHelper(getContext()).shareTextDirectly(text);
            } else if (ResourceUtils.getString(R.string.open_in_new_tab).equals(title)) {
                if (browserListener != null) browserListener.openNewTab(text);
            } else if (ResourceUtils.getString(R.string.search_by_baidu).equals(title)) {
                if (browserListener != null) {
                    // Search records the raw selection in history, then builds the search URL and
                    // loads it in the current tab.
                    SearchHistory.add(text);
                    text = SearchUrlBuilder.getInstance().build(true, text);
                    browserListener.openUrlInCurrent(text);
                }
            } else if (ResourceUtils.getString(R.string.open_in_new_window).equals(title)) {
                if (browserListener != null) browserListener.openBackgroundTab(text);
            }
        }
    }

    /**
     * True when images should not load: when not on Wi-Fi, when the no-image setting is on, or
     * when UrlSchemes.isHttpUrl rejects the URL. For example, an accepted URL on Wi-Fi with the
     * setting off gives false, while the same URL over mobile data gives true.
     */
    public static boolean shouldBlockImages(String url) {
        boolean isWifi = NetworkUtils.isWifi(App.getAppContext());
        boolean isSettingAllow = !AppSettings.getInstance().isNoImage();
        return !isWifi || !isSettingAllow || !UrlSchemes.isHttpUrl(url);
    }

    /**
     * One-time configuration, run from the constructor. The cache mode therefore reflects
     * connectivity at creation, and per-URL settings come later from applyUrlSettings.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings() {
        // The view's creation time is kept as its tag.
        setTag(Long.valueOf(System.currentTimeMillis()));
        if (ApplicationAttributeManager.getInstance().isDebugMode()) {
            logToConsole("onWebViewCreate");
        }

        // Must exist before any nested-scrolling call, since every NestedScrollingChild method
        // here delegates to it.
        childHelper = new NestedScrollingChildHelper(this);

        setHorizontalScrollBarEnabled(false);

        WebSettings websettings = getSettings();
        websettings.setCacheMode(getCacheMode());
        websettings.setTextZoom(LayoutSettings.getInstance().getTextZoom());
        websettings.setGeolocationEnabled(PermissionSettings.getInstance().isGeolocation());
        websettings.setJavaScriptEnabled(true);
        websettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        websettings.setDomStorageEnabled(true);
        websettings.setSavePassword(true);
        // 缩放
        websettings.setUseWideViewPort(true);
        websettings.setLoadWithOverviewMode(true);
        websettings.setSupportZoom(true);
        websettings.setBuiltInZoomControls(true);
        websettings.setDisplayZoomControls(false);

        // 不允许多窗口
        websettings.setSupportMultipleWindows(false);

        websettings.setDefaultTextEncodingName("UTF-8");
        CookieManager instance = android.webkit.CookieManager.getInstance();
        instance.setAcceptCookie(true);
        // Third-party cookie and mixed-content settings exist only from Lollipop on; there, HTTPS
        // pages are not allowed to load HTTP sub-resources.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            instance.setAcceptThirdPartyCookies(BrowserWebView.this, true);
            websettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        websettings.setAllowFileAccess(true);
        websettings.setAllowContentAccess(true);
        websettings.setAllowFileAccessFromFileURLs(false);
        websettings.setAllowUniversalAccessFromFileURLs(false);
        websettings.setAppCacheEnabled(true);
        websettings.setAppCachePath(StoragePaths.externalCacheDir);
        websettings.setDatabaseEnabled(true);

        // Touches go to the gesture detector first, and a consumed event never reaches
        // onTouchEvent; with no detector set, every event reaches onTouchEvent.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector == null) return false;
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Returns true when it took over the load, so callers skip WebView's own load. Preloaded
     * content for the URL is shown first; otherwise picture: URLs get a generated image-list page.
     * catalog:, read: and image: URLs are also reported as taken over, though nothing is loaded
     * for them here, and any other URL returns false.
     */
    private boolean interceptSpecialUrl(String url) {
        boolean result = true;
        CachedStream stream = DataPreloader.getInstance().getPreloaded(url);
        // A preloaded entry whose text reads as null falls through to the prefix checks below.
        String data = stream == null ? null : StreamUtils.readTextWithNewlines(stream.stream);

        if (data != null) {
            loadContentWithBase(url, data, stream.mimeType, stream.encoding);
        } else if (url.startsWith("picture:")) {
            data = HtmlBuilder.buildImageListPage(url);
            loadContent(url, data);
        } else if (!url.startsWith("catalog:") && !url.startsWith("read:") && !url.startsWith("image:") && !url.startsWith("picture:")) {
            result = false;
        }
        return result;
    }

    /**
     * Receives the clicked menu title, runs the selection script and passes the title plus the
     * script's result to handleMenuAction once the result arrives asynchronously.
     */
    private void handleSelectionAction(final String selectedText) {
        evaluateScript(ScriptManager.getInstance().getSelectionScript(), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                BrowserWebView.this.handleMenuAction(selectedText, value);
            }
        });
    }

    /**
     * Read once per view in initSettings; with no connection, only cached pages load.
     */
    public static int getCacheMode() {
        return NetworkUtils.isConnected(App.getAppContext()) ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ONLY;
    }

    public void logToConsole(String message) {
        ConsoleMessage cm = new ConsoleMessage(message, "WebView", 0, ConsoleMessage.MessageLevel.DEBUG);
        getConsole().add(cm);
    }

    /**
     * Scripts starting with javascript: go through loadUrl, so resultCallback is never invoked for
     * them; other scripts are evaluated with the callback. A null script does nothing.
     */
    public void evaluateScript(String script, ValueCallback<String> resultCallback) {
        if (script != null) {
            if (script.startsWith("javascript:")) {
                loadUrl(script);
            } else {
                evaluateJavascript(script, resultCallback);
            }
        }
    }

    /**
     * Null content loads url normally through the overridden loadUrl; otherwise the content is
     * shown as UTF-8 HTML with url as its base.
     */
    public void loadContent(String url, String content) {
        if (content == null) {
            loadUrl(url);
        } else {
            loadContentWithBase(url, content, "text/html", "UTF-8");
        }
    }

    /**
     * Every image: and read: occurrence is removed, so the base (also used as the history URL) is
     * the plain address; for example, read: followed by an http address leaves just that address.
     */
    public void loadContentWithBase(String baseUrl, String data, String mimeType, String encoding) {
        baseUrl = baseUrl.replace("image:", "");
        baseUrl = baseUrl.replace("read:", "");

        loadDataWithBaseURL(baseUrl, data, mimeType, encoding, baseUrl);
    }

    public void loadUrlWithHeaders(final String url, Map<String, String> additionalHeaders) {
        loadUrl(url, additionalHeaders);
    }

    /**
     * 已有历史记录（至少加载过一个页面）
     */
    public boolean hasHistory() {
        return copyBackForwardList().getSize() > 0;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Loads the stored showUrl once for a lazily loaded tab, then clears the flag so later calls
     * do nothing.
     */
    public void restoreSession() {
        if (getSession().isLazyLoad()) {
            if (showUrl != null) loadUrl(showUrl);
            getSession().setLazyLoad(false);
        }
    }

    /**
     * Detaches from the parent before the WebView is destroyed. Disabling JavaScript also records
     * JS_ENABLED as false in the session prefs, and the load log's URL list is emptied.
     */
    @Override
    public void destroy() {
        ViewParent parent = getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(this);
        }

        stopLoading();
        setJsEnabled(false);

        clearHistory();

        clearAnimation();
        removeAllViews();

        if (log != null)
            log.getUrls().clear();

        super.destroy();
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    /**
     * Created on first use, as are getLog and getSession below, so none of them returns null.
     */
    public ConsoleLog getConsole() {
        if (console == null) console = new ConsoleLog();
        return console;
    }

    public LoadRecord getLog() {
        if (log == null) log = new LoadRecord();
        return log;
    }

    public BrowserPrefs getSession() {
        if (session == null) session = new BrowserPrefs();
        return session;
    }

    /**
     * Prefers the URL set through setShowUrl over WebView's current URL; reload relies on this.
     */
    public String getShowUrl() {
        return showUrl != null ? showUrl : super.getUrl();
    }

    @Override
    public String getTitle() {
        return title != null ? title : super.getTitle();
    }

    /**
     * Returns the client stored by setWebChromeClient, or null until one is set; getWebViewClient
     * below works the same way.
     */
    @Override
    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    @Override
    public WebViewClient getWebViewClient() {
        return webViewClient;
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    /**
     * Plain loads do not call applyUrlSettings, so the user agent and image setting from the
     * previous load stay in effect.
     */
    @Override
    public void loadUrl(String url) {
        if (!interceptSpecialUrl(url)) {
            super.loadUrl(url);
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // Per-URL settings go first so that a User-Agent header can then replace the agent.
        applyUrlSettings(url);
        if (additionalHttpHeaders != null && additionalHttpHeaders.containsKey("User-Agent")) { // 页面给的 UA 优先于网站设置
            getSettings().setUserAgentString(additionalHttpHeaders.get("User-Agent"));
        }
        if (!interceptSpecialUrl(url)) {
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

    /**
     * Every scroll position change is reported to the listener along with the old and new offsets.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (browserListener != null)
            browserListener.onWebViewScroll(this, l, t, oldl, oldt);
    }

    /**
     * Lets a nested-scrolling parent take part in vertical drags. The parent is offered each delta
     * first; the rest is split into what this view can scroll and what is left over at the top
     * edge, and the parent gets the leftover. When the parent moves the view, the resulting
     * offsets are added to later events so WebView's scrolling does not jump.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean res = false;
        // Copy taken before the offset shift below; the MOVE path shifts it by this step's offsets
        // and hands it to WebView.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        int action = event.getActionMasked();

        // A new gesture starts with no accumulated offset.
        if (action == MotionEvent.ACTION_DOWN)
            totalOffsetY = 0;

        int y = (int) event.getY();
        int x = (int) event.getX();
        // Shifting the live event by the accumulated offset keeps WebView's view of the drag
        // continuous while the parent moves the view; x and y above stay unshifted for the delta
        // math.
        event.offsetLocation(0, totalOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                lastX = x;
                scrollConsumed[1] = 0;
                scrollOffset[1] = 0;
                scrollAdjusted = false;
                multiTouch = false;
                // Gestures are reported ready only when injection is off; a second pointer later
                // withdraws readiness.
                browserListener.setGestureReady(!injectEnabled);
                res = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                res = super.onTouchEvent(event);
                nestedScrollStarted = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaY = lastY - y;

                // Nested scrolling starts only for single-pointer drags that are more vertical
                // than horizontal, and only once per gesture.
                if (!multiTouch && !nestedScrollStarted && Math.abs(deltaY) > Math.abs(lastX - x)) {
                    startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                    nestedScrollStarted = true;
                }

                // Example: lastY 500 and y 480 give deltaY 20; if the parent consumes 8, then 12
                // remain for this view.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    totalOffsetY += scrollOffset[1];
                }

                int scrollY = getScrollY();
                // lastY stores y minus the parent-induced shift, so the next delta leaves out the
                // view's own movement.
                lastY = y - scrollOffset[1];

                // Only the top edge is clamped here: with scrollY 0 and deltaY -20, newScrollY
                // stays 0, dyConsumed is 0, and all of the -20 goes to the parent as unconsumed.
                int newScrollY = Math.max(0, scrollY + deltaY);
                int dyConsumed = newScrollY - scrollY;
                int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    totalOffsetY += scrollOffset[1];
                }

                // With no parent involvement, the tracked event goes to WebView unchanged. The
                // first parent-affected move also delivers it once; later parent-affected moves
                // send WebView a fresh MOVE at the raw x and y with time 0.
                if (scrollConsumed[1] == 0 && scrollOffset[1] == 0) {
                    if (scrollAdjusted) {
                        scrollAdjusted = false;
                        res = super.onTouchEvent(trackedEvent);
                    } else {
                        res = super.onTouchEvent(trackedEvent);
                    }
                } else if (!scrollAdjusted) {
                    scrollAdjusted = true;
                    res = super.onTouchEvent(trackedEvent);
                } else {
                    trackedEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0);
                    res = super.onTouchEvent(trackedEvent);
                }
                trackedEvent.recycle();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger rules out nested scrolling for the rest of the gesture.
                multiTouch = true;
                browserListener.setGestureReady(false);
                res = super.onTouchEvent(event);
                break;
            default:
                res = super.onTouchEvent(event);
                break;
        }

        return res;
    }

    /**
     * Follows the same path as loads: per-URL settings are reapplied and special URLs are handled
     * again. WebView's own reload runs only for other URLs, and nothing happens when there is no
     * URL.
     */
    @Override
    public void reload() {
        String currentUrl = getShowUrl();
        if (currentUrl != null) {
            applyUrlSettings(currentUrl);
            if (!interceptSpecialUrl(currentUrl)) {
                super.reload();
            }
        }
    }

    /**
     * Sets the per-URL user agent and turns automatic image loading off whenever shouldBlockImages
     * says so; subclasses may replace this.
     */
    public void applyUrlSettings(String url) {
        WebSettings webSettings = getSettings();
        String ua = AppSettings.getInstance().getUserAgent(url);
        webSettings.setUserAgentString(ua);
        webSettings.setLoadsImagesAutomatically(!shouldBlockImages(url));
    }

    public void setBrowserListener(BrowserCallback newListener) {
        this.browserListener = newListener;
    }

    public void setFinish(boolean isFinished) {
        finished = isFinished;
    }

    public void setGestureDetector(GestureDetector newListener) {
        this.gestureDetector = newListener;
    }

    public void setInject(boolean inject) {
        injectEnabled = inject;
    }

    /**
     * Also stores the choice under JS_ENABLED in the session prefs.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setJsEnabled(boolean jsEnabled) {
        getSettings().setJavaScriptEnabled(jsEnabled);
        getSession().putBool("JS_ENABLED", jsEnabled);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    public void setShowUrl(String mShowUrl) {
        this.showUrl = mShowUrl;
    }

    public void setTitle(String mTitle) {
        this.title = mTitle;
    }

    @Override
    public void setWebChromeClient(WebChromeClient mWebChromeClient) {
        this.webChromeClient = mWebChromeClient;
        super.setWebChromeClient(mWebChromeClient);
    }

    @Override
    public void setWebViewClient(WebViewClient mWebViewClient) {
        this.webViewClient = mWebViewClient;
        super.setWebViewClient(mWebViewClient);
    }

    /**
     * Shows the selection menu, customised when the display setting asks for it; a call that
     * arrives while the flag is set returns null instead of starting a second mode.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        ActionMode camode = null;
        if (!ThemeSettings.isInActionMode()) {
            ThemeSettings.setInActionMode(true);
            camode = super.startActionMode(callback);
            if (DisplaySettings.getInstance().isCustomizeActionMenu()) {
                camode = customizeActionMode(camode);
            }
            // 只防止同一次选择里重复进入（1 参数版本会转到 2 参数版本），之后的选择照常开始
            ThemeSettings.setInActionMode(false);
        }
        return camode;
    }

    /**
     * Same guard and customisation as the one-argument form, for typed action modes.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        ActionMode camode = null;
        if (!ThemeSettings.isInActionMode()) {
            ThemeSettings.setInActionMode(true);
            camode = super.startActionMode(callback, type);
            if (DisplaySettings.getInstance().isCustomizeActionMenu()) {
                camode = customizeActionMode(camode);
            }
            // 只防止同一次选择里重复进入（1 参数版本会转到 2 参数版本），之后的选择照常开始
            ThemeSettings.setInActionMode(false);
        }
        return camode;
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll();
    }
}
