/*
 * A handle image the user drags up and down to seek; each move is reported to a BrowserCallback,
 * and the handle hides itself after two seconds without a touch. show disables the callback's
 * scroll bar and starts the countdown. When the countdown finishes, the view hides and the scroll
 * bar is enabled again. setBrowserListener must be called before show or any touch, because
 * callback is null until then.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.io.AnimPresets;

public class SeekView extends AppCompatImageView {
	private float lastY = 0;
	private CountDownTimer hideTimer;
	private BrowserCallback callback;

	private void initTimer() {
		// Runs 2000 ms with a 1000 ms tick that does nothing; only onFinish has an effect.
		hideTimer = new CountDownTimer(2000, 1000) {

			@Override
			public void onFinish() {
				setVisibility(View.INVISIBLE);
				callback.setScrollBarEnabled(true);
			}

			@Override
			public void onTick(long l) {
			}
		};
	}

	public SeekView(Context context) {
		super(context);
		initTimer();
	}

	public SeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTimer();
	}

	public SeekView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initTimer();
	}

	public void show() {
		if (getVisibility() != VISIBLE) {
			setVisibility(VISIBLE);
			startAnimation(AnimPresets.seekShow);
			callback.setScrollBarEnabled(false);
			hideTimer.start();
		}
	}

	public void restartTimer() {
		if (getVisibility() != INVISIBLE)
			hideTimer.start();
	}

	public void hide() {
		startAnimation(AnimPresets.seekHide);
		setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float newY;
		float deltaY;
		newY = event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Pressing the handle cancels the countdown so it cannot hide during a drag; lifting
			// the finger starts it again.
			hideTimer.cancel();
			break;
		case MotionEvent.ACTION_MOVE:
			// The delta is measured from the previous event because lastY is updated after every
			// action: a move from raw y 300 to 320 asks to seek to translationY + 20.
			deltaY = newY - lastY;
			callback.onSeek(getTranslationY() + deltaY);
			break;
		case MotionEvent.ACTION_UP:
			restartTimer();
			break;
		default:
			break;
		}
		lastY = newY;
		return true;
	}

	public void setBrowserListener(BrowserCallback callback) {
		this.callback = callback;
	}

}
