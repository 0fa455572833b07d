/*
 * Carries out browser-level actions for an activity on behalf of a BrowserCallback controller:
 * HTTP auth prompts, saving pages as web archives or MHT files, switching JavaScript across pages,
 * syncing the title bar with scrolling, user-agent choice, and saving or restoring the tab tree.
 * Most methods walk the shared TabList, where each Tab holds a list of BrowserWebView pages
 * identified by a long view tag, so setTabs must be called before any of them. restoreTabs
 * rebuilds lazily loaded pages, sets the restoring flag and then calls clearTabs, which consumes
 * that flag once. Navigation itself is handed back to the controller.
 */
package cn.zalnevik.browser.action;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.activity.SettingActivity;
import cn.zalnevik.browser.activity.UaSettingActivity;
import cn.zalnevik.browser.adapter.OverlayHelper;
import cn.zalnevik.browser.adapter.TabPagerAdapter;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.browser.tab.ItemGroup;
import cn.zalnevik.browser.tab.NameValue;
import cn.zalnevik.browser.tab.Tab;
import cn.zalnevik.browser.tab.TabGroup;
import cn.zalnevik.browser.tab.TabList;
import cn.zalnevik.browser.view.AddressBar;
import cn.zalnevik.browser.view.BrowserToolbar;
import cn.zalnevik.browser.view.SlidePanelView;
import cn.zalnevik.browser.view.StartPageView;
import cn.zalnevik.browser.viewpager.TabViewPager;
import cn.zalnevik.browser.viewpager.TouchViewPager;
import cn.zalnevik.browser.widget.CountdownPopup;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.data.ShortcutSync;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.data.script.ArchiveScript;
import cn.zalnevik.script.SpeechScript;
import cn.zalnevik.settings.AppConfig;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.DisplaySettings;
import cn.zalnevik.settings.HistorySettings;
import cn.zalnevik.settings.LayoutSettings;
import cn.zalnevik.storage.StorageDao;
import cn.zalnevik.helper.DialogPrompts;
import cn.zalnevik.helper.DownloadHelper;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.helper.UpdateChecker;
import cn.zalnevik.io.AppFlags;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.SearchHistory;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.io.UrlSchemes;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.jsbridge.BrowserWebView;
import cn.zalnevik.model.CustomItem;
import cn.zalnevik.model.config.ThemeSettings;
import cn.zalnevik.view.dialog.AlertBuilder;
import cn.zalnevik.view.dialog.ListDialog;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserActions
{
    private Activity activity;
    private BrowserCallback controller;
    private PermissionHelper permissions;

    private TabList tabs;
    /**
     * Remembers the last requested keep-screen-on state so setKeepScreenOn only touches window
     * flags when that state changes.
     */
    private boolean keepScreenOn = false;
    /**
     * Set by restoreTabs and consumed once by clearTabs, which returns false when it is not set.
     */
    private boolean restoring = false;

    public BrowserActions(Activity activity, PermissionHelper permissions, BrowserCallback controller)
    {
        this.activity = activity;
        this.permissions = permissions;
        this.controller = controller;
    }

    /**
     * Prompts for credentials for host, pre-filling the username stored in StorageDao under that
     * host, and answers the HttpAuthHandler with proceed on confirm or cancel otherwise.
     */
    private void showAuthDialog(final HttpAuthHandler handler, final String host)
    {
        final StorageDao sharedDao = StorageDao.getInstance();

        final String savedUsername = sharedDao.getValue(host, "HTTP_AUTH_USERNAME");
        final AlertBuilder builder = new AlertBuilder(activity);

        builder.setTitle("登录");
        builder.setMessage("请输入用户名");
        if (!TextUtils.isEmpty(savedUsername))
            builder.setInputText(savedUsername);
        builder.setMaxLength(16);
        builder.setSecondInputHint("请输入密码");
        builder.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        builder.setCallback(new AlertBuilder.DialogCallback()
        {
            @Override
            public void onConfirm()
            {
                String username = builder.getInputText();
                String password = builder.getSecondInputText();
                // Writes the username back only when it differs from the stored one; the password
                // goes straight to the handler and is not stored here.
                if (!username.equals(savedUsername))
                    sharedDao.put(host, "HTTP_AUTH_USERNAME", username);
                handler.proceed(username, password);
            }

            @Override
            public void onCancel()
            {
                handler.cancel();
            }

            @Override
            public void onNeutral() {}
        });
        // Back or an outside tap skips onCancel, so the request has to be cancelled here as
        // well.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                handler.cancel();
            }
        });
        builder.show();
    }

    /**
     * Writes the page as a web archive to path, then has WebArchiveExtractor.extractAll unpack it
     * against the page URL; on success it toasts and, unless sharing is disabled, offers a share
     * prompt. The callback value is ignored, so success is judged only by the extractor.
     */
    private void saveArchive(final WebView view, final String path)
    {
        view.saveWebArchive(path, false, new ValueCallback<String>()
        {
            @Override
            public void onReceiveValue(String value)
            {
                WebArchiveExtractor extractor = new WebArchiveExtractor(activity);
                if (extractor.extractAll(view.getUrl(), path))
                {
                    ToastUtils.show(activity, R.string.toast_save_success);
                    if (!ThemeSettings.isSharingDisabled())
                    {
                        // appChooser is true only when AppFlags.isFeatureEnabled and the AppConfig
                        // install check both return true.
                        boolean appChooser = AppFlags.isFeatureEnabled()
                                && AppConfig.getInstance().isCoolapkInstalled();
                        new ShareHelper(activity).shareAppInfo(appChooser);
                    }
                }
            }
        });
    }

    /**
     * Launches the package's app in a new task; when the package has no launch intent, falls back
     * to the in-app download path.
     */
    private void openAppByPackage(String url, String packageName)
    {
        PackageManager packageManager = activity.getPackageManager();
        Intent appIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (appIntent != null)
        {
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(appIntent);
        }
        else
        {
            downloadFile(url);
        }
    }

    /**
     * Sends url to handleUrl with "meta:download" as the target; unless url equals that target,
     * handleUrl opens "meta:download" in the current page, still subject to the storage permission
     * check.
     */
    private void downloadFile(String url)
    {
        handleUrl(url, "meta:download");
    }

    /**
     * Tries to launch the package named here; falls back to downloadFile when it has no launch
     * intent.
     */
    private void openDownloadManager(String url)
    {
        PackageManager packageManager = activity.getPackageManager();
        Intent downloadIntent = packageManager.getLaunchIntentForPackage("com.android.providers.downloads.ui");
        if (downloadIntent != null)
        {
            downloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(downloadIntent);
        }
        else
        {
            downloadFile(url);
        }
    }

    private void openUaSettings()
    {
        IntentUtil.startActivity(activity, UaSettingActivity.class);
    }

    /**
     * Serialises the tab tree to JSON: the root "position" is the current tab index and "array"
     * holds one object per tab with its own index and an "array" of pages, each with its long tag
     * as "id" and its session's JS_ENABLED flag (default true). Example: one tab at index 0 with
     * page tag 7 gives
     * {"position":0,"array":[{"position":0,"array":[{"id":7,"jsEnabled":true}]}]}. Returns null if
     * building the JSON throws.
     */
    public String saveTabsState()
    {
        String result;
        try
        {
            JSONObject root = new JSONObject();
            root.put("position", tabs.current);

            JSONArray array = new JSONArray();
            for (Tab tab : tabs.tabs)
            {
                JSONObject object = new JSONObject();
                object.put("position", tab.getIndex());

                JSONArray subs = new JSONArray();
                List<BrowserWebView> list = tab.getPages();
                for (BrowserWebView browser : list)
                {
                    JSONObject o = new JSONObject();
                    // Every page tag must be a boxed Long; the cast unboxes it.
                    o.put("id", (long) browser.getTag());
                    o.put("jsEnabled", browser.getSession().getBoolean("JS_ENABLED", true));
                    subs.put(o);
                }
                object.put("array", subs);
                array.put(object);
            }
            root.put("array", array);
            result = root.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Prepends a statement that creates a global metax object if absent and sets metax.URL to url,
     * then appends js without its "javascript:" prefix. The 11-character prefix is cut without
     * checking, so js must start with it or substring throws. Example: url "a.com", js
     * "javascript:f()" gives if(!metax) var metax={};metax.URL="a.com";f().
     */
    public String wrapScript(String url, String js)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("if(!metax) var metax={};metax.URL=\"%s\";", url));

        js = js.substring("javascript:".length());
        builder.append(js);
        return builder.toString();
    }

    public String joinUrls(String host, JSONArray list)
    {
        List<String> data = new ArrayList<>();
        try
        {
            for (int i = 0; i < list.length(); i++)
            {
                String url = list.getString(i);
                if (!url.contains(host))
                    url = UrlUtils.normalize(url);
                // Duplicates are checked after normalising, so two forms that normalise to the
                // same URL collapse into one.
                if (!data.contains(url))
                    data.add(url);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if (data.size() == 0)
            return null;

        String link = "";
        for (int i = 0; i < data.size(); i++)
            link += data.get(i) + ",";

        return link;
    }

    /**
     * Same collection as joinUrls but without normalising or joining; returns an empty list rather
     * than null when nothing was read.
     */
    public List<String> parseStringList(JSONArray list)
    {
        List<String> data = new ArrayList<>();
        try
        {
            for (int i = 0; i < list.length(); i++)
            {
                String url = list.getString(i);
                if (!data.contains(url))
                    data.add(url);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return data;
    }

    public void showDonateDialog(View view)
    {
        new DialogPrompts(activity).showDonateDialog(controller, view);
    }

    /**
     * Moves the title bar to translation and scrolls the page linearly in proportion: the bar's
     * travel (shadow height minus bar height) maps onto the scroll range (scaled content height
     * minus shadow height). Example: content 3000, shadow 1000, bar 100 give range 2000 and travel
     * 900, so translation 450 scrolls to y 1000.
     */
    public void syncScrollTranslation(View shadow, View titleBar, BrowserWebView browser, float translation)
    {
        if (browser == null)
            return;

        titleBar.setTranslationY(translation);

        int contentHeight = (int) (browser.getContentHeight() * browser.getScale());
        int viewHeight = shadow.getHeight();
        int scroll = contentHeight - viewHeight;
        int distance = viewHeight - titleBar.getHeight();
        browser.scrollTo(0, (int) (scroll * translation / distance));
    }

    /**
     * Reverse of syncScrollTranslation: maps scroll y to a bar offset with integer maths,
     * multiplying before dividing. Example: content 3000, shadow 1000, bar 100, y 1000 give 900 *
     * 1000 / 2000 = 450.
     */
    public void syncTitleBar(View shadow, View titleBar, BrowserWebView browser,
                             int x, int y, int oldx, int oldy)
    {
        int contentHeight = (int) (browser.getContentHeight() * browser.getScale());
        int height = shadow.getHeight();
        int titleBarHeight = titleBar.getHeight();
        // Only pages more than twice the view height move the bar; shorter pages leave it as it
        // is, and the guard also keeps the divisor positive.
        if (contentHeight > height * 2)
        {
            titleBar.setTranslationY((height - titleBarHeight) * y / (contentHeight - height));
        }
    }

    public void showCountdownPopup(View shadow, String text, int seconds, String actionJson)
    {
        new CountdownPopup(activity)
                .setCallback(controller)
                .setText(text)
                .setActionJson(actionJson)
                .setSeconds(seconds)
                .show(shadow);
    }

    /**
     * Applies the user agent that AppSettings assigns to the page's current URL and reloads, so
     * the new string is sent on the next request.
     */
    public void refreshUserAgent(WebView browser)
    {
        String url = browser.getUrl();
        String ua = AppSettings.getInstance().getUserAgent(url);
        browser.getSettings().setUserAgentString(ua);
        browser.reload();
    }

    /**
     * Restricted sessions refuse authentication at once; other pages get the credential dialog.
     * browser must be a BrowserWebView for the cast.
     */
    public void handleAuth(WebView browser, HttpAuthHandler handler, String host, String realm)
    {
        if (((BrowserWebView) browser).getSession().isRestricted())
            handler.cancel();
        else
            showAuthDialog(handler, host);
    }

    /**
     * Needs storage permission, a non-null view and an external cache directory that exists or can
     * be created. The archive is named after the sanitised title, and only the entry for url is
     * extracted via extractOne, with a toast on success; unlike archivePage, no script runs first
     * and no share prompt follows.
     */
    public void saveArchiveIfAllowed(final WebView browser, final String url)
    {
        if (!permissions.checkStoragePermission() || browser == null)
            return;

        if (!StoragePaths.ensureDirectory(StoragePaths.externalCacheDir))
            return;

        final String path = StoragePaths.externalCacheDir + "/" + UrlUtils.sanitizeFileName(browser.getTitle());
        browser.saveWebArchive(path, false, new ValueCallback<String>()
        {
            @Override
            public void onReceiveValue(String value)
            {
                WebArchiveExtractor extractor = new WebArchiveExtractor(activity);
                if (extractor.extractOne(url, path))
                    ToastUtils.show(activity, R.string.toast_save_success);
            }
        });
    }

    /**
     * Does nothing when AppConfig reports isPlay; otherwise wires the permissions, the download
     * listener and the controller as prompt listener, and passes the negated isAudit flag to the
     * check.
     */
    public void checkUpdate(DownloadHelper.DownloadStartListener listener)
    {
        if (!AppConfig.getInstance().isPlay())
        {
            UpdateChecker checker = new UpdateChecker(activity);
            checker.setPermissions(permissions);
            checker.setDownloadListener(listener);
            checker.setPromptListener(controller);
            checker.checkUpdate(!AppConfig.getInstance().isAudit());
        }
    }

    /**
     * Applies the change only when pageTag still matches the current page, so updates sent by
     * background pages are dropped.
     */
    public void setToolbarItem(BrowserToolbar toolbar, long pageTag, String key, String json)
    {
        BrowserWebView browser = tabs.currentWebView();
        if (browser != null && (long) browser.getTag() == pageTag)
            toolbar.handleNavigation(key, json);
    }

    public void clearCache(BrowserWebView browser)
    {
        if (browser == null)
            return;

        // The true argument also deletes the WebView's disk cache files, not only the in-memory
        // cache.
        browser.clearCache(true);
    }

    public void injectScript(BrowserWebView browser, String script)
    {
        if (browser == null)
            return;

        browser.evaluateScript(script, null);
    }

    /**
     * No-op when JavaScript is forced on globally or there is no page; setJsEnabled is called only
     * when the state actually changes.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setJsEnabledIfAllowed(BrowserWebView browser, boolean enabled)
    {
        if (DisplaySettings.getInstance().isJsAlwaysOn() || browser == null)
            return;

        WebSettings settings = browser.getSettings();
        boolean value = settings.getJavaScriptEnabled();
        if (value != enabled)
            browser.setJsEnabled(enabled);
    }

    /**
     * Runs javascript in every page of every tab, first switching JavaScript on wherever it is off
     * so the script can run. When each evaluation returns, JavaScript is switched off again unless
     * the page is the current one, its session is restricted or JS is always on; a page that had
     * JS on before can therefore end up with it off. A current page must exist, since its tag is
     * read at once.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void applyMetaScript(final String javascript)
    {
        final boolean jsAlwaysOn = DisplaySettings.getInstance().isJsAlwaysOn();
        // Captured once before any script runs, so switching tabs while callbacks are pending does
        // not change which page keeps JavaScript.
        final long currentTabId = (long) tabs.currentWebView().getTag();

        for (final Tab tab : tabs.tabs)
        {
            List<BrowserWebView> list = tab.getPages();
            for (final BrowserWebView browser : list)
            {
                WebSettings settings = browser.getSettings();
                if (!settings.getJavaScriptEnabled())
                    browser.setJsEnabled(true);

                browser.evaluateScript(javascript, new ValueCallback<String>()
                {
                    @Override
                    public void onReceiveValue(String value)
                    {
                        boolean isCurrent = currentTabId == ((long) browser.getTag());
                        boolean hasRestricted = browser.getSession().isRestricted();

                        boolean shouldEnabled = isCurrent || hasRestricted || jsAlwaysOn;
                        if (!shouldEnabled)
                            browser.setJsEnabled(false);
                    }
                });
            }
        }
    }

    public void setRestoring(boolean restoring)
    {
        this.restoring = restoring;
    }

    public void setTabs(TabList tabs)
    {
        this.tabs = tabs;
    }

    /**
     * Same current-page guard as setToolbarItem, applied to the address bar's top-right item.
     */
    public void setAddressBarItem(AddressBar addressBar, long pageTag, String key, String json)
    {
        BrowserWebView browser = tabs.currentWebView();
        if (browser != null && (long) browser.getTag() == pageTag)
            addressBar.setTopRightObject(key, json);
    }

    /**
     * Rebuilds tabs from TabStateStore, or opens the home page when no state is saved. Each saved
     * group becomes a Tab whose pages are new BrowserWebViews set up through the controller with
     * the stored URL and title and marked lazy-load, so they do not load at once. Then the current
     * tab index, tab pager, side panel and toolbar window count are synced.
     */
    public void restoreTabs(TabViewPager viewPager, SlidePanelView panel, BrowserToolbar toolbar)
    {
        TabStateStore store = new TabStateStore();
        TabGroup root = store.loadState();
        if (root == null)
        {
            openStartPage();
            return;
        }

        List<ItemGroup> list = root.items;
        for (ItemGroup group : list)
        {
            List<NameValue> children = group.entries;
            List<BrowserWebView> browsers = new ArrayList<>();
            for (NameValue nameValue : children)
            {
                BrowserWebView browser = new BrowserWebView(activity);
                String url = nameValue.key;
                controller.setupWebView(browser, url, true, false, true);
                browser.setShowUrl(url);
                browser.setTitle(nameValue.value);
                browser.getSession().setLazyLoad(true);

                browsers.add(browser);
            }
            TabPagerAdapter navigator = new TabPagerAdapter(browsers);
            TouchViewPager touchView = new TouchViewPager(activity, controller);
            touchView.setAdapter(navigator);
            // The group's index is both the pager's selected page and the Tab's index, so
            // saveTabsState writes it back as that tab's "position".
            touchView.setCurrentItem(group.index);

            Tab tab = new Tab();
            tab.setIndex(group.index);
            tab.setPages(browsers);
            tab.setNavigator(navigator);
            tab.setView(touchView);
            tabs.add(tab);
        }
        // The restored current index has to be set before the pager, panel and toolbar below are
        // synced to it.
        tabs.current = root.index;
        tabs.reload();
        viewPager.setCurrentItem(tabs.current);
        panel.setSelected(tabs.current);
        panel.refresh();
        toolbar.setWindow(tabs.size());

        // Only the current page restores its session now; restoring is set and then consumed right
        // away by clearTabs.
        BrowserWebView browser = tabs.currentWebView();
        if (browser != null)
        {
            browser.restoreSession();
            setRestoring(true);
            clearTabs();
        }
    }

    /**
     * Starts the system text-to-speech settings by action string; any failure to start shows an
     * unsupported toast.
     */
    public void openTtsSettings()
    {
        try
        {
            activity.startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
        }
        catch (Exception e)
        {
            ToastUtils.show(activity, R.string.toast_not_support_tts);
        }
    }

    /**
     * Chooses by the configured downloader: null takes the in-app download path, an empty string
     * the downloads app, and any other value is launched as a package name.
     */
    public void openExternal(String url)
    {
        String downloadApp = DisplaySettings.getInstance().getDownloader();
        if (downloadApp == null)
        {
            downloadFile(url);
        }
        else if ("".equals(downloadApp))
        {
            openDownloadManager(url);
        }
        else
        {
            openAppByPackage(url, downloadApp);
        }
    }

    /**
     * Does nothing without storage permission or with an empty handledUrl. When handledUrl equals
     * originUrl the page reloads; otherwise handledUrl opens in the current page. originUrl must
     * be non-null.
     */
    public void handleUrl(String originUrl, String handledUrl)
    {
        if (!permissions.checkStoragePermission() || TextUtils.isEmpty(handledUrl))
            return;

        if (originUrl.equals(handledUrl))
        {
            controller.reloadPage();
        }
        else if (UrlSchemes.isJavascriptUrl(handledUrl))
        {
            controller.openUrlInCurrent(handledUrl);
        }
        else if (UrlUtils.isInternalUrl(originUrl))
        {
            controller.openUrlInCurrent(handledUrl);
        }
        else
        {
            controller.openUrlInCurrent(handledUrl);
        }
    }

    /**
     * Skipped when AppConfig reports isPlay; otherwise DialogPrompts shows the dialog later with
     * this object passed along.
     */
    public void showTtsSettingsDialog(View view)
    {
        if (!AppConfig.getInstance().isPlay())
        {
            new DialogPrompts(activity).showTtsSettingsDialogLater(this, view);
        }
    }

    /**
     * Pages whose URL fails isValidUrl get a not-loaded toast. With storage permission and a
     * usable download directory, the archive is saved as the sanitised title plus ".mht", and the
     * toast is shown when WebView calls back.
     */
    public void saveMht(WebView browser)
    {
        if (!UrlUtils.isValidUrl(browser.getUrl()))
        {
            ToastUtils.show(activity.getString(R.string.toast_no_load_complete));
            return;
        }

        if (permissions.checkStoragePermission() && StoragePaths.ensureDirectory(StoragePaths.downloadDir))
        {
            String path = StoragePaths.downloadDir + "/" + UrlUtils.sanitizeFileName(browser.getTitle()) + ".mht";
            browser.saveWebArchive(path, false, new ValueCallback<String>()
            {
                @Override
                public void onReceiveValue(String value)
                {
                    ToastUtils.show(activity.getString(R.string.toast_mht_save_success));
                }
            });
        }
    }

    /**
     * Unless JavaScript is forced on, switches it on for webView and off for every other page that
     * has it on and is not restricted; afterwards, apart from webView, only restricted pages can
     * still have JavaScript on.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void enableJsForTab(BrowserWebView webView)
    {
        if (DisplaySettings.getInstance().isJsAlwaysOn())
            return;

        webView.setJsEnabled(true);

        long currentId = (long) webView.getTag();
        for (Tab tab : tabs.tabs)
        {
            List<BrowserWebView> list = tab.getPages();
            for (BrowserWebView page : list)
            {
                boolean jsEnabled = page.getSettings().getJavaScriptEnabled();
                boolean hasRestricted = page.getSession().isRestricted();

                // 禁用非当前标签的JS
                long otherId = (long) page.getTag();
                if (currentId != otherId
                        && jsEnabled && !hasRestricted)
                    page.setJsEnabled(false);
            }
        }
    }

    /**
     * Re-themes every start page held by a page. The value passed to setLight is true when night
     * mode is on, or when a "meta:home" image exists and the layout has a light background. When
     * enabled is true, the overlay is reset first and each start page also updates its mask.
     */
    public void refreshNightMode(boolean enabled)
    {
        if (enabled)
            OverlayHelper.reset();

        LayoutSettings settings = LayoutSettings.getInstance();
        boolean lightMode = settings.isImageExists("meta:home");
        boolean dayMode = ThemeSettings.isNightMode()
                || (lightMode && settings.isLightBackground());

        for (Tab tab : tabs.tabs)
        {
            List<BrowserWebView> list = tab.getPages();
            for (BrowserWebView browser : list)
            {
                // A start page is found as the web view's first child; pages showing normal web
                // content have no such child and are skipped.
                View child = browser.getChildAt(0);
                if (child == null
                        || !(child instanceof StartPageView))
                    continue;

                StartPageView view = (StartPageView) child;
                view.setLight(dayMode);
                if (enabled)
                    view.updateMask();
            }
        }
    }

    /**
     * Posts requestNextSpeech to the UI thread so callers on any thread can ask for the next
     * speech script.
     */
    public void requestNextSpeechOnUiThread()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                requestNextSpeech();
            }
        });
    }

    /**
     * Parses an intent: URI; a syntax error returns false so the caller can handle the URL another
     * way. On success the URI is recorded in search history with the blank title when history is
     * on, and the intent is handed to the controller.
     */
    public boolean openIntentUri(String intentUrl)
    {
        Intent intent;
        try
        {
            intent = Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME);
        }
        catch (URISyntaxException e)
        {
            return false;
        }

        if (HistorySettings.getInstance().isHistoryEnabled())
        {
            SearchHistory.record(intentUrl, activity.getString(R.string.blank_title));
        }

        controller.openExternalApp(intent);
        return true;
    }

    /**
     * Same checks as saveArchiveIfAllowed, but ArchiveScript runs in the page first, and the
     * archive is saved only when that script returns, through saveArchive, which extracts every
     * entry and can offer sharing.
     */
    public void archivePage(final BrowserWebView webView)
    {
        if (permissions.checkStoragePermission() && webView != null
                && StoragePaths.ensureDirectory(StoragePaths.externalCacheDir))
        {
            final String path = StoragePaths.externalCacheDir + "/" + UrlUtils.sanitizeFileName(webView.getTitle());
            webView.evaluateScript(ArchiveScript.getInstance().getScript(), new ValueCallback<String>()
            {
                @Override
                public void onReceiveValue(String value)
                {
                    saveArchive(webView, path);
                }
            });
        }
    }

    /**
     * Only pages whose URL is not internal are changed; internal pages keep their nested scrolling
     * setting.
     */
    public void setNestedScrolling(boolean enabled)
    {
        for (Tab tab : tabs.tabs)
        {
            List<BrowserWebView> list = tab.getPages();
            for (BrowserWebView view : list)
            {
                String url = view.getUrl();
                if (!UrlUtils.isInternalUrl(url))
                    view.setNestedScrollingEnabled(enabled);
            }
        }
    }

    public void requestNextSpeech()
    {
        String url = SpeechScript.getInstance().getNextSpeechScript();
        controller.injectScript(url);
    }

    /**
     * Window flags change only on a real transition, so repeated calls with the same value do
     * nothing.
     */
    public void setKeepScreenOn(boolean keep)
    {
        if (!keepScreenOn && keep)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else if (keepScreenOn && !keep)
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        keepScreenOn = keep;
    }

    /**
     * One-shot after restoreTabs: clears the flag first, reloads the tab list, then empties each
     * tab's pager and notifies its adapter. Every tab's view must be a TouchViewPager for the
     * cast.
     */
    public boolean clearTabs()
    {
        if (!restoring)
            return false;

        setRestoring(false);
        tabs.reload();
        for (Tab tab : tabs.tabs)
        {
            TouchViewPager viewPager = (TouchViewPager) tab.getView();
            viewPager.removeAllViews();
            tab.getNavigator().notifyDataSetChanged();
        }
        return true;
    }

    public void openStartPage()
    {
        // Opens the configured homepage in a new tab through the controller.
        String url = LayoutSettings.getInstance().getHomepage();
        controller.openNewTab(url);
    }

    /**
     * No-op unless the overlay is active; turning it off then re-themes the start pages.
     */
    public void disableLightMode()
    {
        if (OverlayHelper.isActive())
        {
            OverlayHelper.setActive(false);
            refreshLightMode();
        }
    }

    /**
     * Resets the overlay and flushes ShortcutSync before each start page refreshes its theme.
     */
    public void refreshLightMode()
    {
        OverlayHelper.reset();
        ShortcutSync.getInstance().flush();
        for (Tab tab : tabs.tabs)
        {
            List<BrowserWebView> list = tab.getPages();
            for (BrowserWebView browser : list)
            {
                View child = browser.getChildAt(0);
                if (child == null
                        || !(child instanceof StartPageView))
                    continue;

                StartPageView view = (StartPageView) child;
                view.refreshTheme();
            }
        }
    }

    public void openSettings()
    {
        // Without storage permission nothing opens.
        if (permissions.checkStoragePermission())
            activity.startActivity(new Intent(activity, SettingActivity.class));
    }

    /**
     * Lists every stored user agent plus a final entry for the UA settings screen at index count,
     * checking the one whose id matches the current selection. Example: three agents give four
     * labels; positions 0 to 2 store that item's id, reset the current URL and reload, and
     * position 3 opens the settings screen.
     */
    public void showUaChooser()
    {
        final List<CustomItem> items = UserAgentDao.getInstance().listAll(true);
        final int count = items.size();

        String[] labels = new String[count + 1];
        // checked has the same length as labels, so the settings entry at index count is never
        // checked.
        boolean[] checked = new boolean[count + 1];
        int current = AppSettings.getInstance().getUserAgentId();
        for (int i = 0; i < count; i++)
        {
            CustomItem item = items.get(i);
            labels[i] = item.title;
            if (item.id == current)
                checked[i] = true;
        }
        labels[count] = ResourceUtils.getString(R.string.action_ua_settings);
        ListDialog dialog = new ListDialog(activity);
        dialog.setCheckedItems(checked);
        dialog.setItems(labels, new ListDialog.OnItemClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                if (position == count)
                    openUaSettings();
                else
                {
                    CustomItem item = items.get(position);
                    AppSettings.getInstance().setUserAgentId(item.id);
                    controller.resetCurrentUrl();
                    controller.reloadPage();
                }
            }
        });
        dialog.show();
    }
}
