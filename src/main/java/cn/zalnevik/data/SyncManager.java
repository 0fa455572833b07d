/*
 * refresh commits the configuration first and then raises two flags on PendingFlags; the lazily
 * created singleton keeps no other state.
 */
package cn.zalnevik.data;

import cn.zalnevik.App;
import cn.zalnevik.browser.adblock.PendingFlags;

/**
 * 高级设置改过之后的同步：立即写入磁盘；浏览器回到前台时按新设置重排布局（全屏）并重新载入当前页（广告拦截）
 */
public class SyncManager {

    private static SyncManager instance;

    private SyncManager() {
    }

    public static SyncManager getInstance() {
        if (instance == null) {
            synchronized (SyncManager.class) {
                if (instance == null) {
                    instance = new SyncManager();
                }
            }
        }
        return instance;
    }

    /**
     * Both flags are raised on every call, even when no setting changed.
     */
    public void refresh() {
        App.getConfigManager().commit();
        PendingFlags.getInstance().requestLayoutChanged();
        PendingFlags.getInstance().requestReload();
    }
}
