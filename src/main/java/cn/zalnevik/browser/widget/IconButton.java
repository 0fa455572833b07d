/*
 * Builds one icon button for a toolbar row and keeps its icon tinted to match the theme and
 * whether it is enabled. Construction inflates the layout, gives the button an equal weighted
 * share of a LinearLayout row and shows the icon for one of five toolbar types. Later calls swap
 * in tool icons, close-state icons or an image loaded from a URL. All tinting except type 10 goes
 * through setPressedColor, which records the enabled flag that setLight checks when the theme
 * changes.
 */
package cn.zalnevik.browser.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.zalnevik.browser.R;
import cn.zalnevik.model.config.ThemeSettings;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.view.MetaImageView;

/**
 * 按钮菜单控件
 * 
 */
@SuppressLint("ViewConstructor")
public class IconButton extends FrameLayout {

	private MetaImageView iconView;
	private boolean pressed = true, lightTheme = false;
	/**
	 * The constructor's iconType is not stored here; only setIconType sets this field, so it stays
	 * 0 until then.
	 */
	private int iconType = 0, closeState = 0;

	public IconButton(Context context, int iconType) {
		super(context);
		init(context, iconType);
	}

	/**
	 * Returns {labelID, iconID} in that order; any type outside 1 to 5 gives two zeros.
	 */
	public static int[] getIconAndLabel(int iconType) {
		int resID = 0, labelID = 0;
		switch (iconType) {
		case 1:
			resID = R.drawable.k_back;
			labelID = R.string.toolbar_back;
			break;
		case 2:
			resID = R.drawable.k_forward;
			labelID = R.string.toolbar_forward;
			break;
		case 3:
			resID = R.drawable.k_menu;
			labelID = R.string.toolbar_menu;
			break;
		case 4:
			resID = R.drawable.k_window;
			labelID = R.string.toolbar_window;
			break;
		case 5:
			resID = R.drawable.k_home;
			labelID = R.string.toolbar_home;
			break;
		default:
			resID = 0;
			labelID = 0;
			break;
		}
		return new int[] { labelID, resID };
	}

	private void applyIconType(int iconType) {
		boolean isHighlight = true;
		int[] resources = getIconAndLabel(iconType);
		int iconResID = resources[1];
		// Back and forward (types 1 and 2) start with the disabled tint; the other types start
		// enabled.
		switch (iconType) {
		case 1:
		case 2:
			isHighlight = false;
		}
		iconView.setImageResource(iconResID);
		setPressedColor(isHighlight);
	}

	private void setPressedColor(boolean isPressed) {
		pressed = isPressed;
		// The disabled tint applies only while no tool type and no close state are set; once
		// either is set, a false flag still gets the normal icon colour.
		if (!isPressed && iconType == 0
				&& closeState == 0) {
			int res = lightTheme ? R.color.icon_disabled_light
					: R.color.icon_disabled_dark;
			iconView.setColorFilter(ResourceUtils.getColor(res));
		} else {
			iconView.setColorFilter(ResourceUtils.getIconColor(lightTheme));
		}
	}

	public void setCloseState(int closeMode, boolean pressed) {
		int iconRes = R.drawable.k_back;
		closeState = closeMode;
		// Mode 2 shows cancel, mode 3 shows shut, and any other mode keeps the back icon.
		switch (closeMode) {
		case 2:
			iconRes = R.drawable.k_cancel;
			break;
		case 3:
			iconRes = R.drawable.k_shut;
			break;
		}
		iconView.setImageResource(iconRes);
		setPressedColor(pressed);
	}

	public void init(Context context, int iconType) {
		LayoutInflater.from(context).inflate(R.layout.view_icon_button, this,
				true);
		iconView = (MetaImageView) findViewById(R.id.main_icon_button_icon);
		setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
		applyIconType(iconType);
	}

	public void setIconType(int iconType, boolean state) {
		int iconResID = R.drawable.k_forward;
		this.iconType = iconType;
		switch (iconType) {
		case 1:
			iconResID = R.drawable.k_close;
			break;
		case 2:
			iconResID = R.drawable.k_read;
			break;
		case 3:
			iconResID = R.drawable.k_image;
			break;
		case 4:
		case 12:
			iconResID = R.drawable.k_catalog;
			break;
		case 5:
			iconResID = R.drawable.k_font;
			break;
		case 6:
			iconResID = R.drawable.k_pause;
			break;
		case 7:
			iconResID = R.drawable.k_save;
			break;
		case 8:
			iconResID = R.drawable.k_start;
			break;
		case 9:
			iconResID = R.drawable.k_download;
			break;
		case 11:
			iconResID = R.drawable.k_sniffer;
			break;
		case 16:
			iconResID = R.drawable.k_complete;
			break;
		default:
			break;
		}

		iconView.setImageResource(iconResID);

		// Type 10 keeps the default forward icon but gets a fixed preview tint and leaves pressed
		// unchanged; other unlisted types also show the forward icon.
		if (iconType != 10) {
			setPressedColor(state);
		} else {
			iconView.setColorFilter(ResourceUtils.getColor(R.color.icon_preview));
		}
	}

	public void setBackPressed(boolean state) {
		iconView.setImageResource(R.drawable.k_back);
		setPressedColor(state);
	}

	public void setIcon(String url) {
		iconView.setImageUrl(url);
		setPressedColor(!ThemeSettings.isNightMode());
	}

	public void setLight(boolean light) {
		if (lightTheme != light) {
			lightTheme = light;
			// A disabled icon is not retinted here; the new palette applies at its next
			// setPressedColor call.
			if (pressed)
				iconView.setColorFilter(ResourceUtils.getIconColor(light));
		}
	}
}
