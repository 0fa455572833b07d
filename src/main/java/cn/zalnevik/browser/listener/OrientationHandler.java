/*
 * Sets the activity to whichever of four orientations the device angle from
 * OrientationEventListener is closest to. A reading inside a 60-degree band around 0, 90, 180 or
 * 270 requests the matching orientation. Readings in the gaps between bands change nothing, so
 * small tilts near a boundary do not flip the screen. The callback receives true for both portrait
 * variants.
 */
package cn.zalnevik.browser.listener;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

public class OrientationHandler extends OrientationEventListener {
    private Activity activity;
    private OrientationCallback callback;

    public OrientationHandler(Activity activity, OrientationCallback callback) {

        super(activity);
        this.activity = activity;
        this.callback = callback;
    }

    @Override public void onOrientationChanged(int orientation) {

        // 与 ActivityInfo.SCREEN_ORIENTATION_* 比较，所以取请求的方向
        int screenOrientation = activity.getRequestedOrientation();
        // Example: 10 or 345 degrees selects portrait, 270 landscape, 90 reverse landscape and 180
        // reverse portrait. 45, 330, or -1 when the device lies flat, matches no band.
        if (((orientation >= 0) && (orientation < 30)) || (orientation > 330)) {

            // Comparing first keeps repeated readings in the same band from requesting again and
            // re-notifying the callback.
            if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                callback.onAutoRotate(true);
            }

        } else if (((orientation > 240) && (orientation < 300))) {

            if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                callback.onAutoRotate(false);
            }

        } else if (((orientation > 60) && (orientation < 120))) {

            if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
            {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                callback.onAutoRotate(false);
            }

        } else if (((orientation > 150) && (orientation < 210))) {
            if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                callback.onAutoRotate(true);
            }
        }
    }

    public interface OrientationCallback {

        void onAutoRotate(boolean isPortrait);
    }
}
