/*
 * On confirm, records a pending reload for the browser and then closes the block settings screen.
 * The flag is set first, so it is in place before the screen finishes.
 */
package cn.zalnevik.browser.activity;

import cn.zalnevik.browser.adblock.PendingFlags;
import cn.zalnevik.view.dialog.AlertBuilder;

/**
 * 离开拦截设置前确认刷新：请浏览器重新载入页面，关闭本页
 */
class RefreshConfirmListener implements AlertBuilder.OnConfirmListener {
    private final BlockSettingActivity activity;

    RefreshConfirmListener(BlockSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        PendingFlags.getInstance().requestReload();
        activity.finish();
    }
}
