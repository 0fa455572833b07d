package cn.zalnevik.manager;

import org.json.JSONObject;

/**
 * 注入页面的脚本
 */
public class PageScripts {

    private static PageScripts instance;

    private PageScripts() {
    }

    public static PageScripts getInstance() {
        if (instance == null) {
            synchronized (PageScripts.class) {
                if (instance == null) {
                    instance = new PageScripts();
                }
            }
        }
        return instance;
    }

    /**
     * 后台提取页面（目录、阅读、图片、视频）加载完成后注入：把 url、标题与渲染后的源码交给 meta.transHtml
     */
    public String buildScript(String url) {
        return "(function(){var m=window.meta;if(!m||!m.transHtml)return;"
                + "var d=document.documentElement;"
                + "m.transHtml(" + JSONObject.quote(url == null ? "" : url) + ",document.title||'',"
                + "d?d.outerHTML:'');})();";
    }
}
