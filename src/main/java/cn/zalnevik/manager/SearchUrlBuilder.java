package cn.zalnevik.manager;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import cn.zalnevik.App;
import cn.zalnevik.browser.R;
import cn.zalnevik.io.UrlSchemes;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.settings.SearchSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * 把输入（地址或关键词）变成要加载的地址；关键词用地址栏选中的搜索引擎搜索
 */
public class SearchUrlBuilder {

    // 没有协议的网址：a.com、www.a.com/b、192.168.1.1:8080
    private static final Pattern HOST_LIKE = Pattern.compile("^[\\w-]+(\\.[\\w-]+)+(:\\d+)?(/.*)?$");

    private static SearchUrlBuilder instance;

    private SearchUrlBuilder() {
    }

    public static SearchUrlBuilder getInstance() {
        if (instance == null) {
            synchronized (SearchUrlBuilder.class) {
                if (instance == null) {
                    instance = new SearchUrlBuilder();
                }
            }
        }
        return instance;
    }

    /**
     * 去掉 "input:" 前缀；allowUrl 为 true 时，网址、javascript: 与应用内地址原样返回，没有协议的网址补上 http://；
     * 其余（及 allowUrl 为 false 时的全部输入）作为关键词，得到搜索引擎的搜索地址
     */
    public String build(boolean allowUrl, String input) {
        String text = input == null ? "" : input.trim();
        if (text.startsWith("input:")) {
            text = text.substring("input:".length()).trim();
        }
        if (allowUrl && !text.isEmpty() && !text.contains(" ")) {
            if (UrlUtils.isValidUrl(text) || UrlSchemes.isJavascriptUrl(text) || UrlUtils.isInternalUrl(text)) {
                return text;
            }
            if (HOST_LIKE.matcher(text).matches()) {
                return "http://" + text;
            }
        }
        try {
            // The template takes the encoded text as its one format argument; URLEncoder turns 'a
            // b' into 'a+b' and non-ASCII characters into UTF-8 percent escapes.
            return String.format(getEngineTemplate(), URLEncoder.encode(text, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return String.format(getEngineTemplate(), text);
        }
    }

    /**
     * 当前引擎的搜索地址模板：search_engine_urls 与地址栏引擎菜单 browser_colors 一一对应，找不到时用第一个
     */
    private String getEngineTemplate() {
        Context context = App.getAppContext();
        Resources res = context.getResources();
        String[] templates = res.getStringArray(R.array.search_engine_urls);
        int engine = SearchSettings.getInstance().getEngineRes();
        // getIdentifier gives 0 when no array of that name exists, which goes straight to the
        // first template.
        int id = res.getIdentifier("browser_colors", "array", context.getPackageName());
        if (id != 0) {
            TypedArray icons = res.obtainTypedArray(id);
            try {
                // The two arrays are paired by index; the loop stops at the shorter one, so an
                // engine with no matching entry also falls back to index 0.
                for (int i = 0; i < icons.length() && i < templates.length; i++) {
                    if (icons.getResourceId(i, 0) == engine) {
                        return templates[i];
                    }
                }
            } finally {
                // Recycling in finally also runs on the early return.
                icons.recycle();
            }
        }
        // search_engine_urls must hold at least one template.
        return templates[0];
    }
}
