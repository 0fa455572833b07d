package cn.zalnevik.browser.viewpager;

import android.content.Context;
import android.support.v4.g.v;
import android.view.MotionEvent;

import cn.zalnevik.browser.listener.BrowserCallback;

public class TouchViewPager extends v {
	/**
	 * These flags are static, so setTouch() affects every instance at once.
	 */
	private static boolean touchEnabled = false;
	private static boolean userScrolling = false;
	private int lastPosition = 0;

	public TouchViewPager(Context context, final BrowserCallback callback) {
		super(context, null);

		v.f listener = new v.f() {

			@Override
			public void b(int position) {
			}

			@Override
			public void a(int pos, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void a(int position) {
				// Only moves made after setTouch(true) count. A higher position calls goForward(),
				// a lower one calls goBack(), and an equal one calls neither. lastPosition is
				// updated in every case.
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
		a(listener);
	}

	public static void setTouch(boolean touch) {
		touchEnabled = touch;
		if (touch) {
			userScrolling = true;
		}
	}

	@Override
	public void a(int position, boolean smoothScroll) {
		// Moves started from code clear the flag, so they never trigger goForward() or goBack()
		// until setTouch(true) runs again.
		userScrolling = false;
		super.a(position, smoothScroll);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return touchEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public void setCurrentItem(int item) {
		// This goes to super.a(), not the override above, so userScrolling keeps its value.
		super.a(item, true);
	}
}
