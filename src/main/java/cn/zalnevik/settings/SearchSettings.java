/*
 * Remembers the chosen search engine as the resource id of its icon in the shared PrefsStore. When
 * nothing has been chosen, the first entry of the "browser_colors" array resource is looked up by
 * name each time, so the default follows that array.
 */
package cn.zalnevik.settings;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import cn.zalnevik.App;

/**
 * 搜索引擎的选择，以引擎图标的资源 id 保存（地址栏的引擎菜单 browser_colors 中的一项）
 */
public class SearchSettings {

    private static final String KEY_ENGINE = "SEARCH_ENGINE";

    private static SearchSettings instance;

    private SearchSettings() {
    }

    public static SearchSettings getInstance() {
        if (instance == null) {
            synchronized (SearchSettings.class) {
                if (instance == null) {
                    instance = new SearchSettings();
                }
            }
        }
        return instance;
    }

    /**
     * 当前引擎的图标资源；未选择时为引擎列表的第一项（没有列表时为 0）
     */
    public int getEngineRes() {
        // firstEngine runs on every call, even when a value is stored, because Java evaluates the
        // argument before getIntOrDefault runs.
        return App.getConfigManager().getIntOrDefault(KEY_ENGINE, firstEngine());
    }

    public void setEngineRes(int res) {
        App.getConfigManager().putInt(KEY_ENGINE, res);
    }

    private int firstEngine() {
        Context context = App.getAppContext();
        Resources res = context.getResources();
        // getIdentifier returns 0 when no array resource with that name exists.
        int id = res.getIdentifier("browser_colors", "array", context.getPackageName());
        if (id == 0) {
            return 0;
        }
        TypedArray array = res.obtainTypedArray(id);
        try {
            // getResourceId gives 0 when item 0 is not a resource reference; recycle in finally
            // releases the array even if the lookup throws.
            return array.getResourceId(0, 0);
        } finally {
            array.recycle();
        }
    }
}
