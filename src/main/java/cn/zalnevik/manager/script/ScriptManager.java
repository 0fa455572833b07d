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
}
