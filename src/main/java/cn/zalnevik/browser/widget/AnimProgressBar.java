/*
 * Draws a horizontal bar whose width follows a load percentage, easing each change over 100 ms. It
 * fades the view in when progress arrives and fades it out at 100. setProgress smooths the raw
 * value, sets the drawing bounds from the view's size, and starts a width animation. Each frame of
 * that animation updates barWidth and invalidates, so onDraw paints the rectangle. Only the
 * progress value is kept in saved instance state.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import cn.zalnevik.R;
import cn.zalnevik.io.ResourceUtils;

public class AnimProgressBar extends View {

	private int progress = 100;
	private boolean hideWhenComplete = true;

	/**
	 * Currently painted width in pixels; animation frames change it, and setProgress may reset it
	 * to 0.
	 */
	private int barWidth = 0;
	private int progressColor;

	private final Paint paint = new Paint();
	private final Rect bounds = new Rect();

	private final Interpolator linearInterpolator = new LinearInterpolator();
	private final Interpolator accelerateInterpolator = new AccelerateDecelerateInterpolator();

	public AnimProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public AnimProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	private void fadeIn() {
		animate().alpha(1f).setDuration(50).setInterpolator(linearInterpolator)
				.start();
	}

	private void animateWidth(final int from, final int to, final int amount) {
		final Animation anim = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {

				// Grows linearly with the interpolated time: from 100 with amount 200 gives 200 at
				// the halfway point. Frames that would pass to, the full measured width, are
				// skipped.
				int myAmount = from + (int) (amount * interpolatedTime);

				if (myAmount <= to) {
					barWidth = myAmount;
					invalidate();
				}
				// A time within 0.0005 of 1 counts as the last frame; fading there only when
				// progress is 100 lets the bar finish filling first.
				if (1 - interpolatedTime < 0.0005) {
					if (progress >= 100)
						fadeOut();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return false;
			}
		};
		anim.setDuration(100);
		anim.setInterpolator(accelerateInterpolator);
		startAnimation(anim);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.AnimProgressBar, 0, 0);

		try {
			// When the attribute is unset, hideWhenComplete becomes false even though the field
			// starts true.
			progressColor = a.getColor(R.styleable.AnimProgressBar_apbProgressColor,
					ResourceUtils.getColor(R.color.accent_progress));
			hideWhenComplete = a.getBoolean(R.styleable.AnimProgressBar_apbHideWhenComplete, false);
		} finally {
			a.recycle();
		}
	}

	private void fadeOut() {
		animate().alpha(0f).setDuration(50).setInterpolator(linearInterpolator)
				.start();
	}

	public int getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(progressColor);
		paint.setStrokeWidth(10);

		// Only the right edge is set here. Left, top and bottom come from setProgress, so before
		// the first setProgress call the rect has zero height.
		bounds.right = bounds.left + barWidth;
		canvas.drawRect(bounds, paint);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			progress = bundle.getInt("progressState");
			state = bundle.getParcelable("instanceState");
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Bundle bundle = new Bundle();
		// Wraps the parent's state in a Bundle next to the progress value; onRestoreInstanceState
		// unwraps both by the same keys.
		bundle.putParcelable("instanceState", super.onSaveInstanceState());
		bundle.putInt("progressState", progress);
		return bundle;
	}

	/**
	 * Uses a square-root curve, so early progress moves faster: 25 becomes 50, 49 becomes 70 and
	 * 81 becomes 90. Values of 100 or more become 100 and negatives become 0.
	 */
	public void setProgress(int newProgress) {
		/* Simple progress smoothing function. */
		if (newProgress < 0)
			newProgress = 0;
		else if (newProgress < 100)
			newProgress = (int) (10 * Math.sqrt(newProgress));
		else if (newProgress >= 100)
			newProgress = 100;

		if (getAlpha() < 1f)
			fadeIn();

		final int measuredWidth = getMeasuredWidth();

		bounds.left = 0;
		bounds.top = 0;
		bounds.bottom = getBottom() - getTop();

		// When hideWhenComplete is false, a drop in progress restarts the bar from zero width, so
		// a new load grows from the left. Reaching 100 twice in a row fades the bar out directly.
		if (newProgress < progress && !hideWhenComplete) {
			barWidth = 0;
		} else if (newProgress == progress && newProgress == 100) {
			fadeOut();
		}

		progress = newProgress;

		// Example: progress 50 on a 400 px view gives 200 px; with barWidth at 120 the animation
		// adds 80 px, capped at the full width.
		int newWidth = progress * measuredWidth / 100;

		int amount = newWidth - barWidth;

		if (amount != 0) {
			animateWidth(barWidth, measuredWidth, amount);
		}
	}
}
