/*
 * Builds a weighted label cell for a horizontal LinearLayout, with text and an icon inflated from
 * view_label. setLight tints the text and the icon with the same theme colour for the given mode
 * and skips the work when the mode is unchanged.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.io.ResourceUtils;

public class LabelView extends FrameLayout {

    /**
     * This starts as true so that setLight(false) in init sees a change and applies the initial
     * colours. If it started as false, that first call would be skipped and the layout colours
     * would stay.
     */
    private boolean light = true;
    private TextView title;
    private ImageView icon;

    public LabelView(Context context) {
        super(context);
        init(context);
    }

    public void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_label, this, true);
        title = (TextView) findViewById(R.id.text);
        icon = (ImageView) findViewById(R.id.img);
        // A weight of 1.0 makes sibling labels split the parent's space equally.
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        setLight(false);
    }

    public void setLight(boolean flag) {
        if (light != flag) {
            light = flag;
            title.setTextColor(ResourceUtils.getThemeColor(light));
            icon.setColorFilter(ResourceUtils.getThemeColor(light));
        }
    }

    public void setText(String txt) {
        title.setText(txt);
    }
}
