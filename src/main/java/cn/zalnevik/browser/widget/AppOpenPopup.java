/*
 * Shows a bottom popup that asks the user whether to launch a given Intent, with open, cancel and
 * forbid buttons. The constructor builds a fixed-size, semi-transparent window but attaches no
 * click handlers. Callers must call bindActions and usually setMessage before show; otherwise the
 * buttons do nothing. The forbid button stores a true boolean for the package name under
 * "forbid_app" through StorageDao, shows a toast, and then closes the popup.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.storage.StorageDao;
import cn.zalnevik.io.BrightnessUtils;
import cn.zalnevik.io.NavigationBarUtils;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.ToastUtils;

public class AppOpenPopup extends PopupWindow {

    private Context context;
    private View contentView;
    private TextView messageView;
    private TextView openButton;
    private TextView cancelButton;
    private TextView forbidButton;

    public AppOpenPopup(Context context) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_app_open, null);
        // mutate() gives this view its own drawable state, so lowering alpha to 159 of 255 (about
        // 62% opacity) does not also fade other views that share the same background resource.
        contentView.getBackground().mutate().setAlpha(159);
        messageView = (TextView) contentView.findViewById(R.id.message);

        openButton = (TextView) contentView.findViewById(R.id.open_app);
        cancelButton = (TextView) contentView.findViewById(R.id.open_cancel);
        forbidButton = (TextView) contentView.findViewById(R.id.open_forbid);

        setContentView(contentView);
        // The width is 90% of the screen width, truncated to an int; for example, a 1080 px screen
        // gives 972 px. The height is a fixed 92 dp converted to pixels.
        setWidth((int) (BrightnessUtils.getScreenWidth() * 0.9));
        setHeight(BrightnessUtils.dpToPx(92.0F));
        setOutsideTouchable(true);
        setFocusable(true);
        // A non-null background is set because PopupWindow on older Android releases needs one for
        // outside touches and the back key to dismiss it.
        setBackgroundDrawable(new BitmapDrawable());
        setAnimationStyle(R.style.PopupAnimation);
    }

    /**
     * The listeners capture intent and packageName. Calling this again replaces all three handlers
     * with ones that use the new values.
     */
    public void bindActions(final Intent intent, final String packageName) {
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(intent);
                // The popup closes only after startActivity returns.
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        forbidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StorageDao.getInstance().putBoolean(packageName, "forbid_app", true);
                ToastUtils.show(context, R.string.app_open_forbidden);
                dismiss();
            }
        });
    }

    public void show(View anchor) {
        // The y offset is measured up from the bottom edge: 64 dp plus the navigation bar height.
        // At density 2 with a 96 px bar, this gives 128 + 96 = 224 px.
        showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, BrightnessUtils.dpToPx(64.0F) + NavigationBarUtils.getNavigationBarHeight(context));
    }

    public void setMessage(String name) {
        // The name is passed as the single format argument of the app_open_ask string.
        messageView.setText(ResourceUtils.formatString(R.string.app_open_ask, new Object[]{name}));
    }
}
