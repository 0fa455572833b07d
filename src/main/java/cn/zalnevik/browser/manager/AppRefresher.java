/*
 * Lazily creates a single shared instance holding one pending flag. refreshList sets the flag, and
 * needsRefresh returns it and clears it in the same call.
 */
package cn.zalnevik.browser.manager;

/**
 * 插件列表是否要重新载入：编辑或新建插件、脚本时置位，插件列表回到前台时读取并清除
 */
public class AppRefresher {

    private static AppRefresher instance;

    private boolean pending;

    private AppRefresher() {
    }

    public static AppRefresher getInstance() {
        if (instance == null) {
            synchronized (AppRefresher.class) {
                if (instance == null) {
                    instance = new AppRefresher();
                }
            }
        }
        return instance;
    }

    public void refreshList() {
        pending = true;
    }

    /**
     * 自上次读取后是否置过位；读取即清除
     */
    public boolean needsRefresh() {
        // Read and clear: if two callers check after one set, only the first one sees true.
        boolean value = pending;
        pending = false;
        return value;
    }
}
