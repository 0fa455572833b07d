package cn.zalnevik.bean;

/**
 * js 表的一个脚本：host 下与 pattern 相符的网页可执行地址为 url 的脚本资源。
 * runAt：0 页面开始加载时，1 加载完成后
 */
public class ScriptItem {
    public int id;
    public int appId;
    public String name;
    public String pattern;
    public String host;
    public String url;
    public String note;
    public int runAt;

    public ScriptItem(int appId) {
        id = WebApp.newId();
        this.appId = appId;
    }
}
