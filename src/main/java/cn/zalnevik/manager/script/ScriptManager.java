/*
 * Singleton handing out fixed JavaScript snippets: one reads the current text selection, and a
 * pair stashes and then restores link targets around a simulated long press.
 */
package cn.zalnevik.manager.script;

/**
 * 浏览器自己用的页面脚本
 */
public class ScriptManager {

    private static ScriptManager instance;

    private ScriptManager() {
    }

    public static ScriptManager getInstance() {
        if (instance == null) {
            synchronized (ScriptManager.class) {
                if (instance == null) {
                    instance = new ScriptManager();
                }
            }
        }
        return instance;
    }

    /**
     * 返回页面中选中的文字（evaluateJavascript 的结果是带引号的 JSON 字符串）
     */
    public String getSelectionScript() {
        return "(function(){var s=window.getSelection();return s?s.toString():'';})();";
    }

    /**
     * 长按“选中元素”：先把页面链接的 href 暂存到 data-meta-href，接着模拟的长按就选中文字而不是弹出链接菜单
     */
    public String getHitScript() {
        // Returns how many links were stripped; getResetScript must follow, or the page's links
        // stay without href.
        return "(function(){var a=document.querySelectorAll('a[href]');"
                + "for(var i=0;i<a.length;i++){a[i].setAttribute('data-meta-href',a[i].getAttribute('href'));"
                + "a[i].removeAttribute('href');}return a.length;})();";
    }

    /**
     * 模拟长按之后：把暂存的 href 放回链接
     */
    public String getResetScript() {
        // Only touches elements holding data-meta-href, so without a prior hit script it changes
        // nothing and returns 0.
        return "(function(){var a=document.querySelectorAll('a[data-meta-href]');"
                + "for(var i=0;i<a.length;i++){a[i].setAttribute('href',a[i].getAttribute('data-meta-href'));"
                + "a[i].removeAttribute('data-meta-href');}return a.length;})();";
    }
}
