/*
 * Process-wide gate checked before opening a video link: it blocks the link when there is no
 * connection and warns once about mobile data.
 */
package cn.zalnevik.data;

import android.app.Activity;

import cn.zalnevik.R;
import cn.zalnevik.io.NetworkUtils;
import cn.zalnevik.io.ToastUtils;

/**
 * 打开视频链接前的网络检查：没有网络时提示并拦下；用移动网络时放行，本次运行中提示一次
 */
public class NetworkGate {

    private static NetworkGate instance;

    /**
     * Kept on the singleton, so the mobile warning appears at most once per process.
     */
    private boolean mobileWarned = false;

    private NetworkGate() {
    }

    public static NetworkGate getInstance() {
        if (instance == null) {
            synchronized (NetworkGate.class) {
                if (instance == null) {
                    instance = new NetworkGate();
                }
            }
        }
        return instance;
    }

    public boolean check(Activity activity) {
        // Checked first, so a disconnected device only ever sees the no-network toast.
        if (!NetworkUtils.isConnected(activity)) {
            ToastUtils.show(activity, R.string.toast_no_network);
            return false;
        }
        // When connected but not on Wi-Fi, the link still opens (the method returns true), and
        // only the first such call shows the toast.
        if (!NetworkUtils.isWifi(activity) && !mobileWarned) {
            mobileWarned = true;
            ToastUtils.show(activity, R.string.toast_mobile_network);
        }
        return true;
    }
}
