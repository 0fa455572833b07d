/*
 * Receives a page's address, title and markup from an injected script and passes them on to one
 * listener, always on the main thread.
 */
package cn.zalnevik.jsbridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * 后台提取网页用的脚本接口 "meta"：提取脚本（PageScripts.buildScript）把页面地址、标题与源码交回
 */
public class TransBridge {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TransListener transListener;

    public void setTransListener(TransListener transListener) {
        this.transListener = transListener;
    }

    /**
     * 与标签页 meta 接口的同名方法参数相同，同一段提取脚本在两处都可用；结果在主线程交给监听器
     */
    @JavascriptInterface
    public void transHtml(final String url, final String title, final String source) {
        // Bridge calls arrive on a WebView background thread, so the listener is reached through
        // the main looper; the listener is read when the post runs, so if it is null then, the
        // result is dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (transListener != null) {
                    transListener.onTrans(url, title, source);
                }
            }
        });
    }

    public interface TransListener {
        void onTrans(String url, String title, String source);
    }
}
