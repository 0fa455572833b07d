/*
 * Fetches a list of remote scripts in the background and hands each one back to the page as a call
 * to a named callback. doInBackground reads its params as the URL list, the referer and the
 * callback name, then fetches the URLs one at a time. After each fetch, publishProgress moves the
 * built JavaScript to the UI thread, where onProgressUpdate injects it through the shared
 * JsBridge.
 */
package cn.zalnevik.browser.action;

import android.os.AsyncTask;
import android.util.Base64;

import cn.zalnevik.io.HttpClient;
import cn.zalnevik.io.StreamUtils;
import cn.zalnevik.io.UrlSchemes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ResourceFetchTask extends AsyncTask<String, String, Void> {
    private JsBridge bridge;

    public ResourceFetchTask(JsBridge bridge) {
        this.bridge = bridge;
    }

    protected Void fetchScripts(final String... params) {
        String json = params[0];
        String referer = params[1];
        String callback = params[2];

        List<String> items = parseUrls(json);

        for (String url : items) {
            // Cancellation is checked only between URLs, so a fetch already in progress runs to
            // the end first.
            if (isCancelled()) {
                break;
            }
            String text = StreamUtils.readTextWithNewlines(HttpClient.fetch(url, referer));
            String base64 = null;
            if (text != null) {
                // The body is base64-encoded so quotes and newlines can't break the single-quoted
                // JS literal. In the page, atob, then escape and decodeURIComponent, turn the
                // UTF-8 bytes back into Unicode text.
                base64 = Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
            }
            String js = String.format("%s('%s',decodeURIComponent(escape(atob('%s'))))", callback, url, base64);

            publishProgress(js);
        }
        return null;
    }

    /**
     * Accepts either a JSON array of objects with a url key or one bare http URL. If the array
     * breaks partway, entries parsed before the error are kept, and the raw string is added only
     * when it is itself an http URL.
     */
    private List<String> parseUrls(String json) {
        List<String> items = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                String url = array.getJSONObject(i).getString("url");
                items.add(url);
            }
        } catch (JSONException e) {
            // 页面也可以只给一个地址
            if (UrlSchemes.isHttpUrl(json)) {
                items.add(json);
            }
        }
        return items;
    }

    protected void dispatchScript(final String... params) {
        bridge.injectScript(params[0]);
    }

    @Override
    protected Void doInBackground(String... params) {
        return fetchScripts(params);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        dispatchScript(values);
    }
}
