/*
 * A ViewPager that reports user-driven page changes to a BrowserCallback as back or forward
 * navigation, by comparing each newly selected page with the previous one. Both flags are static,
 * so setTouch affects every instance. setTouch(true) marks scrolls as user-driven, and the
 * two-argument setCurrentItem clears that mark until setTouch(true) runs again.
 */
package cn.zalnevik.browser.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import cn.zalnevik.browser.listener.BrowserCallback;

public class TouchViewPager extends ViewPager {
	private static boolean touchEnabled = false;
	private static boolean userScrolling = false;
	private int lastPosition = 0;

	public TouchViewPager(Context context, final BrowserCallback callback) {
		super(context, null);

		ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Example: with lastPosition 2, selecting page 3 calls goForwardPage and selecting
				// page 1 calls goBackPage, while reselecting 2 calls neither. lastPosition is
				// updated even when the flag is off.
				if (userScrolling) {
					if (position > lastPosition) {
						callback.goForwardPage();
					} else if (position < lastPosition) {
						callback.goBackPage();
					}
				}
				lastPosition = position;
			}
		};
		addOnPageChangeListener(listener);
	}

	public static void setTouch(boolean touch) {
		touchEnabled = touch;
		if (touch) {
			userScrolling = true;
		}
	}

	@Override
	public void setCurrentItem(int position, boolean smoothScroll) {
		userScrolling = false;
		super.setCurrentItem(position, smoothScroll);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With touch disabled the pager does not intercept, so drags reach the child pages instead
		// of turning into swipes.
		return touchEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public void setCurrentItem(int item) {
		// This goes to ViewPager's method, not the override above, so userScrolling keeps its value.
		super.setCurrentItem(item, true);
	}
}
