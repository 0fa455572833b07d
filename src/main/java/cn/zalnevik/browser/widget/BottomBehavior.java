/*
 * A CoordinatorLayout behaviour that, after setFollowAppBar(true), makes a view depend on any
 * AppBarLayout and moves it down by as much as the bar has moved; otherwise it uses the default
 * behaviour.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

public class BottomBehavior extends CoordinatorLayout.Behavior<View> {
	private boolean followAppBar = false;

	public BottomBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFollowAppBar(boolean followAppBar) {
		this.followAppBar = followAppBar;
	}

	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, View child,
			View dependency) {
		return followAppBar ? dependency instanceof AppBarLayout
				: super.layoutDependsOn(parent, child, dependency);
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, View child,
			View dependency) {
		boolean result = false;
		if (followAppBar) {
			// Example: an app bar scrolled to y = -56 pushes the child 56 px down, and returning
			// true reports that the child moved.
			child.setTranslationY(Math.abs(dependency.getY()));
			result = true;
		} else {
			result = super.onDependentViewChanged(parent, child, dependency);
		}
		return result;
	}
}
