/*
 * Builds the browser's top bar, which shows either the page title or an editable address field and
 * routes its buttons to the controller. The fields url, title, editing, loading and covered are
 * shared by every handler, and the icons are redrawn from them through refreshIcons and the update
 * methods. Three Bookmark overrides, read from the current web view's session or pushed in through
 * setTopRightObject, replace the default look and action of the left icon, the right icon and the
 * block-count view. Most menu choices end as controller.openUrlInCurrent with a scheme string, or
 * as controller.injectScript. setListener has to be called before the first text change or
 * enterEditMode, since both call the listener.
 */
package cn.zalnevik.browser.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.activity.AdbRuleActivity;
import cn.zalnevik.activity.HostSettingActivity;
import cn.zalnevik.browser.adblock.AdFilter;
import cn.zalnevik.browser.adblock.MenuItemParser;
import cn.zalnevik.browser.adblock.PendingFlags;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.browser.tab.Bookmark;
import cn.zalnevik.browser.widget.ImageTextView;
import cn.zalnevik.constant.AppUrls;
import cn.zalnevik.helper.PageExporter;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.io.AnimPresets;
import cn.zalnevik.io.BrightnessUtils;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.SearchHistory;
import cn.zalnevik.io.StreamUtils;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.io.UrlSchemes;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.jsbridge.BrowserWebView;
import cn.zalnevik.jsbridge.CachedStream;
import cn.zalnevik.web.prefs.BrowserPrefs;
import cn.zalnevik.manager.AppInfo;
import cn.zalnevik.manager.SearchUrlBuilder;
import cn.zalnevik.database.ResourceDao;
import cn.zalnevik.helper.dao.ScriptRuleDao;
import cn.zalnevik.script.MetaScript;
import cn.zalnevik.settings.AdvancedSettings;
import cn.zalnevik.settings.AppConfig;
import cn.zalnevik.settings.SearchSettings;
import cn.zalnevik.settings.HistorySettings;
import cn.zalnevik.settings.LayoutSettings;
import cn.zalnevik.view.MetaImageView;
import cn.zalnevik.view.OptionsPopup;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.bean.ScriptItem;

import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Top bar view whose state is kept in the fields below and redrawn by the update methods; it must
 * be created with an Activity context, because the edit-mode methods cast context to Activity.
 */
@SuppressLint("ViewConstructor")
public class AddressBar extends AppBarLayout {

    private ImageView secondaryIcon;
    private MetaImageView leftIcon;
    private MetaImageView rightIcon;
    private ImageView backButton;
    private ImageTextView tabCountView;
    private LinearLayout leftContainer;
    private LinearLayout titleContainer;
    private TextView titleText;
    private AutoCompleteTextView urlInput;
    private View bottomLine;

    private BrowserWebView webView;
    private Context context;
    /**
     * Override for leftIcon, not rightIcon: it is set under the key "RIGHT" and drawn by
     * updateLeftIcon, and its callback replaces the host menu in handleGo. Null means the default
     * icon and menu.
     */
    private Bookmark topRightObject;
    /**
     * Override for rightIcon, set under "RIGHT_2"; it controls that icon's image and visibility
     * when the page is not loading.
     */
    private Bookmark topRight2Object;
    /**
     * Override for tabCountView, set under "RIGHT_3"; when it is null the ad-block icon and
     * default visibility rules apply.
     */
    private Bookmark topRight3Object;
    private BrowserCallback controller;
    private AddressBarListener listener;
    /**
     * Fixed at construction; it picks the back button's icons and action, and the block-count view
     * is only shown by default when it is true.
     */
    private boolean homeMode;
    /**
     * True between enterEditMode and exitEditMode; while set, the back button, left icon and right
     * icon act on the input field instead of the page.
     */
    private boolean editing = false;
    private boolean loading = false;
    /**
     * Set through setCovered; while true this view takes every touch and uses it only to close the
     * top overlay.
     */
    private boolean covered = false;

    /**
     * Empty string stands for the start page, because setWebView maps "meta:home" to "" and
     * isUrlEmpty compares against "".
     */
    private String url = "";
    private String title = "";
    private boolean light = false;
    private boolean configEnabled = AppConfig.getInstance().isOfficial();

