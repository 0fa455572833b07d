/*
 * Full-screen player screen that reads the video address from the intent data, wires a
 * VideoPlayerHelper to the VideoView and ControlView, and starts playback at once. The helper owns
 * playback, and the activity forwards lifecycle events to it. Pausing saves history and pauses the
 * video, and destroying stops progress updates and then releases the player. Permission results
 * are relayed to the PermissionHelper that was handed to the helper.
 */
package cn.zalnevik.player.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import cn.zalnevik.R;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.player.video.VideoPlayerHelper;
import cn.zalnevik.player.view.ControlView;

/**
 * 视频播放页：数据为视频地址（网址或本地文件），extra "key" 为标题（或来源页）。
 * 打开即播放；离开时暂停并记下位置，下次打开同一视频从该处接着播。
 */
public class VideoActivity extends AppCompatActivity {

    private VideoPlayerHelper helper;
    private ControlView controlView;
    private PermissionHelper permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        // Without an address there is nothing to play, so the screen closes before any view or
        // helper is created; the lifecycle methods below check helper for null for this reason.
        if (data == null) {
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);

        String url = data.toString();
        String title = getIntent().getStringExtra("key");
        if (TextUtils.isEmpty(title)) {
            // A missing or empty title falls back to the file name taken from the address.
            title = UrlUtils.getFileName(url);
        }
        ((TextView) findViewById(R.id.video_title)).setText(title);
        findViewById(R.id.video_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        permissionHelper = new PermissionHelper(this);
        controlView = (ControlView) findViewById(R.id.video_control);
        helper = new VideoPlayerHelper(this);
        helper.setupPlayer((VideoView) findViewById(R.id.video_view), controlView, url, title, permissionHelper);
        // Toggling from the initial stopped state starts playback; false means the center button
        // is not re-shown after the toggle.
        controlView.togglePlay(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (helper != null) {
            // The position is saved on every pause, and the video is toggled only when playing,
            // since togglePlay would otherwise start a paused video.
            helper.saveHistory();
            if (helper.isPlaying()) {
                controlView.togglePlay(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (helper != null) {
            // Progress updates are stopped before release so that no update runs against a
            // released player.
            helper.stopProgressUpdates();
            helper.release();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
