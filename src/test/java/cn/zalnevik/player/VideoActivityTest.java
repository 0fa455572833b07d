/*
 * Opens the player activity with the intent the browser sends and checks that the URL plays
 * through the local proxy and that the control layer drives the VideoView. The playlist is fetched
 * on a background thread and the result is posted to the main thread, so tests poll and drain the
 * main looper until it arrives. The second test leaves the screen while that fetch is still
 * pending, so the late result reaches an activity that has already been destroyed; the test passes
 * if nothing throws.
 */
package cn.zalnevik.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.player.activity.VideoActivity;
import cn.zalnevik.player.view.ControlView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/** 播放页：以 BrowserActivity 的 intent 打开，经本地代理播放网址；控制层的键交给 VideoPlayerHelper */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Test
    public void playsUrlThroughProxyAndControlsDriveThePlayer() throws Exception {
        // 端口 9 上没有服务：播放列表取不到，仍经代理地址播放
        String url = "http://localhost:9/live/index.m3u8";
        // The "key" extra is the title shown above the video; the data is the address to play.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("key", "片名").setData(Uri.parse(url));
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoActivity activity = controller.get();
        VideoView videoView = (VideoView) activity.findViewById(R.id.video_view);
        ShadowVideoView video = shadowOf(videoView);
        // Polls up to 250 × 20 ms = 5 s, draining the looper, until the background fetch has set a
        // path.
        for (int i = 0; i < 250 && video.getVideoPath() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The VideoView plays the proxy form of the URL, not the URL itself.
        assertEquals(App.getStorageManager().toProxyUrl(url), video.getVideoPath());
        assertEquals("片名", text(activity, R.id.video_title));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState()); // 打开即播放

        // 90000 ms is 90 s, shown as "01:30".
        video.setDuration(90000);
        // The shadow never prepares by itself, so onPrepared is called by hand to fill in the
        // total time.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals("01:30", text(activity, R.id.video_total));

        ImageView play = (ImageView) activity.findViewById(R.id.video_play);
        ImageView center = (ImageView) activity.findViewById(R.id.video_play_center);
        // Pausing swaps the icon to play and shows the center button, which resumes playback and
        // swaps the icon back.
        play.performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals(R.drawable.ui_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, center.getVisibility());
        center.performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(R.drawable.ui_pause, shadowOf(center.getDrawable()).getCreatedFromResId());

        SeekBar seek = (SeekBar) activity.findViewById(R.id.video_seek);
        seek.setProgress(30000);
        ((ControlView) activity.findViewById(R.id.video_control)).onStopTrackingTouch(seek);
        assertEquals(30000, videoView.getCurrentPosition());

        activity.findViewById(R.id.video_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the original address on the clipboard, not the proxy one.
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Runs the rest of the lifecycle so the player is released before the test ends.
        controller.pause().stop().destroy();
    }

    /** 播放列表还在加载时离开播放页：加载完回到 UI 线程时播放器已释放 */
    @Test
    public void leavingBeforeThePlaylistLoads() throws Exception {
        // Holds the server's reply until the activity has been destroyed.
        CountDownLatch left = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try {
                // Waits at most 10 s, so a failed test cannot hang the server thread forever.
                left.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // A length of -1 sends the 404 with no body, so the playlist load fails.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                    .setData(Uri.parse("http://localhost:" + server.getAddress().getPort() + "/slow.m3u8"));
            // The whole lifecycle finishes while the playlist request is still waiting.
            Robolectric.buildActivity(VideoActivity.class, intent).setup().pause().stop().destroy();
            left.countDown();
            // 40 × 50 ms = 2 s of draining lets the failed load post back after the destroy.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Stops the server even when the activity throws.
            server.stop(0);
        }
    }

    private static String text(VideoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
