/*
 * Overlay of player controls that turns taps into VideoPlayerHelper calls and keeps bar visibility
 * in step with playback. One click listener handles the two play buttons, the five action items
 * and taps on the empty area, which toggle the bars. Every toggle or seek reschedules a delayed
 * hide, which takes effect only while the video plays. The helper pushes position, duration,
 * buffering and speed into the view, and the seek bar turns off those position updates while it is
 * dragged. Until setVideoHelper is called, clicks and toggles are ignored.
 */
package cn.zalnevik.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.player.video.VideoPlayerHelper;

import java.util.Locale;

/**
 * 播放器的控制层：播放/暂停键（中间一个、底栏一个）、进度条与时间、网速、操作项（截图、下载、复制链接、
 * 其他播放器、分享）。各键交给 {@link VideoPlayerHelper}；点空白处显示或收起各栏，播放中几秒后自动收起。
 */
public class ControlView extends FrameLayout implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Milliseconds the bars stay visible after the last interaction before they hide.
     */
    private static final int HIDE_DELAY = 4000;

    private VideoPlayerHelper helper;
    private final View topBar;
    private final View bottomBar;
    private final ImageView playCenter;
    private final ImageView playButton;
    private final TextView timeView;
    private final TextView totalView;
    private final TextView speedView;
    private final SeekBar seekBar;
    private boolean barsShown = true;

    /**
     * Playback is checked when the hide runs, so a video paused within the delay keeps its bars.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (helper != null && helper.isPlaying()) {
                setBarsShown(false);
            }
        }
    };

    public ControlView(Context context) {
        this(context, null);
    }

    public ControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaches the layout directly to this view, so the findViewById calls below search inside
        // it.
        LayoutInflater.from(context).inflate(R.layout.view_video_control, this, true);
        topBar = findViewById(R.id.video_top_bar);
        bottomBar = findViewById(R.id.video_bottom_bar);
        playCenter = (ImageView) findViewById(R.id.video_play_center);
        playButton = (ImageView) findViewById(R.id.video_play);
        timeView = (TextView) findViewById(R.id.video_time);
        totalView = (TextView) findViewById(R.id.video_total);
        speedView = (TextView) findViewById(R.id.video_speed);
        seekBar = (SeekBar) findViewById(R.id.video_seek);
        seekBar.setOnSeekBarChangeListener(this);
        playCenter.setOnClickListener(this);
        playButton.setOnClickListener(this);
        int[] items = {R.id.video_capture, R.id.video_download, R.id.video_copy, R.id.video_open, R.id.video_share};
        for (int id : items) {
            final VideoItemView item = (VideoItemView) findViewById(id);
            item.setPress(false);
            item.setOnClickListener(this);
            // 按下时着色，松开恢复
            item.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        item.setPress(true);
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        item.setPress(false);
                    }
                    // Returning false leaves the event unconsumed, so the click listener still
                    // fires.
                    return false;
                }
            });
        }
        // Clicks on the view itself, which means the empty area, toggle the bars in onClick.
        setOnClickListener(this);
    }

    public void setVideoHelper(VideoPlayerHelper helper) {
        this.helper = helper;
    }

    /** 播放与暂停之间切换；reObtainFocus 时切换后显示中间的键 */
    public void togglePlay(boolean reObtainFocus) {
        if (helper == null) {
            return;
        }
        helper.togglePlayback(playCenter, playButton, reObtainFocus);
        scheduleHide();
    }

    @Override
    public void onClick(View v) {
        if (helper == null) {
            return;
        }
        int id = v.getId();
        // The two play buttons are matched by reference and the action items by id; the last
        // branch catches taps on the view itself.
        if (v == playCenter || v == playButton) {
            togglePlay(true);
        } else if (id == R.id.video_capture) {
            helper.captureFrame();
        } else if (id == R.id.video_download) {
            helper.downloadVideo();
        } else if (id == R.id.video_copy) {
            helper.copyVideoPath();
        } else if (id == R.id.video_open) {
            helper.openInPlayer();
        } else if (id == R.id.video_share) {
            helper.showShareDialog();
        } else if (v == this) {
            setBarsShown(!barsShown);
        }
    }

    private void setBarsShown(boolean shown) {
        barsShown = shown;
        int visibility = shown ? VISIBLE : GONE;
        topBar.setVisibility(visibility);
        bottomBar.setVisibility(visibility);
        // Hiding always hides the center button; showing reveals it only when not playing, so a
        // playing video shows just the bars.
        if (!shown) {
            playCenter.setVisibility(GONE);
        } else if (helper == null || !helper.isPlaying()) {
            playCenter.setVisibility(VISIBLE);
        }
        scheduleHide();
    }

    /** 各栏显示着且在播放时，几秒后收起 */
    private void scheduleHide() {
        // Cancelling first keeps at most one hide pending, so the delay counts from the latest
        // interaction.
        removeCallbacks(hideRunnable);
        if (barsShown) {
            postDelayed(hideRunnable, HIDE_DELAY);
        }
    }

    /** 播完：显示各栏和中间的播放键 */
    public void onPlayComplete() {
        setBarsShown(true);
        // Forces the center button visible regardless of what isPlaying reports at completion.
        playCenter.setVisibility(VISIBLE);
    }

    public void resetPlayButton() {
        playCenter.setImageResource(R.drawable.ui_play);
        playButton.setImageResource(R.drawable.ui_play);
    }

    /** 当前位置（毫秒） */
    public void setProgress(int position) {
        seekBar.setProgress(position);
        timeView.setText(formatTime(position));
    }

    /** 总时长（毫秒），进度条以毫秒计 */
    public void setMaxProgress(int duration) {
        seekBar.setMax(duration);
    }

    /** 已缓冲的百分比 */
    public void setSecondaryProgress(int percent) {
        // Converts the buffered percentage to the bar's millisecond scale; the long product avoids
        // int overflow on long videos. For example, max 200000 at 50 percent gives 100000.
        seekBar.setSecondaryProgress((int) ((long) seekBar.getMax() * percent / 100));
    }

    public void setTotalTime(int duration) {
        totalView.setText(formatTime(duration));
    }

    public void showNetSpeed(int kb) {
        // Below 1024 the speed shows as whole KB/s, otherwise as MB/s with one decimal: 512 gives
        // 512KB/s and 1536 gives 1.5MB/s.
        speedView.setText(kb < 1024 ? kb + "KB/s"
                : String.format(Locale.US, "%.1fMB/s", kb / 1024f));
        speedView.setVisibility(VISIBLE);
    }

    public void hideNetSpeed() {
        speedView.setVisibility(GONE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the time text here, because programmatic updates already set it
        // in setProgress.
        if (fromUser) {
            timeView.setText(formatTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // 拖动时不让播放进度覆盖拖到的位置
        removeCallbacks(hideRunnable);
        if (helper != null) {
            helper.progressEnabled = false;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (helper != null) {
            // Re-enables position updates and seeks to the point where the thumb was released;
            // scheduleHide then restarts the delay.
            helper.progressEnabled = true;
            helper.seekToPosition(seekBar.getProgress());
        }
        scheduleHide();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending hide so it never runs after the view has left the window.
        removeCallbacks(hideRunnable);
        super.onDetachedFromWindow();
    }

    /** 毫秒写成 mm:ss，满一小时写成 h:mm:ss */
    static String formatTime(int ms) {
        // Negative input is clamped to zero. 65000 gives 01:05, and 3725000 is 3725 seconds, which
        // gives 1:02:05.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
