/*
 * Plain holder of a group's name, record count and newest time, all public and set by the
 * constructor.
 */
package cn.zalnevik.model;

/**
 * 一组记录的统计：组名（网站或规则类型）、条数和其中最新的时间
 */
public class RuleGroup {
    public String name;
    public int count;
    public long time;

    public RuleGroup(String name, int count, long time) {
        this.name = name;
        this.count = count;
        this.time = time;
    }
}