    /**
     * initViews must run before initListeners, since the listeners are attached to the views it
     * looks up; refreshIcons then works with webView still null, so the back button starts from an
     * empty URL.
     */
    public AddressBar(Context context,BrowserCallback controller,
                      boolean homeMode){
        super(context);
        this.controller = controller;
        this.context = context;
        this.homeMode = homeMode;
        initViews();
        initListeners();
        refreshIcons();
        setLight(false);
    }
    //初始化视图
    public void initViews(){
        View view = LayoutInflater.from(context).inflate(R.layout.address_bar, this, true);

        leftContainer = view.findViewById(R.id.address_left);
        backButton = view.findViewById(R.id.back_btn);
        secondaryIcon = view.findViewById(R.id.address_secondary_icon);

        leftIcon = view.findViewById(R.id.address_left_icon);
        rightIcon = view.findViewById(R.id.address_right_icon);
        tabCountView = view.findViewById(R.id.tab_count);
        titleContainer = view.findViewById(R.id.address_middle);
        titleText = view.findViewById(R.id.address_title);
        urlInput = view.findViewById(R.id.address_url);
        bottomLine = view.findViewById(R.id.address_bottom_border);
    }

    //初始化监听器
    public void initListeners(){
        tabCountView.setText("0");
        setRight3Visible(false);
        titleText.setText(AppInfo.getInstance().getDefaultTitle());
        backButton.setImageResource(homeMode?R.drawable.ic_arrow_back:R.drawable.ic_input);

        //返回图标点击
        backButton.setOnClickListener(v -> {
            // In edit mode the back button becomes the search engine picker; outside it, only a
            // bar made with homeMode false goes back, so in home mode a tap does nothing.
            if (editing){
                showSearchEngineMenu(v);
            } else {
                if (!homeMode){
                    controller.goBack(false);
                }
            }
        });

        //拦截数点击
        tabCountView.setOnClickListener(v -> {
            // The ad-block menu opens only for URLs that UrlSchemes.isHttpUrl accepts.
            showAdbMenuIfNeeded();
        });

        //搜索图标点击
        leftIcon.setOnClickListener(v -> {
            // true marks a tap on the icon, which is the only case where handleGo may copy the
            // address instead of opening it.
            handleGo(v,true);
        });
        //标题框点击onClickListener
        titleText.setOnClickListener(view -> {
            controller.focusAddressBar();
        });
        //搜索框键盘点击
        urlInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                //判断是否为回车键
                if (keyCode == KeyEvent.KEYCODE_ENTER){
                    // Passing false means Enter always opens or searches the input, even when it
                    // equals the current URL.
                    handleGo(v,false);
                    handled=true;
                }
                return handled;
            }
        });

        //图标点击事件
        rightIcon.setOnClickListener(v -> {
            onActionClick();
        });

        //搜索框监听
        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            /**
             * 输入变化后触发
             * 输入内容与当前网址相同时，显示复制图标
             * 输入为空时显示取消图标，否则显示搜索图标
             * 输入为空且输入框可见时隐藏右侧图标
             */
            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                boolean isInputEmpty = TextUtils.isEmpty(input);
                if (!isInputEmpty && url.equals(input)){
                    leftIcon.setImageResource(R.drawable.k_copy);
                    rightIcon.setVisibility(VISIBLE);
                } else {
                    int resInt = isInputEmpty?R.drawable.k_cancel:R.drawable.ic_search;
                    leftIcon.setImageResource(resInt);
                     // The right icon is hidden only when the input is empty and the field is on
                     // screen; any text, or a hidden field, keeps it visible.
                     if (!isInputEmpty || urlInput.getVisibility()!=VISIBLE){
                         rightIcon.setVisibility(VISIBLE);
                     }else {
                         rightIcon.setVisibility(INVISIBLE);
                     }
                    listener.onInputChanged(s.toString());
                }
            }
        });
    }

    /**
     * 处理右侧图标点击
     * 编辑时清空输入，加载中停止加载，主页时交给控制器处理，否则刷新页面
     */
    private  void onActionClick(){
        if (editing){
            //正在搜索
            urlInput.setText("");
        } else if (loading){
            //stop
            controller.stopCurrentLoading();
        } else if (isUrlEmpty()){
            controller.goHome();
        } else {
            //refresh
            controller.reloadPage();
        }
    }

    //刷新图标
    public void refreshIcons(){
        updateBackButton();
        updateLeftIcon();
        updateRightIcon();
    }

    /**
     * Example: an override with a non-null icon shows that image from its URL; an override with a
     * null icon, or no override, shows the k_more drawable.
     */
    private void updateLeftIcon(){
        if (topRightObject!=null && topRightObject.icon!=null){
            leftIcon.setImageUrl(topRightObject.icon);
        } else {
            leftIcon.setImageResource(R.drawable.k_more);
        }
    }

    private void updateRightIcon(){
        // While loading, only the image changes to the stop icon; visibility is left as it is, so
        // an override that hid the icon keeps it hidden.
        if (loading){
            rightIcon.setImageResource(R.drawable.k_close);
        } else {
            updateRight2Visibility();
            if (topRight2Object!=null && topRight2Object.icon!=null){
                rightIcon.setImageUrl(topRight2Object.icon);
            }else{
                // On the start page the default image is home search; on any other page it is
                // refresh, which matches onActionClick's goHome and reload branches.
                int imageRes = isUrlEmpty()?R.drawable.ic_home_search:R.drawable.k_refresh;
                rightIcon.setImageResource(imageRes);
            }
        }
    }

    /**
     * Visibility is decided first, then the image: an override icon is tinted with the text color
     * for the current light setting, otherwise the ad-block icon is restored.
     */
    private void updateRight3Icon(){
        updateRight3Visibility();
        if (topRight3Object!=null && topRight3Object.icon!=null){
            tabCountView.setImageUrl(topRight3Object.icon);
            int color = ResourceUtils.getTextColor(light);
            tabCountView.setColorFilter(color);
        } else {
            resetRight3Icon();
        }
    }

    private void resetRight3Icon(){
        String host = UrlUtils.getHost(url);
        boolean whitelisted = AdFilter.getInstance().isWhiteListed(host);
        boolean thirdPartyBlocked = AdFilter.getInstance().isThirdPartyDomain(host);
        // Whitelisting wins over third-party blocking: a host in both lists gets the https_text
        // color, one only in the third-party list gets rule_hide, and any other gets rule_match.
        int colorRes = whitelisted?R.color.https_text:(thirdPartyBlocked?R.color.rule_hide:R.color.rule_match);
        tabCountView.setImageResource(R.drawable.ic_adb);
        tabCountView.setColorFilter(ResourceUtils.getColor(colorRes));
    }

    /**
     * Each switch of web view replaces all three overrides with whatever the parser returns for
     * that session's strings, so overrides from the previous tab are not kept.
     */
    private void setItemBean(BrowserWebView webView){
        MenuItemParser parser = MenuItemParser.getInstance();
        BrowserPrefs prefs = webView.getSession();
        String topRight = prefs.getString("TOP_RIGHT_OBJECT",null);
        String topRight2 = prefs.getString("TOP_RIGHT_2_OBJECT",null);
        String topRight3 = prefs.getString("TOP_RIGHT_3_OBJECT",null);
        this.topRightObject = parser.parseMenuItemJson(topRight);
        this.topRight2Object = parser.parseMenuItemJson(topRight2);
        this.topRight3Object = parser.parseMenuItemJson(topRight3);
    }

    /**
     * Only the view tied to the given key is redrawn. JSON that the parser turns into null leaves
     * the old override in place, and a key other than the three listed is ignored.
     */
    public void setTopRightObject(String key,String json){
        MenuItemParser parser = MenuItemParser.getInstance();
        Bookmark item = parser.parseMenuItemJson(json);
        if (item == null) return;
        switch (key){
            case "RIGHT":
                topRightObject = item;
                updateLeftIcon();
                break;
            case "RIGHT_2":
                topRight2Object = item;
                updateRightIcon();
                break;
            case "RIGHT_3":
                topRight3Object = item;
                updateRight3Icon();
                break;
        }
    }

    /**
     * 根据json显示菜单
     * 没有json，则使用默认菜单
     * 如果json无效，使用默认菜单
     */
    public void showMenuFromJson(String json){
        if (json==null){
            showHostMenuIfNeeded();
        }else{
            try {
                JSONArray list = new JSONArray(json);
                String[] labels = new String[list.length()];
                String[] icons = new String[list.length()];
                String[] callbacks = new String[list.length()];
                boolean[] checked = new boolean[list.length()];
                for (int i = 0; i < list.length(); i++) {
                    JSONObject obj = list.getJSONObject(i);
                    icons[i] = obj.getString("icon");
                    labels[i] = obj.getString("text");
                    callbacks[i] = obj.getString("callback");
                    String checkedStr = obj.getString("checked");
                    checked[i] = Boolean.valueOf(checkedStr);
                }
                showWebMenu(icons,labels,callbacks,checked);
            } catch (JSONException e) {
                showHostMenuIfNeeded();
            }
        }
    }

    /**
     * Puts the cursor after the last character so typing continues at the end.
     */
    public void setInputText(String text){
        urlInput.setText(text);
        urlInput.setSelection(text.length());
    }

    /**
     * Editing hides both the view and its count. Without an override, the view shows only for an
     * http URL with ad blocking on in home mode. An override gives its own visible flag and hides
     * the count text when it has an icon.
     */
    private void updateRight3Visibility(){
        boolean isTextVisible = true;
        boolean isRightVisible = false;
        if (editing){
            //搜索状态都隐藏
            isTextVisible = false;
        } else if (topRight3Object == null){
            //使用默认值，根据主页状态，和高级设置来定
            isRightVisible = UrlSchemes.isHttpUrl(url) &&
                    AdvancedSettings.getInstance().isAdBlockEnabled() && homeMode;
        } else {
            //使用指定值
            isTextVisible = topRight3Object.icon==null;
            isRightVisible = topRight3Object.visible;
        }
        setRight3Visible(isRightVisible);
        tabCountView.setTextVisible(isTextVisible);
    }

    private void setRight3Visible(boolean visible){
        tabCountView.setVisibility(visible?VISIBLE:GONE);
        // Example: when the view is hidden the title gets a right padding of 46 dp, and when it is
        // shown the padding drops to 0, so the title is laid out differently in the two cases.
        int width = visible?0:BrightnessUtils.dpToPx(46.0F);
        titleText.setPadding(0,0, width,0);
    }

    private void updateRight2Visibility(){
        // Without an override the right icon is always shown; with one, its visible flag picks
        // between VISIBLE and GONE.
        if (topRight2Object==null){
            //使用默认值
            rightIcon.setVisibility(VISIBLE);
        }else{
            //使用指定值
            rightIcon.setVisibility(topRight2Object.visible?VISIBLE:GONE);
        }

    }

    /**
     * Reads the web view's shown URL rather than the url field. Outside home mode it always shows
     * ic_input in the text color. In home mode the checks run file first, then non-http, then
     * http, and only an https page gets the https_text tint.
     */
    private void updateBackButton(){
        String url = (webView==null)?"":webView.getShowUrl();
        boolean isHttp = UrlSchemes.isHttpUrl(url);
        boolean isHttps = UrlSchemes.isHttpsUrl(url);
        boolean isFile = UrlSchemes.isFileUrl(url);
        int color = ResourceUtils.getTextColor(light);
        int colorHttps = ResourceUtils.getColor(R.color.https_text);
        int backResId = R.drawable.ic_input;
        if (homeMode){
            //主页模式根据是否https变化
            if (isFile){
                backResId = R.drawable.k_page;
            }else if (!isHttp) {
                backResId = R.drawable.ic_new_private;
            } else {
                backResId = R.drawable.ic_arrow_back;
                color = isHttps?colorHttps:color;
            }
        }
        backButton.setImageResource(backResId);
        backButton.setColorFilter(color);
    }

    private void handleGo(View anchorView,boolean isViewKey){
        if (topRightObject!=null && topRightObject.callback!=null){
            System.out.println("meta:"+topRightObject.callback);
        }
        // In edit mode, a tap on the icon copies the address when the input is non-empty and
        // equals url; anything else closes the top overlay and, for non-empty text, records it in
        // history and opens the URL the search builder makes from it. Edit mode is not left here.
        if (editing){
            //搜索状态
            String input = urlInput.getText().toString();
            if (isViewKey && !TextUtils.isEmpty(input) && url.equals(input)) {
                IntentUtil.copyText(url);
            } else {
                controller.closeTopOverlay();
                if (!TextUtils.isEmpty(input)){
                    //记录输入历史
                    SearchHistory.add(input);
                    // 在任何页面（起始页也是）输入的网址都直接打开，其余文字按选中的引擎搜索
                    SearchUrlBuilder builder = SearchUrlBuilder.getInstance();
                    String searchUrl = builder.build(true,input);
                    controller.openUrlInCurrent(searchUrl);
                }
            }
        } else if (TextUtils.isEmpty(url)){
            // Outside edit mode the page title decides the menu: the start page gets the URL menu,
            // hidden pages get none, tool pages get the title menu, an override callback is
            // injected as script, and any other page falls back to the host menu.
            showUrlMenu(anchorView);
        }else if (UrlUtils.isHiddenPage(title)){
            //该页面不显示菜单
        } else if (UrlUtils.isToolPage(title)) {
            showTitleMenu(anchorView);
        } else if (topRightObject!=null && topRightObject.callback!=null){
            controller.injectScript(topRightObject.callback);
        } else {
            showHostMenuIfNeeded();
        }
    }

    /**
     * Pages whose URL is not accepted by UrlSchemes.isHttpUrl get no menu from this path.
     */
    private void showHostMenuIfNeeded(){
        if (UrlSchemes.isHttpUrl(url)){
            showMainMenu();
        }
    }

    private void showAdbMenuIfNeeded(){
        if (UrlSchemes.isHttpUrl(url)){
            showAdbMenu();
        }
    }

    /**
     * Only the first two of the eight check flags are ever set: whitelist state and third-party
     * blocking state for the current host. Most choices become "adb:" URLs that the controller
     * handles. Choice 2 opens the rule screen with the host as extra "value".
     */
    private void showAdbMenu(){
        final String host = UrlUtils.getHost(url);
        boolean[] checked = new boolean[8];
        boolean whitelisted = AdFilter.getInstance().isWhiteListed(host);
        if (whitelisted) checked[0] = true;
        boolean thirdPartyBlocked = AdFilter.getInstance().isThirdPartyDomain(host);
        if (thirdPartyBlocked) checked[1] = true;
        OptionsPopup popup = new OptionsPopup(context);
        popup.setColorsFromString(url);
        popup.setIconsRes(R.array.rule_colors);
        popup.setValuesRes(R.array.rule_labels);
        popup.setChecked(checked);
        popup.showItems(index -> {
            switch (index){
                case 0:
                    controller.openUrlInCurrent("adb:whitelist");
                    break;
                case 1:
                    controller.openUrlInCurrent("adb:3pblock");
                    break;
                case 2:
                    Intent intent = new Intent(context, AdbRuleActivity.class);
                    intent.putExtra("key","host");
                    intent.putExtra("value",host);
                    context.startActivity(intent);
                    break;
                case 3:
                    controller.openUrlInCurrent("adb:showimage");
                    break;
                case 4:
                    controller.openUrlInCurrent("adb:showintercepted");
                    break;
                case 5:
                    // The pending flag and navigation types are set before the mark-select URL is
                    // opened.
                    PendingFlags.getInstance().setEnabled(true);
                    controller.setNavigationTypes(2,16);
                    controller.openUrlInCurrent("adb:markselect");
                    break;
                case 6:
                    ToastUtils.show("该功能尚未开放");
                    break;
            }
        });
        popup.showAsDropDown(tabCountView);
    }

    /**
     * historyEnabled is captured when the menu opens, so choice 0 stores the opposite of that
     * value and then tells the listener that settings changed.
     */
    private void showTitleMenu(View anchorView){
        boolean[] checked = new boolean[4];
        boolean historyEnabled = HistorySettings.getInstance().isHistoryEnabled();
        if (historyEnabled) checked[0] =true;
        OptionsPopup popup = new OptionsPopup(context);
        popup.setColorsFromString(title);
        popup.setIconsRes(R.array.toolbox_colors);
        popup.setValuesRes(R.array.toolbox_values);
        popup.setChecked(checked);
        popup.showItems(index -> {
            switch (index){
                case 0://开启关闭历史记录
                    HistorySettings.getInstance().setHistoryEnabled(!historyEnabled);
                    listener.onSettingsChanged();
                    break;
                case 1:
                    PageExporter exporter = new PageExporter(context);
                    exporter.show(controller);
                    break;
                case 2:
                    controller.injectScript(MetaScript.getInstance().getToolboxScript());
                    break;
                case 3://help
                    controller.openUrlInCurrent(AppUrls.helpUrl);
                    break;
            }
        });
        popup.showAsDropDown(anchorView);
    }

    /**
     * Offers page actions for the current host: most choices become "topright:" URLs for the
     * controller, choice 3 opens host settings with the host under "key", and choice 6 lists user
     * scripts.
     */
    private void showMainMenu(){
        final String host = UrlUtils.getHost(url);
        OptionsPopup popup = new OptionsPopup(context);
        popup.setColorsFromString(url);
        popup.setIconsRes(R.array.main_menu_colors);
        popup.setValuesRes(R.array.main_menu_values);
        popup.showItems(index -> {
            switch (index){
                case 0:
                    controller.openUrlInCurrent("topright:puthome");
                    break;
                case 1:
                    controller.openUrlInCurrent("topright:putshortcut");
                    break;
                case 2:
                    controller.openUrlInCurrent("topright:showconsole");
                    break;
                case 3:
                    Intent intent = new Intent(context, HostSettingActivity.class);
                    intent.putExtra("key",host);
                    context.startActivity(intent);
                    break;
                case 4:
                    controller.openUrlInCurrent("topright:showlogcat");
                    break;
                case 5:
                    controller.openUrlInCurrent("topright:showcode");
                    break;
                case 6:
                    showScripts();
                    break;
            }
        });
        popup.showAsDropDown(leftIcon);
    }

    private void showSearchEngineMenu(View view){
        int[] icons = ResourceUtils.getIntArray(R.array.browser_colors);
        OptionsPopup popup = new OptionsPopup(context);
        popup.setIcons(icons);
        popup.setValuesRes(R.array.browser_values);
        popup.setMultiSelect(false);
        popup.showItems(index -> {
            // The icon entry at the chosen index is used as both a drawable and the stored
            // search icon. browser_colors therefore has to hold drawable ids, one for each entry
            // in browser_values.
            setSearch(icons[index]);
        });
        popup.showAsDropDown(view);
    }

    /**
     * The three arrays are parallel, as built by showMenuFromJson, so the chosen index picks both
     * the label shown and the callback injected.
     */
    private void showWebMenu(String[] iconUrls,String[] labels,final String[] callbacks,boolean[] checked){
        OptionsPopup popup = new OptionsPopup(context);
        popup.setColorsFromString(url);
        popup.setIconUrls(iconUrls);
        popup.setValues(labels);
        popup.setChecked(checked);
        popup.showItems(index -> controller.injectScript(callbacks[index]));
        popup.showAsDropDown(leftIcon);
    }

    /**
     * 网址输入框的图标菜单
     */
    private void showUrlMenu(View view){
        if (AppConfig.getInstance().isPlay()) return;
        OptionsPopup popup = new OptionsPopup(context);
        popup.setColorsFromString(url);
        popup.setIconsRes(R.array.url_colors);
        popup.setValuesRes(R.array.url_values);
        popup.showItems(index -> {
            switch (index){
                case 0:
                    controller.openUrlInCurrent(AppUrls.aboutUrl);
                    break;
                case 1:
                    controller.openUrlInCurrent(AppUrls.helpUrl);
                    break;
                case 2:
                    if (!AppConfig.getInstance().isPlay()){
                        controller.openUrlInCurrent(AppUrls.donateUrl);
                    }
                    break;
                case 3:
                    ShareHelper helper = new ShareHelper(context);
                    helper.shareApp();
                    break;
            }
        });
        popup.showAsDropDown(view);
    }

    /**
     * Scripts are looked up for the current URL. When one is picked, its code is read from the
     * cached resource at the script's url and injected only if that resource exists and its text
     * is not empty.
     */
    private void showScripts(){
        ScriptRuleDao manager = ScriptRuleDao.getInstance();
        final List<ScriptItem> list = manager.getScripts(url);
        if (list.size()==0) {
            ToastUtils.show("暂无可执行脚本");
            return;
        }
        String[] names = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            names[i] = list.get(i).name;
        }
        ListDialog dialog = new ListDialog(context);
        dialog.setItems(names,position -> {
            ScriptItem script = list.get(position);
            ResourceDao dao = ResourceDao.getInstance();
            CachedStream cached = dao.openResource(script.url);
            if (cached!=null){
                InputStream is = cached.stream;
                String code = StreamUtils.readTextWithNewlines(is);
                if (!TextUtils.isEmpty(code)){
                    controller.injectScript(code);
                }
            }
        });
        dialog.show();
    }

    public void setBottomLineVisible(boolean flag){
        bottomLine.setVisibility(flag?View.VISIBLE:View.INVISIBLE);
    }

    public void setLeftVisible(boolean flag){
        leftContainer.setVisibility(flag?VISIBLE:INVISIBLE);
    }

    /**
     * 起始页自带搜索框，地址栏在它上面时不显示标题
     */
    public void setTitleVisible(boolean visible){
        titleText.setVisibility(visible?VISIBLE:INVISIBLE);
    }

    public void setShown(boolean shown){
        setVisibility(shown?VISIBLE:GONE);
    }

    /**
     * 面板、菜单打开时遮罩盖住页面：地址栏不再响应自己的按钮，点一下与点遮罩一样关闭最上层的浮层
     */
    public void setCovered(boolean covered){
        this.covered = covered;
    }

    /**
     * While covered, every touch is taken from the child views, so their own buttons stop
     * responding.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        return covered || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Every event is consumed while covered, but only ACTION_UP closes an overlay, so one tap
        // closes exactly one overlay.
        if (covered){
            if (event.getAction() == MotionEvent.ACTION_UP){
                controller.closeTopOverlay();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    public boolean isEditing(){
        return  editing;
    }

    /**
     * The same id is stored as the search engine resource, and enterEditMode later reads it back
     * through getEngineRes for the back button image.
     */
    private void setSearch(int id) {
        backButton.setImageResource(id);
        SearchSettings.getInstance().setEngineRes(id);
    }

    /**
     * Does nothing unless editing; editing is cleared before refreshIcons so the icons are redrawn
     * by the normal, non-edit rules.
     */
    public void exitEditMode() {
        if (editing) {
            editing = false;
            urlInput.setVisibility(View.GONE);
            titleContainer.setVisibility(View.VISIBLE);
            updateRight2Visibility();
            refreshIcons();


            // The keyboard is hidden using the window token of the decor view.
            View currentFocus = ((Activity) context).getWindow().peekDecorView();
            if (currentFocus != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }

            // Undoes the ADJUST_PAN set in enterEditMode, but only 100 ms later rather than at
            // once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }, 100);
        }
    }

    /**
     * Does nothing if already editing. It hides the title, shows the field filled with url, and
     * sets the soft input mode to ADJUST_PAN, which exitEditMode later switches back to
     * ADJUST_RESIZE.
     */
    public void enterEditMode() {
        if (!editing) {
            editing = true;
            ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            boolean hasUrl = !TextUtils.isEmpty(url) && !isUrlEmpty();
            titleContainer.setVisibility(View.GONE);
            rightIcon.setImageResource(R.drawable.k_close);
            rightIcon.setVisibility(View.GONE);
            boolean isInternal = UrlUtils.isInternalUrl(url);
            // Internal URLs show the web-input icon; any other URL shows the stored search engine
            // icon.
            int resInt = isInternal?R.drawable.ic_web_input:SearchSettings.getInstance().getEngineRes();
            backButton.setImageResource(resInt);
            leftIcon.setImageResource(hasUrl?R.drawable.k_copy:R.drawable.ic_search);
            urlInput.setVisibility(View.VISIBLE);
            urlInput.setText(url);
            urlInput.setFocusable(true);
            urlInput.requestFocus();
            // Selecting the whole address lets the first keystroke replace it; on the start page
            // there is nothing to select.
            if (hasUrl) urlInput.selectAll();

            // The keyboard request is posted to run 50 ms later rather than made right away.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(urlInput, 0);
                    }
                }
            },50);

            // The listener gets the starting text, because the afterTextChanged branch for text
            // equal to url does not call it.
            listener.onInputChanged(url);
            controller.onAddressEditStart();
            // Removing the tint lets the engine icon show its own colors, which exitEditMode
            // restores through updateBackButton.
            backButton.clearColorFilter();
        }
    }

    /**
     * True only for the start page, since setWebView stores "meta:home" as "".
     */
    public boolean isUrlEmpty() {
        return "".equals(url);
    }

    /**
     * mutate keeps the alpha change on this bar's background only, not on other users of the same
     * drawable state.
     */
    public void setAlpha(int alpha){
        getBackground().mutate().setAlpha(alpha);
    }

    @Override
    public void setBackgroundColor(int color){
        super.setBackgroundColor(color);
    }

    /**
     * Does nothing when the flag is unchanged. The block-count view is tinted only when it has an
     * override, so the ad-block colors from resetRight3Icon are kept. The back button here treats
     * any url starting with "https" as secure.
     */
    public void setLight(boolean flag) {
        if (this.light != flag) {
            this.light = flag;
            int intColor = ResourceUtils.getTextColor(flag);
            urlInput.setTextColor(intColor);
            tabCountView.setTextColor(intColor);
            if (topRight3Object!=null) tabCountView.setColorFilter(intColor);
            titleText.setTextColor(intColor);
            leftIcon.setColorFilter(intColor);
            rightIcon.setColorFilter(intColor);
            int httpsColor = ResourceUtils.getColor(R.color.https_text);
            boolean isHttps = url.startsWith("https");
            backButton.setColorFilter(homeMode && isHttps?httpsColor:ResourceUtils.getTextColor(flag));
        }
    }

    public void setListener(AddressBarListener listener){
        this.listener = listener;
    }

    /**
     * Acts only on the start page and only when highlighting is not disabled in layout settings.
     * On, the highlight color is used at alpha 127, about half, with a flash animation; off, color
     * 0 is set and alpha goes back to 255.
     */
    public void setHighlight(boolean flag) {
        if (isUrlEmpty() && !LayoutSettings.getInstance().isHighlightDisabled()) {
            if(flag) {
                int color = ResourceUtils.getColor(R.color.highlight);
                setBackgroundColor(color);
                getBackground().mutate().setAlpha(127);
                startAnimation(AnimPresets.flash);
            } else {
                setBackgroundColor(0);
                getBackground().mutate().setAlpha(255);
            }
        }
    }

    /**
     * Null URLs and internal "meta:" URLs do not count as loading, so they never switch the right
     * icon to stop or hide the block-count view.
     */
    public void setLoading(String url){
        if (url!=null && !url.startsWith("meta:")){
            this.loading = true;
            updateRightIcon();
            setRight3Visible(false);
        }
    }

    /**
     * updateRight3Icon re-checks visibility, which brings back the block-count view that
     * setLoading hid.
     */
    public void onPageFinished(){
        loading = false;
        updateRightIcon();
        updateRight3Icon();
    }

    //显示拦截数，最多显示99
    public void updateBlockCount(){
        int count = webView.getLog().count;
        tabCountView.setText(String.valueOf(count <= 99 ? count : 99));
    }

    /**
     * url, title and the title text change only when the new tab has a non-empty title, while the
     * overrides and icons are refreshed in either case. The field is left alone while editing, so
     * text being typed is not overwritten.
     */
    public void setWebView(BrowserWebView webview) {
        this.webView = webview;
        String url = webview.getShowUrl();
        String title = webview.getTitle();
        if ("meta:home".equals(url)){
            url = "";
        }
        if(!TextUtils.isEmpty(title)) {
            this.url = url;
            this.title = title;
            this.titleText.setText(title);
            if(!this.isEditing()) {
                this.urlInput.setText(url);
            }
        }
        setItemBean(webview);
        refreshIcons();
    }

    /**
     * Implemented by the bar's owner: onSettingsChanged follows the history toggle in the title
     * menu, and onInputChanged follows typing and the start of edit mode.
     */
    public interface AddressBarListener {

        void onSettingsChanged();

        void onInputChanged(String text);

    }

}
