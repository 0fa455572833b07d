package cn.zalnevik.io;

import android.content.Context;

import cn.zalnevik.App;

import java.io.InputStream;

/**
 * 应用资源的读取
 */
public class ResourceUtils {

    public static String getString(int resId) {
        return App.getAppContext().getString(resId);
    }

    /**
     * 按类型与名称打开资源，如 ("raw", "trans")；没有该资源时为 null
     */
    public static InputStream openResource(String type, String name) {
        Context context = App.getAppContext();
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        return id == 0 ? null : context.getResources().openRawResource(id);
    }
}
