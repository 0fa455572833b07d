/*
 * Posts every toast to a Handler on the main looper, so show works from any thread. The resource
 * variant resolves the string on the calling thread first.
 */
package cn.zalnevik.io;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.zalnevik.App;

/**
 * 提示工具，可在任意线程调用，提示总在主线程显示
 */
public class ToastUtils {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void show(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Uses the application context, so the posted task keeps no reference to the
                // caller's context.
                Toast.makeText(App.getAppContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void show(Context context, int resId) {
        show(context.getString(resId));
    }
}
