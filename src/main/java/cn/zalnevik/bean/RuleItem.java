package cn.zalnevik.bean;

/**
 * html 表的一条规则：host 下与 pattern 相符的网页以地址为 url 的本地资源显示
 */
public class RuleItem {
    public int id;
    public int appId;
    public String name;
    public String pattern;
    public String host;
    public String url;
    public String note;

    public RuleItem(int appId) {
        id = WebApp.newId();
        this.appId = appId;
    }
}
