/*
 * Keeps one-shot change flags in a single process-wide instance. Each request method sets its
 * flag, and the matching consume method returns it and clears it, so a change is acted on once.
 * The flags are independent of each other, and a flag stays set until its consume method runs.
 */
package cn.zalnevik.browser.adblock;

/**
 * 一次性标志：request 方法置位，consume 方法读取并清除。
 * 浏览器回到前台时（BrowserActivity.onResume）读取导航栏、面板、布局、页面脚本、文档页和用户脚本的改动，
 * 以及 reload（拦截设置改了，重新载入当前页）；阅读页（ReaderActivity.onResume）读取 save；
 * 广告设置页（AdbSettingActivity.onResume）读取 rulesChanged（规则有改动）。
 */
public class PendingFlags {

    /**
     * Created on the first getInstance call; every flag starts false.
     */
    private static PendingFlags instance;

    private boolean navigationChanged;
    private boolean reload;
    private boolean layoutChanged;
    private boolean scriptChanged;
    private boolean save;
    private boolean userScriptsChanged;
    private boolean documentChanged;
    private boolean panelsChanged;
    private boolean enabled;
    private boolean rulesChanged;

    private PendingFlags() {
        navigationChanged = false;
        reload = false;
        layoutChanged = false;
        scriptChanged = false;
        save = false;
        userScriptsChanged = false;
        documentChanged = false;
        panelsChanged = false;
        enabled = false;
        rulesChanged = false;
    }

    public static PendingFlags getInstance() {
        if (instance == null) {
            synchronized (PendingFlags.class) {
                if (instance == null) {
                    instance = new PendingFlags();
                }
            }
        }
        return instance;
    }

    public void setEnabled(boolean val) {
        enabled = val;
    }

    /**
     * Returns true at most once per run of requests: request, request, consume gives true, and a
     * second consume gives false until the next request.
     */
    public boolean consumeNavigationChanged() {
        boolean val = false;
        if (navigationChanged) {
            val = true;
            navigationChanged = false;
        }
        return val;
    }

    /**
     * Repeated calls before consumeNavigationChanged have the same effect as one call.
     */
    public void requestNavigationChanged() {
        navigationChanged = true;
    }

    /**
     * Reading and clearing happen in one call, so a pending reload is carried out once, however
     * many screens check it.
     */
    public boolean consumeReload() {
        boolean val = false;
        if (reload) {
            val = true;
            reload = false;
        }
        return val;
    }

    /**
     * Requests are not counted; the flag is just true, so several requests lead to a single
     * reload.
     */
    public void requestReload() {
        reload = true;
    }

    public boolean consumePanelsChanged() {
        boolean val = false;
        if (panelsChanged) {
            val = true;
            panelsChanged = false;
        }
        return val;
    }

    public void requestPanelsChanged() {
        panelsChanged = true;
    }

    public boolean consumeLayoutChanged() {
        boolean val = false;
        if (layoutChanged) {
            val = true;
            layoutChanged = false;
        }
        return val;
    }

    public void requestLayoutChanged() {
        layoutChanged = true;
    }

    public boolean consumeScriptChanged() {
        boolean val = false;
        if (scriptChanged) {
            val = true;
            scriptChanged = false;
        }
        return val;
    }

    public void requestScriptChanged() {
        scriptChanged = true;
    }

    /**
     * Consuming save leaves every other flag untouched, as each consume method clears only its own
     * field.
     */
    public boolean consumeSave() {
        boolean val = false;
        if (save) {
            val = true;
            save = false;
        }
        return val;
    }

    public void requestSave() {
        save = true;
    }

    public boolean consumeUserScriptsChanged() {
        boolean val = false;
        if (userScriptsChanged) {
            val = true;
            userScriptsChanged = false;
        }
        return val;
    }

    public void requestUserScriptsChanged() {
        userScriptsChanged = true;
    }

    public boolean consumeDocumentChanged() {
        boolean val = false;
        if (documentChanged) {
            val = true;
            documentChanged = false;
        }
        return val;
    }

    public void requestDocumentChanged() {
        documentChanged = true;
    }

    /**
     * requestRulesChanged sets only this flag; reload is set only through requestReload.
     */
    public boolean consumeRulesChanged() {
        boolean val = false;
        if (rulesChanged) {
            val = true;
            rulesChanged = false;
        }
        return val;
    }

    public void requestRulesChanged() {
        rulesChanged = true;
    }
}
