/*
 * Holds one rule row as plain public fields, assigned by the constructor in argument order;
 * RuleAdapter reads content, type and enabled.
 */
package cn.zalnevik.browser.tab;

/**
 * adb 表中的一条广告规则，content 为规则文本
 */
public class AdRule {
    public String type;
    public String host;
    public String content;
    public String origin;
    public long time;
    public boolean enabled;

    public AdRule(String type, String host, String content, String origin, long time, boolean enabled) {
        this.type = type;
        this.host = host;
        this.content = content;
        this.origin = origin;
        this.time = time;
        this.enabled = enabled;
    }
}
