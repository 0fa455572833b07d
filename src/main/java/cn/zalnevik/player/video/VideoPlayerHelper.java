package cn.zalnevik.player.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.helper.DownloadHelper;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.hls.HlsPlaylistManager;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.HashUtils;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.io.UrlSchemes;
import cn.zalnevik.player.view.ControlView;
import cn.zalnevik.view.dialog.AlertBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * setupPlayer registers this object as the VideoView's prepared, completion and error listener, so
 * these callbacks arrive here; each callback dereferences controlView, which setupPlayer sets.
 */
public class VideoPlayerHelper implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {
    public final int startMode = 1;
    private Activity activity;
    /**
     * Transitions: startPlayback sets PREPARING, onPrepared sets PREPARED, pause sets PAUSED,
     * resume sets RESUMED, stopPlayback sets STOPPED and completion returns to IDLE.
     */
    private PlayState playState = PlayState.IDLE;
    private VideoView videoView;
    private ControlView controlView;
    private PermissionHelper permissionHelper;
    /**
     * Stays null until loadVideoProxy fetches it; captureFrame reads from this URL when it is set
     * and from videoPath otherwise.
     */
    private String proxyUrl;
    private String videoPath;
    private String videoTitle;
    private PowerManager.WakeLock wakeLock;
    /**
     * When false, ProgressHandler drops its message without reposting it, so the once-a-second
     * loop ends until startProgressUpdates sends a new message.
     */
    public boolean progressEnabled = true;
    /**
     * Position in milliseconds taken on pause and stop; resumePlayback seeks back to it, and
     * completion clears it to 0.
     */
    private int savedPosition;
    /**
     * Bound to the main looper so its controlView updates run on the UI thread.
     */
    public ProgressHandler progressHandler = new ProgressHandler(Looper.getMainLooper());
    private Handler timerHandler;
    private Timer progressTimer;
    /**
     * Baselines for the speed timer; getNetworkSpeedKb and isStalled each replace their baseline
     * on every read, so each value covers only the time since the previous tick.
     */
    private long lastRxBytes;//上次总接收数据
    private long lastPosition;

