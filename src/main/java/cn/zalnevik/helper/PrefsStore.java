/*
 * Wraps the app's default SharedPreferences, obtained through App.getAppContext(), so every
 * instance reads and writes the same store. Each put builds a fresh editor and applies it
 * asynchronously. The getters fall back to fixed defaults when a key is missing: null, 0, 0L, 0.0F
 * or false. The two type-name methods map "BOOLEAN", "STRING", "INT", "FLOAT" and "LONG" onto the
 * typed calls, so values can be moved around as plain strings.
 */
package cn.zalnevik.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.zalnevik.App;

/**
 * 偏好设置存储类
 */

public class PrefsStore {
    private SharedPreferences prefs;
    /**
     * Replaced on every put and on commit, so it only holds the latest editor; the editor made in
     * the constructor is never applied.
     */
    private SharedPreferences.Editor editor;

    /**
     * The lint warning is suppressed because the constructor calls edit() without applying or
     * committing it.
     */
    @SuppressLint("CommitPrefEdits")
    public PrefsStore() {
        Context context = App.getAppContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }

    /**
     * 获取指定键的值
     * @param key 键
     * @return 值
     */
    public String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * 保存单精度浮点数
     * @param key 键
     * @param value 值
     */
    public void putFloat(String key, float value) {
        // A fresh editor per write means each apply carries only this one change.
        editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * 保存整数
     * @param key 键
     * @param value 值
     */
    public void putInt(String key, int value) {
        editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * 保存长整数
     * @param key 键
     * @param value 值
     */
    public void putLong(String key, long value) {
        editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * 保存字符串
     * @param key 键
     * @param value 值
     */
    public void putString(String key, String value) {
        editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * 按数据类型保存以字符串给出的值
     * @param key 键
     * @param dataType 数据类型
     * @param value 值
     */
    public void putValueByType(String key, String dataType, String value) {
        // Unknown type names are ignored and nothing is written, and a null dataType throws from
        // the string switch. Malformed numeric text throws NumberFormatException before any write.
        // For BOOLEAN, any text other than "true" (ignoring case) saves false.
        switch (dataType) {
        case "BOOLEAN":
            putBoolean(key, Boolean.parseBoolean(value));
            break;
        case "STRING":
            putString(key, value);
            break;
        case "INT":
            putInt(key, Integer.parseInt(value));
            break;
        case "FLOAT":
            putFloat(key, Float.parseFloat(value));
            break;
        case "LONG":
            putLong(key, Long.parseLong(value));
            break;
        }
    }

    /**
     * 保存布尔值
     * @param key 键
     * @param value 值
     */
    public void putBoolean(String key, boolean value) {
        editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * 得到单精度浮点数
     * @param key 键
     * @return 值
     */
    public float getFloat(String key) {
        return prefs.getFloat(key, 0.0F);
    }

    /**
     * 若指定值不存在，则返回默认值
     * @param key 键
     * @param defaultValue 默认值
     * @return 值
     */
    public int getIntOrDefault(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    /**
     * 以String形式获取不同类型的值
     * @param key 键
     * @param dataType 数据类型
     * @return 值
     */
    public String getValueAsString(String key, String dataType) {
        // An unknown type returns null. Missing keys give "false", "0", "0.0", or null for STRING,
        // so a result of "0" cannot tell a missing key from a stored zero.
        String value = null;
        switch (dataType) {
        case "BOOLEAN":
            value = String.valueOf(getBoolean(key));
            break;
        case "STRING":
            value = getString(key);
            break;
        case "INT":
            value = String.valueOf(getInt(key));
            break;
        case "LONG":
            value = String.valueOf(getLong(key));
            break;
        case "FLOAT":
            value = String.valueOf(getFloat(key));
            break;
        }
        return value;
    }

    /**
     * 得到布尔值，若值不存在，则用默认值代替
     * @param key 键
     * @param defaultValue 默认值
     * @return 值
     */
    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * 得到整数
     * @param key 键
     * @return 值
     */
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    /**
     * 得到长整数
     * @param key 键
     * @return 值
     */
    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    /**
     * 得到布尔值
     * @param key 键
     * @return 值
     */
    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * 等待之前保存的值全部写入磁盘
     */
    public void commit() {
        // Takes a fresh editor with no pending changes and calls the synchronous commit, which
        // blocks the calling thread until it returns. The puts above use apply instead.
        editor = prefs.edit();
        editor.commit();
    }
}
