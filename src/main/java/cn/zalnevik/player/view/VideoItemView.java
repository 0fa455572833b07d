/*
 * A list item view that inflates an icon-and-title layout into itself, fills both from XML
 * attributes, and tints them together with one of two colors for pressed or unpressed state.
 */
package cn.zalnevik.player.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.io.ResourceUtils;

public class VideoItemView extends LinearLayout {

	private ImageView image;
	private TextView title;

	public VideoItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Passing this with true attaches the layout's children to this view, so the findViewById
		// lookups below can find them; it must run before those lookups.
		LayoutInflater.from(getContext()).inflate(R.layout.video_item, this ,true);
		this.image = (ImageView) this.findViewById(R.id.image);
		this.title = (TextView) this.findViewById(R.id.title);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VideoItemView);
		// index 0: icon resource, index 1: title text
		int imageId = typedArray.getResourceId(R.styleable.VideoItemView_icon, 0);
	    String titleStr = typedArray.getString(R.styleable.VideoItemView_title);
        image.setImageResource(imageId);
        title.setText(titleStr);
        // Recycled only after both values are read, since the TypedArray must not be used
        // afterwards.
        typedArray.recycle();
	}
	
	/**
	 * Icon tint and text color always change together, so both show the same state.
	 */
	public void setPress(boolean isPress){
		if (isPress) {
			int color = ResourceUtils.getColor(R.color.color_48C260);
			image.setColorFilter(color);
			title.setTextColor(color);
		}else {
			int color = ResourceUtils.getColor(R.color.color_E5E5E5);
			image.setColorFilter(color);
			title.setTextColor(color);
		}
	}

}
