/*
 * Immutable value for one block record, set only in the constructor and read through getters.
 * DeleteRecordConfirmListener deletes one record by host, rule and type together, and deletes all
 * of a rule's records by rule alone.
 */
package cn.zalnevik.bean;

/**
 * 一条拦截记录：网站 host 上按规则 rule（类型 type）拦截，time 为最近一次的时间
 */
public class BlockRecord {
    private String host;
    private String rule;
    private int type;
    private long time;

    public BlockRecord(String host, String rule, int type, long time) {
        this.host = host;
        this.rule = rule;
        this.type = type;
        this.time = time;
    }

    public String getHost() {
        return host;
    }

    public String getRule() {
        return rule;
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }
}
