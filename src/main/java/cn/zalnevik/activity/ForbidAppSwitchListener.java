/*
 * Writes the switch state into StorageDao on every toggle, under the page's hostKey and the fixed
 * key "forbid_app". Nothing is cached here, so each toggle is written at once.
 */
package cn.zalnevik.activity;

import android.view.View;

import cn.zalnevik.storage.StorageDao;
import cn.zalnevik.view.setting.ViewToggleListener;

/**
 * 禁止本网站打开其他应用：按网站存在 forbid_app 下（关闭即删除该项）
 */
class ForbidAppSwitchListener implements ViewToggleListener {
    private final HostSettingActivity activity;

    ForbidAppSwitchListener(HostSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onViewToggled(View view, boolean checked) {
        StorageDao.getInstance().putBoolean(activity.hostKey, "forbid_app", checked);
    }
}
