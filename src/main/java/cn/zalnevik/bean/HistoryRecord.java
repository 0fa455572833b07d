/*
 * Plain holder for one storage row; StorageListActivity shows it and deletes it through StorageDao
 * by its host and keyword.
 */
package cn.zalnevik.bean;

/**
 * storage 表的一行：host 下 keyword 的值
 */
public class HistoryRecord {
    public String host;
    public String keyword;
    public String value;
    public long time;

    public HistoryRecord(String host, String keyword, String value, long time) {
        this.host = host;
        this.keyword = keyword;
        this.value = value;
        this.time = time;
    }
}
