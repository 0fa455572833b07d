/*
 * Inflates a layout that holds an image and a title, gives itself an equal weighted share of a
 * LinearLayout row, and passes image, tint and text calls on to those two child views. Every
 * constructor runs init, so both children exist before any setter is called.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.view.MetaImageView;

public class ImageTextView extends FrameLayout {

	private MetaImageView iconView;
	private TextView titleView;

	public ImageTextView(Context context) {
		super(context);
		init(context);
	}

	public ImageTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ImageTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_image_text, this,
				true);
		titleView = (TextView) findViewById(R.id.main_image_text_title);
		iconView = (MetaImageView) findViewById(R.id.main_image_text_icon);
		setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
	}

	public void setColorFilter(int color) {
		iconView.setColorFilter(color);
	}

	public void setImageResource(int resId) {
		iconView.setImageResource(resId);
	}

	public void setImageUrl(String url) {
		iconView.setImageUrl(url);
	}

	public void setText(String text) {
		titleView.setText(text);
	}

	public void setTextColor(int color) {
		titleView.setTextColor(color);
	}

	/**
	 * Hiding uses GONE rather than INVISIBLE, so the hidden title takes no layout space.
	 */
	public void setTextVisible(boolean visible) {
		titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
