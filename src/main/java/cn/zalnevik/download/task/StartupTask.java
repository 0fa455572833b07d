/*
 * Implements DownloadStorage on SharedPreferences by parsing one comma-separated value per URL
 * into a long array, changing it and writing it back. Every public method is synchronized, so the
 * read-modify-write in commit or setTotalSize cannot interleave with another call on the same
 * instance.
 */
package cn.zalnevik.download.task;

import android.content.Context;
import android.content.SharedPreferences;

import cn.zalnevik.download.storage.DownloadStorage;

/**
 * 下载大小记录，保存在名为 download_storage 的 SharedPreferences 中，应用启动时注册。
 * Each URL is one key; its value is "total,downloaded,chunk0,chunk1,...".
 */
public class StartupTask implements DownloadStorage {
    private static final String PREFS_NAME = "download_storage";
    /**
     * These are indexes into the record array; chunk i lives at FIRST_CHUNK + i.
     */
    private static final int TOTAL = 0;
    private static final int DOWNLOADED = 1;
    /**分段记录的起始位置*/
    private static final int FIRST_CHUNK = 2;
    private final SharedPreferences prefs;

    public StartupTask(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**读出记录，无记录时全为0*/
    private long[] read(String url, int minSize) {
        String value = prefs.getString(url, null);
        String[] parts = value != null && value.length() > 0 ? value.split(",") : new String[0];
        // minSize pads the array with zeros, so asking for a chunk beyond the stored ones reads 0
        // instead of going out of bounds.
        long[] record = new long[Math.max(parts.length, minSize)];
        for (int i = 0; i < parts.length; i++) {
            try {
                record[i] = Long.parseLong(parts[i]);
            } catch (NumberFormatException e) {
                // A field that is not a number counts as 0 rather than discarding the whole
                // record.
                record[i] = 0;
            }
        }
        return record;
    }

    private void write(String url, long[] record) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < record.length; i++) {
            if (i > 0)
                sb.append(',');
            sb.append(record[i]);
        }
        // apply() writes to disk asynchronously, while the in-memory preferences already hold the
        // new value for the next read.
        prefs.edit().putString(url, sb.toString()).apply();
    }

    @Override
    public synchronized long getTotalSize(String url) {
        return read(url, FIRST_CHUNK)[TOTAL];
    }

    @Override
    public synchronized void setTotalSize(String url, long size) {
        long[] record = read(url, FIRST_CHUNK);
        record[TOTAL] = size;
        write(url, record);
    }

    @Override
    public synchronized long getDownloadedSize(String url) {
        return read(url, FIRST_CHUNK)[DOWNLOADED];
    }

    @Override
    public synchronized long getChunkSize(String url, int index) {
        return read(url, FIRST_CHUNK + index + 1)[FIRST_CHUNK + index];
    }

    @Override
    public synchronized void commit(String url, int index, long addSize) {
        // For example, stored "1000,300,100,200" with commit(url, 3, 50) is padded to six fields
        // and written as "1000,350,100,200,0,50".
        long[] record = read(url, FIRST_CHUNK + index + 1);
        record[DOWNLOADED] += addSize;
        record[FIRST_CHUNK + index] += addSize;
        write(url, record);
    }

    @Override
    public synchronized void remove(String url) {
        prefs.edit().remove(url).apply();
    }
}
