/*
 * Holds only a rule name, which RuleChoiceListener stores for a domain.
 */
package cn.zalnevik.bean;

/**
 * 可以指定给网站的规则
 */
public class HostRule {
    public String name;

    public HostRule(String name) {
        this.name = name;
    }
}
