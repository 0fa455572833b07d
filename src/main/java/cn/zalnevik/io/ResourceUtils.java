/*
 * Reads strings, arrays, colors and raw streams from the app's resources through the application
 * context, so callers need no context of their own. The by-name lookups use getIdentifier and
 * return null when the name is unknown. The color helpers pick one of a light or dark pair of
 * color resources and pass it to getColor.
 */
package cn.zalnevik.io;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;

import cn.zalnevik.App;
import cn.zalnevik.browser.R;

import java.io.InputStream;

/**
 * 应用资源的读取
 */
public class ResourceUtils {

    public static String getString(int resId) {
        return App.getAppContext().getString(resId);
    }

    /**
     * 按名称取字符串资源；没有该资源时为 null
     */
    public static String getString(String name) {
        Context context = App.getAppContext();
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 for an unknown name, and 0 is never a valid resource id, so 0
        // means the resource is missing.
        return id == 0 ? null : context.getString(id);
    }

    public static String formatString(int resId, Object... args) {
        return App.getAppContext().getString(resId, args);
    }

    public static String[] getStringArray(int resId) {
        return App.getAppContext().getResources().getStringArray(resId);
    }

    /**
     * 整数数组；数组项引用资源（如 @drawable/x）时取其资源 id，否则取整数值
     */
    public static int[] getIntArray(int resId) {
        TypedArray array = App.getAppContext().getResources().obtainTypedArray(resId);
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            int id = array.getResourceId(i, 0);
            // An item that is a plain integer has no resource id, so getResourceId returns the
            // default 0 and getInt supplies the value. A literal 0 item ends up as 0 either way.
            values[i] = id != 0 ? id : array.getInt(i, 0);
        }
        // The TypedArray is recycled once all values are copied out; it must not be touched after
        // this.
        array.recycle();
        return values;
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(App.getAppContext(), resId);
    }

    /**
     * 设置页分隔线（LinearLayout.setDividerDrawable），高 1px
     */
    public static Drawable getDividerDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getColor(R.color.divider_line));
        // setSize(1, 1) gives the drawable an intrinsic height of 1px, which LinearLayout uses as
        // the divider thickness.
        drawable.setSize(1, 1);
        return drawable;
    }

    /**
     * 图标颜色
     *
     * @param light 浅色图标（用于深色背景、夜间模式）
     */
    public static int getIconColor(boolean light) {
        return getColor(light ? R.color.icon_light : R.color.icon_dark);
    }

    /**
     * 文字颜色
     *
     * @param light 浅色文字（用于深色背景、夜间模式）
     */
    public static int getTextColor(boolean light) {
        return getColor(light ? R.color.text_light : R.color.text_dark);
    }

    /**
     * 菜单项（图标与文字同色）的主题颜色
     *
     * @param light 浅色（用于深色背景、夜间模式）
     */
    public static int getThemeColor(boolean light) {
        return getColor(light ? R.color.theme_light : R.color.theme_dark);
    }

    /**
     * 列表项颜色：选中时为强调色，否则为文字颜色
     */
    public static int getItemColor(boolean checked, boolean dark) {
        // When unchecked, dark is passed straight to getTextColor as its light flag, so dark=true
        // gives R.color.text_light.
        return checked ? getColor(R.color.item_checked) : getTextColor(dark);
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
