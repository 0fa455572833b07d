/*
 * Base activity that applies the day or night theme, the status bar, the window brightness and the
 * navigation bar color when it is created, and records where each touch goes down. A subclass
 * wires either a header, through initHeader with backButton and titleView, or a BarView toolbar,
 * through setToolbarTitle. Both route their back control to goBack, which finishes by default and
 * can be overridden.
 */
package cn.zalnevik;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.io.ActivityUtil;
import cn.zalnevik.io.BrightnessUtils;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.model.config.PointerPos;
import cn.zalnevik.model.config.ThemeSettings;
import cn.zalnevik.view.setting.BarView;

public class BaseViewActivity extends AppCompatActivity {
    protected BarView toolbar;
    protected ImageView backButton;
    protected TextView titleView;

    /**
     * The subclass must have assigned backButton and titleView before calling this; the icon color
     * follows the night-mode setting at the moment of the call.
     */
    protected void initHeader(int titleId) {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        int iconColor = ResourceUtils.getIconColor(ThemeSettings.isNightMode());
        backButton.setColorFilter(iconColor);
        titleView.setText(titleId);
    }

    protected void setToolbarTitle(int resId) {
        toolbar.setTitle(resId);
        toolbar.setNavigationIcon(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
    }

    /**
     * Every ACTION_DOWN position is stored in PointerPos before normal dispatch, so other code can
     * read the last press point; the event is never consumed here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 记录按下时的位置
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            PointerPos.setX(ev.getX());
            PointerPos.setY(ev.getY());
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * 申请主题设置
     */
    protected void applyTheme() {
        boolean isDark = ThemeSettings.isNightMode();
        int theme;

        if (isDark) {
            theme = R.style.Theme_Fullscreen;
        } else {
            theme = R.style.Theme_Fullscreen_Light;
        }
        // This runs from onCreate right after super.onCreate, and it must come before the subclass
        // inflates its layout for the chosen style to apply.
        setTheme(theme);

        boolean showStatusBar = !AppSettings.getInstance().isFullscreen();

        ActivityUtil.setStatusBarVisible(this, showStatusBar);
        // A height of -1 means it was never measured; it is measured once and the stored value is
        // reused by later activities.
        if (ActivityUtil.getStatusBarHeight() == -1) {
            ActivityUtil.initStatusBarHeight(this);
        }
        int bgColor = ThemeSettings.getThemeColor();

        ActivityUtil.setStatusBarColor(this, bgColor);
        ActivityUtil.setStatusBarDark(this, ThemeSettings.isNightMode());
        // Night mode dims the window to 70% brightness (0.7); day mode restores full brightness
        // (1.0).
        float level = ThemeSettings.isNightMode() ? 0.7f : 1.0f;
        BrightnessUtils.setBrightness(this, level);
        // Window.setNavigationBarColor exists only from API 21, hence the version check; the bar
        // is also tinted only when ActivityUtil reports that tinting is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ActivityUtil.isNavigationBarTinted()) {
            getWindow().setNavigationBarColor(bgColor);
        }
    }

    /**
     * Overridable hook shared by both back controls; the default simply finishes the activity.
     */
    protected void goBack() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

}
