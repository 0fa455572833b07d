/*
 * Fetches a resource's bytes off the UI thread and passes them to a JavaScript callback in the web
 * view, Base64-encoded, together with a JSON summary of the response headers. doInBackground tries
 * the resource store first, then a file URL, and opens an HTTP connection only when neither gives
 * a stream. onPostExecute runs on the UI thread and calls metax.util.net._callback with the stored
 * callbackId. Each instance can run only once, as AsyncTask requires.
 */
package cn.zalnevik.browser.action;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Base64;

import cn.zalnevik.database.ResourceDao;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.StreamUtils;
import cn.zalnevik.io.UrlSchemes;
import cn.zalnevik.jsbridge.BrowserWebView;
import cn.zalnevik.jsbridge.CachedStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlFetchTask extends AsyncTask<String, String, String[]> {
    /**
     * Sent back as the first callback argument so the page can match the reply to its request.
     */
    private long callbackId;
    private @SuppressLint("StaticFieldLeak") BrowserWebView webView;

    public UrlFetchTask(long callbackId, BrowserWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    /**
     * Returns null if reading the response throws, because every exception is caught here. The
     * location key is added only for 301 or 302 responses that carry a Location header.
     */
    private String buildHeaderJson(HttpURLConnection conn) {
        String headerList = null;
        try {
            // getResponseCode makes the connection read the response, so a network failure here
            // ends in the catch and yields null.
            int responseCode = conn.getResponseCode();
            int contentLength = conn.getContentLength();
            String contentType = conn.getContentType();
            long lastModified = conn.getLastModified();
            String encoding = conn.getContentEncoding();

            JSONObject headers = new JSONObject();
            headers.put("responseCode", responseCode);
            headers.put("contentLength", contentLength);
            headers.put("contentType", contentType);
            headers.put("contentEncoding", encoding);
            headers.put("lastModified", lastModified);
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String location = conn.getHeaderField("Location");
                if (location != null) {
                    headers.put("location", location);
                }
            }
            headerList = headers.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return headerList;
    }

    /**
     * Expects input such as [{"key":"Accept","value":"text/html"}]. Null input gives an empty map,
     * never null. Malformed JSON keeps the entries parsed before the error. A repeated key keeps
     * its last value.
     */
    private HashMap<String, String> parseHeaderMap(String requestMap) {
        HashMap<String, String> headerMap = new HashMap<>();

        if (requestMap != null) {
            try {
                JSONArray entries = new JSONArray(requestMap);
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    headerMap.put(entry.getString("key"), entry.getString("value"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return headerMap;
    }


    @Override
    protected String[] doInBackground(String... params) {
        // params must hold at least two elements. params[1] may be null, which sends no extra
        // request headers.
        String url = params[0];
        String requestHeaders = params[1];

        CachedStream info = ResourceDao.getInstance().openResource(url);
        InputStream stream = info != null ? info.stream
                : UrlSchemes.isFileUrl(url) ? FileUtils2.openFileStream(url) : null;

        String headerJson = null;
        // 缓存或本地文件已有内容时不再联网；只有 http(s) 地址才开连接
        if (stream == null && UrlSchemes.isHttpUrl(url)) {
            try {
                URL urlConnection = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlConnection.openConnection();

                HashMap<String, String> headerMap = parseHeaderMap(requestHeaders);
                for (Map.Entry<String, String> header : headerMap.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }

                // Only the connect timeout is limited, to 2000 ms. No read timeout is set here.
                connection.setConnectTimeout(2000);
                connection.connect();

                // Headers are captured before getInputStream. For an error status, getInputStream
                // throws, so headerJson is kept but stream stays null.
                headerJson = buildHeaderJson(connection);

                stream = connection.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // stream is still null when nothing was found. If readAllBytes returns null, base64 stays
        // null.
        byte[] output = StreamUtils.readAllBytes(stream);
        String base64 = null;
        if (output != null) {
            // 结果放进单引号的 JS 字符串里，不能有换行
            base64 = Base64.encodeToString(output, Base64.NO_WRAP);
        }

        // The order is fixed: index 0 is the header JSON and index 1 is the Base64 body.
        // onPostExecute relies on it.
        return new String[]{headerJson, base64};
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onPostExecute(String[] result) {
        // escape single quotes so the header text stays inside the JS string literal
        String headerJson = result[0] != null ? result[0].replace("'", "\\'") : null;
        // A null value is formatted by %s as the text null inside the quotes, so the script
        // receives the string 'null'. Base64 needs no escaping because its alphabet has no quote.
        // Example: callbackId 7 with body ABC produces metax.util.net._callback(7,'{...}','QUJD').
        webView.evaluateJavascript(String.format("metax.util.net._callback(%d,'%s','%s')",
                callbackId, headerJson, result[1]), null);
    }

}
