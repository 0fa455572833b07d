/*
 * Layer wrapped around a page's full-screen video, with a row of rotate, play-found and exit
 * buttons in the top-right corner. setWebView ties it to the page and shows the buttons. Any touch
 * while they are hidden shows them again, and each show restarts a three-second timer that hides
 * them. Exit, whether from the exit button, the play button or the back key, goes through the
 * page's WebChromeClient.onHideCustomView. release is then needed to stop the timer and drop the
 * views and the page.
 */
package cn.zalnevik.browser.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.io.BrightnessUtils;
import cn.zalnevik.jsbridge.BrowserWebView;

/**
 * 网页视频全屏时包住视频的一层（视频由 BrowserActivity 放在第 0 层）。
 * 点按显示或隐藏控制键，三秒后自动隐藏：旋转（横竖切换）、用播放器播放该页找到的媒体、退出全屏；
 * 返回键也退出全屏。退出经网页的 WebChromeClient.onHideCustomView，由 BrowserActivity 拆掉本层并 release
 */
@SuppressLint("ViewConstructor")
public class VideoControlView extends FrameLayout implements View.OnClickListener {

    /**
     * Milliseconds the controls stay up after the most recent show.
     */
    private static final long HIDE_DELAY = 3000;

    private final BrowserCallback callback;
    private final LinearLayout controls;
    private final ImageView rotateButton, playButton, exitButton;
    private BrowserWebView webView;
    /**
     * Used by rotate only when the current configuration reports no orientation.
     */
    private int preOrientation = Configuration.ORIENTATION_UNDEFINED;

    private final Runnable hideControls = new Runnable() {
        @Override
        public void run() {
            controls.setVisibility(GONE);
        }
    };

    public VideoControlView(Context context, BrowserCallback callback) {
        super(context);
        this.callback = callback;
        // Focus is needed so that dispatchKeyEvent sees the back key while the video is full
        // screen.
        setFocusable(true);
        setFocusableInTouchMode(true);

        controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        rotateButton = addButton(R.drawable.k_rotate, R.string.video_rotate);
        playButton = addButton(R.drawable.k_video, R.string.video_play_found);
        exitButton = addButton(R.drawable.k_close, R.string.video_exit);
        addView(controls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT));
        // Stays hidden until setWebView or a touch shows it.
        controls.setVisibility(GONE);
    }

    private ImageView addButton(int icon, int label) {
        // Each button is a 48 dp square with the icon centred and the shared pressed-state
        // background.
        int size = BrightnessUtils.dpToPx(48.0F);
        ImageView button = new ImageView(getContext());
        button.setImageResource(icon);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setContentDescription(getContext().getString(label));
        button.setBackgroundResource(R.drawable.button_background);
        button.setOnClickListener(this);
        controls.addView(button, new LinearLayout.LayoutParams(size, size));
        return button;
    }

    /**
     * 进入全屏前的屏幕方向（Configuration.ORIENTATION_*）；旋转键从当前方向切到另一个
     */
    public void setPreOrientation(int orientation) {
        preOrientation = orientation;
    }

    public void setWebView(BrowserWebView webView) {
        this.webView = webView;
        // Takes focus here so the back key reaches this view as soon as it is tied to a page.
        requestFocus();
        showControls();
    }

    private void showControls() {
        // 当前页找到了媒体时才有“用播放器播放”
        playButton.setVisibility(webView != null && FindBar.getCached(webView.getUrl()) != null ? VISIBLE : GONE);
        controls.setVisibility(VISIBLE);
        // Keeps the buttons drawn above the video child.
        controls.bringToFront();
        // Dropping any pending hide first restarts the delay, so the buttons stay up three seconds
        // after the latest show rather than the first.
        removeCallbacks(hideControls);
        postDelayed(hideControls, HIDE_DELAY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a fresh press while the controls are hidden shows them; while they are visible,
        // taps go to the buttons or the video.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && controls.getVisibility() != VISIBLE) {
            showControls();
        }
        // Never intercepts, so the video and the buttons still receive every touch.
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Both the down and the up event are consumed, and exiting only on up makes one press
            // exit once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                exit();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        if (v == rotateButton) {
            rotate();
            showControls();
        } else if (v == playButton) {
            // Read before exit, since exiting may lead to release, which clears webView.
            String found = FindBar.getCached(webView.getUrl());
            exit();
            callback.playVideo(found);
        } else if (v == exitButton) {
            exit();
        }
    }

    private void rotate() {
        if (!(getContext() instanceof Activity)) {
            return;
        }
        // For example, a portrait screen requests landscape and a landscape screen requests
        // portrait.
        int current = getResources().getConfiguration().orientation;
        if (current == Configuration.ORIENTATION_UNDEFINED) {
            current = preOrientation;
        }
        ((Activity) getContext()).setRequestedOrientation(current == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void exit() {
        // With no page or no chrome client there is nothing to exit through, so the call does
        // nothing.
        WebChromeClient client = webView == null ? null : webView.getWebChromeClient();
        if (client != null) {
            client.onHideCustomView();
        }
    }

    /**
     * 退出全屏时：停掉自动隐藏，放开视频与网页
     */
    public void release() {
        removeCallbacks(hideControls);
        // Removes the control row along with the video child.
        removeAllViews();
        webView = null;
    }
}
