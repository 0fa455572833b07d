/*
 * Records every resource URL a page requested and which of them were blocked, and serialises both
 * as JSON for the page's tools. add and the JSON methods synchronise on the instance because
 * requests are recorded on a WebView background thread while the JSON is read elsewhere. The
 * blocked count is kept separately in a volatile field so it can be read without taking the lock.
 */
package cn.zalnevik.web.history;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 一个页面请求过的资源地址，以及其中被广告拦截的地址；请求在 WebView 的后台线程中记录
 */
public class LoadRecord {

    /**
     * 被拦截的请求次数（地址栏显示的拦截数）
     */
    public volatile int count;

    private final List<String> urls = new ArrayList<>();
    /**
     * A LinkedHashSet keeps the first-blocked order and stores each URL once, whereas count keeps
     * growing for repeats. For example, the same URL blocked twice gives count 2 but one entry
     * here.
     */
    private final Set<String> intercepted = new LinkedHashSet<>();

    public synchronized void add(String url, boolean blocked) {
        // Duplicates are kept, so this list records every request, including repeated loads of the
        // same URL.
        urls.add(url);
        if (blocked) {
            intercepted.add(url);
            count++;
        }
    }

    /**
     * 全部请求地址，按请求顺序
     */
    public List<String> getUrls() {
        return urls;
    }

    /**
     * 被拦截的地址（不重复）：["url", …]
     */
    public synchronized String getInterceptedUrlsJson() {
        return new JSONArray(intercepted).toString();
    }

    /**
     * 全部请求：[{"url","blocked"}]
     */
    public synchronized String getLogsJson() {
        JSONArray array = new JSONArray();
        try {
            for (String url : urls) {
                JSONObject item = new JSONObject();
                item.put("url", url);
                // The flag comes from set membership, so every entry for a URL that was blocked at
                // least once reports true.
                item.put("blocked", intercepted.contains(url));
                array.put(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }
}