    /**
     * The wake lock is null when no PowerManager is returned, and every use checks for null.
     */
    public VideoPlayerHelper(Activity activity) {
        this.activity = activity;
        PowerManager mgr = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (mgr != null) {
            wakeLock = mgr.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Test");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        controlView.onPlayComplete();
        controlView.resetPlayButton();
        controlView.setProgress(0);
        savedPosition = 0;
        // IDLE sends the next togglePlayback to its start branch.
        playState = PlayState.IDLE;
        progressEnabled = true;
        stopProgressUpdates();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        controlView.resetPlayButton();
        stopPlayback();
        showErrorDialog(what, extra);
        // Returning true marks the error as handled, so the media player does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        // If the user paused first, the total time, the progress range, the buffering listener and
        // the history seek are all skipped.
        if (playState == PlayState.PAUSED)
            return;


        final int duration = getDuration();
        controlView.setTotalTime(duration);
        controlView.setProgress(0);
        // The bar's maximum is the duration in milliseconds, so setProgress can take positions
        // from getCurrentPosition as they are.
        controlView.setMaxProgress(duration);
        playState = PlayState.PREPARED;
        startProgressUpdates();

        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                controlView.setSecondaryProgress(percent);
            }
        });

        // A result of 0 (no history file or an empty one) leaves playback at the start.
        int position = readSavedPosition();
        if (position != 0)
            seekToPosition(position);
    }

    /**
     * Message 1 reads the position and, while the video plays, moves the bar and posts itself
     * again 1000 ms later; the loop ends on the first tick after playback stops.
     */
    class ProgressHandler extends Handler {

        public ProgressHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (progressEnabled) {
                        int position = getCurrentPosition();
                        if (isPlaying()) {
                            controlView.setProgress(position);
                            progressHandler.sendEmptyMessageDelayed(1, 1000);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Shows the text for what, with the text for extra in parentheses, e.g. what =
     * MEDIA_ERROR_UNKNOWN and extra = MEDIA_ERROR_IO give "<unknown>(<io>)"; an unmapped extra
     * adds nothing, and the callbacks are empty, so the dialog only informs.
     */
    private void showErrorDialog(int what, int extra) {
        String errWhat = getErrorMessage(what);
        String errExtra = getErrorMessage(extra);
        String errorMessage = errWhat + (TextUtils.isEmpty(errExtra) ? "" : "(" + errExtra + ")");

        AlertBuilder ab = new AlertBuilder(activity);
        ab.setTitle(R.string.play_error);
        ab.setMessage(errorMessage);
        ab.setSingleButton();
        ab.setCallback(new AlertBuilder.DialogCallback() {
            @Override
            public void onConfirm() {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onNeutral() {

            }
        });
        ab.show();
    }

    /**
     * Maps an error code to a string resource, with Integer.MIN_VALUE given the system-error text;
     * 0 marks an unmapped code, which yields an empty string.
     */
    private String getErrorMessage(int what) {
        int msg = 0;
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            msg = R.string.error_server_died;
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            msg = R.string.error_unknown;
        } else if (what == MediaPlayer.MEDIA_ERROR_IO) {
            msg = R.string.error_io;
        } else if (what == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            msg = R.string.error_malformed;
        }else if (what == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            msg = R.string.error_timed_out;
        }else if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            msg = R.string.error_unsupported;
        }else if (what == Integer.MIN_VALUE) {
            msg = R.string.error_system;
        }
        return msg == 0 ? "" : ResourceUtils.getString(msg);
    }

    private void pausePlayback(ImageView pause, ImageView pause2, boolean reObtainFocus) {
        if (wakeLock != null)
            wakeLock.release();

        // The position is captured only if the video was really playing, but the icons and the
        // PAUSED state below are set in every case, so the next toggle resumes.
        if (videoView != null && videoView.isPlaying()) {
            stopProgressUpdates();
            videoView.pause();
            playState = PlayState.PAUSED;
            savedPosition = getCurrentPosition();
        }
        if (reObtainFocus) {
            pause.setVisibility(View.VISIBLE);
        }
        pause.setImageResource(R.drawable.ui_play);
        pause2.setImageResource(R.drawable.ui_play);
        playState = PlayState.PAUSED;
    }

    @SuppressLint("WakelockTimeout")
    private void resumePlayback(ImageView pause, ImageView pause2, boolean reObtainFocus) {
        if (wakeLock != null) {
            if (!wakeLock.isHeld())
                wakeLock.acquire();
        }
        if (videoView != null) {
            videoView.seekTo(savedPosition);
            videoView.start();
            startProgressUpdates();
            playState = PlayState.RESUMED;
        }
        if (reObtainFocus) {
            pause.setVisibility(View.VISIBLE);
        }
        pause.setImageResource(R.drawable.ui_pause);
        pause2.setImageResource(R.drawable.ui_pause);
        playState = PlayState.RESUMED;
    }

    @SuppressLint("WakelockTimeout")
    private void startPlayback() {
        if (wakeLock != null) {
            if (!wakeLock.isHeld())
                wakeLock.acquire();
        }
        if (videoView != null) {
            videoView.start();
            // Marked PREPARING because start may come before the player is prepared; onPrepared
            // then sets up the bar.
            playState = PlayState.PREPARING;
            startProgressUpdates();
        }
    }

    /**
     * Builds the same proxyDir/<hash>.history path as saveHistory and parses its text as
     * milliseconds; text that is not a number throws NumberFormatException.
     */
    private int readSavedPosition() {
        final String pathKey = HashUtils.hash(videoPath);
        final String historyPath = StoragePaths.proxyDir + File.separator + pathKey + ".history";
        final String text = FileUtils2.readFileText(historyPath);
        return TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text);
    }

    public void seekToPosition(int position) {
        if (TextUtils.isEmpty(videoPath))
            return;

        // Clamps to the duration, e.g. a request for 90000 ms on a 60000 ms video seeks to 60000.
        int total = getDuration();
        if (position > total)
            position = total;
        videoView.seekTo(position);
        startProgressUpdates();
    }

    /**
     * Playing leads to pause, the PAUSED state to resume, and any other state to a first start,
     * which also hides the centre button.
     */
    public void togglePlayback(ImageView pause, ImageView pause2, boolean reObtainFocus) {
        if (TextUtils.isEmpty(videoPath))
            return;

        if (isPlaying()) {
            pausePlayback(pause, pause2, reObtainFocus);
        } else if (isPaused()) {
            resumePlayback(pause, pause2, reObtainFocus);
        } else {
            pause.setImageResource(R.drawable.ui_pause);
            pause2.setImageResource(R.drawable.ui_pause);
            pause.setVisibility(View.GONE);
            startPlayback();
        }
    }

    // Shows the network speed each second while the video is loading or stalled.
    private void startProgressTimer() {
        // Taking the baselines here makes the first tick measure one second of traffic and
        // progress.
        lastRxBytes = TrafficStats.getTotalRxBytes();
        lastPosition= getCurrentPosition();
        // Created on the UI thread (loadVideoProxy runs this method there), so the speed label is
        // updated on that thread.
        timerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // The label is hidden when the duration is known and the video is either
                    // moving or not playing; otherwise the speed shows, e.g. while the duration is
                    // still 0. Short-circuiting means isStalled, which moves its baseline, runs
                    // only when the duration is non-zero.
                    if (getDuration() != 0 && (!isStalled() || !isPlaying())) {
                        controlView.hideNetSpeed();
                    } else {
                        controlView.showNetSpeed(getNetworkSpeedKb());
                    }
                }
                super.handleMessage(msg);
            }
        };
        progressTimer = new Timer();
        // The TimerTask runs on the Timer's own thread, so it only posts message 1, first after
        // 1000 ms and then every 1000 ms.
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                timerHandler.sendMessage(msg);
            }
        }, 1000, 1000);
    }

    // Less than 500 ms of progress since the last check counts as stalled.
    private boolean isStalled() {
        long current = getCurrentPosition();
        long difference = current - lastPosition;
        lastPosition = current;
        // E.g. last check 10000 ms and now 10300 ms gives 300, which counts as stalled; a paused
        // video gives 0.
        return difference < 500 ;
    }


    private void startProxyThread() {
        // loadPlaylist runs off the UI thread and must finish before loadVideoProxy, because the
        // proxy URL is looked up afterwards.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HlsPlaylistManager.loadPlaylist(videoPath);
                loadVideoProxy();
            }
        }).start();
    }

    private void loadVideoProxy() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                proxyUrl = App.getStorageManager().getProxyUrl(videoPath);
                // With no proxy URL, or once release() has dropped the view, nothing is set on the
                // view, and the speed timer never starts.
                if (proxyUrl != null && videoView != null) {
                    videoView.setVideoPath(proxyUrl);
                    startProgressTimer();
                }
            }
        });
    }

    public void stopPlayback() {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        if (videoView != null) {
            // The position is read before stopPlayback, while the view's player still exists.
            savedPosition = getCurrentPosition();
            videoView.stopPlayback();
            playState = PlayState.STOPPED;
        }
    }

    /**
     * Listeners are registered before any setVideoPath, so onPrepared cannot fire before this
     * object is attached.
     */
    public void setupPlayer(VideoView videoView, ControlView controlView, String video, String title, PermissionHelper permissionHelper) {
        videoPath = video;
        videoTitle = title;
        this.permissionHelper = permissionHelper;
        this.videoView = videoView;
        this.controlView = controlView;
        this.controlView.setVideoHelper(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        boolean isUrl = UrlSchemes.isHttpUrl(video);
        boolean hasProxy = video.startsWith("http://127.0.0.1");
        if (isUrl && !hasProxy) {
            startProxyThread();
        } else {
            videoView.setVideoPath(video);
        }
    }

    public boolean isPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    public boolean isPaused() {
        return playState == PlayState.PAUSED;
    }

    /**
     * Cancelling the Timer stops new speed ticks. The try block is there because WakeLock.release
     * throws when the lock is not held. Once videoView is null, the getters return 0 and
     * loadVideoProxy sets nothing.
     */
    public void release() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            wakeLock = null;
        }

        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
    }

    /**
     * Writes the current millisecond position as decimal text to the file that readSavedPosition
     * reads; after release it writes 0.
     */
    public void saveHistory() {
        final String pathKey = HashUtils.hash(videoPath);
        final String historyPath = StoragePaths.proxyDir + File.separator + pathKey + ".history";
        FileUtils2.writeStringSafe(historyPath, String.valueOf(getCurrentPosition()));
    }

    public void captureFrame() {

        try {
            Bitmap bmp;
            android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
            // With no proxy URL the original path is opened as a Uri; otherwise the proxy URL is
            // read with no extra headers.
            if (proxyUrl == null) {
                retriever.setDataSource(activity, Uri.parse(videoPath));
            } else {
                retriever.setDataSource(proxyUrl, new HashMap());
            }
            // getFrameAtTime takes microseconds, so 12345 ms becomes 12345000 µs;
            // OPTION_CLOSEST_SYNC returns the nearest sync frame, which may differ a little from
            // the frame shown.
            bmp = retriever.getFrameAtTime(videoView.getCurrentPosition() * 1000L, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] bytes = baos.toByteArray();

            File videos = new File(StoragePaths.picturesDir);
            if (!videos.exists())
                videos.mkdirs();

            // The file is named after the current time in milliseconds; the success toast shows
            // only after the write succeeds.
            String fileName = StoragePaths.picturesDir + "/" + System.currentTimeMillis() + ".jpg";
            FileOutputStream stream = null;
            try {

                File file = new File(fileName);
                stream = new FileOutputStream(file);
                stream.write(bytes);
                ToastUtils.show(activity, R.string.save_pic_success);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.flush();
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            // Any failure, including a null bitmap, ends here without a message to the user.
            e.printStackTrace();
        }
    }

    public void startProgressUpdates() {
        // Removing any pending message first keeps a single update loop running, however often
        // this method is called.
        stopProgressUpdates();
        progressHandler.sendEmptyMessage(1);
    }

    public void stopProgressUpdates() {
        progressHandler.removeMessages(1);
    }

    public int getDuration() {
        return videoView == null ? 0 : videoView.getDuration();
    }

    public int getCurrentPosition() {
        return videoView == null ? 0 : videoView.getCurrentPosition();
    }

    /**
     * Counts the device's total received bytes since the previous call, in whole KiB, e.g. 307200
     * bytes gives 300; called once per one-second tick, this is KiB per second.
     */
    public int getNetworkSpeedKb() {
        long nowRxBytes = TrafficStats.getTotalRxBytes();
        long interval = nowRxBytes - lastRxBytes;
        lastRxBytes = nowRxBytes;
        return (int) (interval / 1024);
    }

    public void copyVideoPath() {
        IntentUtil.copyText(videoPath);

    }

    public void openInPlayer() {
        IntentUtil.openWithPlayer(activity, permissionHelper, videoPath, null, videoTitle);
    }

    public void downloadVideo() {
        DownloadHelper helper = new DownloadHelper(activity);
        helper.setPermissions(permissionHelper);
        helper.download(videoPath, videoTitle);
    }

    public void showShareDialog() {
        ShareHelper helper = new ShareHelper(activity);
        helper.shareTextWithDialog(videoPath);
    }

    /**
     * Runs the same download of videoPath and title as downloadVideo.
     */
    public void showSourceDialog() {
        DownloadHelper helper = new DownloadHelper(activity);
        helper.setPermissions(permissionHelper);
        helper.download(videoPath, videoTitle);
    }

    private enum PlayState {IDLE, PREPARING, PAUSED, PREPARED, RESUMED, STOPPED}

}
