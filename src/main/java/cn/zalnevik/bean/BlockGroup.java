/*
 * Holds one site's block records for the grouped list, and BlockGroupComparator sorts groups by
 * time with the newest first. records is a raw HashMap, so readers must cast its values.
 */
package cn.zalnevik.bean;

import java.util.HashMap;

/**
 * 一个网站的拦截记录：records 以 类型+规则 为键
 */
public class BlockGroup {
    private String host;
    private long time;
    private HashMap records;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public HashMap getRecords() {
        return records;
    }

    public void setRecords(HashMap records) {
        this.records = records;
    }
}
