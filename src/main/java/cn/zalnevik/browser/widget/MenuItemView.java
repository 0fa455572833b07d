package cn.zalnevik.browser.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.activity.SettingActivity;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.model.config.ThemeSettings;
import cn.zalnevik.script.TransScript;
import cn.zalnevik.settings.AdvancedSettings;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.io.ResourceUtils;

/**
 * One entry of the browser menu. The int type picks its icon, its label, its checked state and its
 * click action, so getItemRes, setRes and bindClick must all use the same type numbers.
 */
public class MenuItemView extends LinearLayout {

    private ImageView icon;
    private TextView label;
    /**
     * True while the item shows the highlight color of a toggle that is on; setLight then leaves
     * the colors alone.
     */
    private boolean pressed = false;
    /**
     * Theme variant used for the unpressed color; it is kept even while pressed so setPress(false)
     * can restore it.
     */
    private boolean lightMode = false;

    public MenuItemView(Context context, int type, BrowserCallback callback) {
        super(context);
        init(context, type, callback);
    }

    // Returns {label string resource, icon drawable resource}; both are 0 for an unknown type
    public static int[] getItemRes(int type) {
        // These stay 0 for a type with no case, and callers test the icon for 0.
        int label = 0;
        int icon = 0;
        switch (type) {
            case 1:
                icon = R.drawable.k_addmark;
                label = 2131755451;
                break;
            case 2:
                icon = R.drawable.k_download;
                label = 2131755457;
                break;
            case 3:
                icon = R.drawable.k_history;
                label = 2131755460;
                break;
            case 4:
                icon = R.drawable.k_bookmark;
                label = 2131755453;
                break;
            case 5:
                icon = 2131230987;
                label = 2131755475;
                break;
            case 6:
                icon = 2131230926;
                label = 2131755462;
                break;
            case 7:
                icon = 2131230927;
                label = R.string.menu_lock;
                break;
            case 8:
                icon = R.drawable.k_setting;
                label = 2131755472;
                break;
            case 9:
                icon = R.drawable.k_refresh;
                label = 2131755468;
                break;
            case 10:
                icon = 2131230845;
                label = 2131755458;
                break;
            case 11:
                icon = 2131230836;
                label = 2131755455;
                break;
            case 12:
                icon = 2131230928;
                label = 2131755464;
                break;
            case 13:
                icon = 2131230853;
                label = 2131755459;
                break;
            case 14:
                icon = 2131230966;
                label = 2131755471;
                break;
            case 15:
                icon = R.drawable.k_save;
                label = 2131755470;
                break;
            case 16:
                icon = R.drawable.k_read;
                label = 2131755467;
                break;
            case 17:
                icon = R.drawable.k_image;
                label = 2131755461;
                break;
            case 18:
                icon = R.drawable.k_sniffer;
                label = 2131755474;
                break;
            case 19:
                icon = R.drawable.k_page;
                label = 2131755465;
                break;
            case 20:
                icon = R.drawable.k_picture;
                label = 2131755466;
                break;
            case 21:
                icon = 2131230962;
                label = 2131755469;
                break;
            case 22:
                icon = R.drawable.k_catalog;
                label = 2131755454;
                break;
            case 23:
                icon = R.drawable.k_video;
                label = 2131755478;
                break;
            case 24:
                icon = 2131230993;
                label = 2131755476;
                break;
            case 25:
                icon = R.drawable.k_share;
                label = R.string.menu_share;
                break;
            case 26:
                icon = 2131230838;
                label = 2131755456;
                break;
            case 27:
                icon = R.drawable.k_audio;
                label = 2131755452;
                break;
            case 28:
                icon = 2131230994;
                label = 2131755477;
                break;
        }

        // Label comes first and icon second; setRes reads them back in that order.
        return new int[]{label, icon};
    }

    private void setRes(int type) {
        // Only types 6, 7, 11, 12, 13 and 21 are toggles; every other type starts unchecked.
        boolean checked = false;
        int[] res = getItemRes(type);
        int label = res[0];
        int icon = res[1];
        switch (type) {
            case 6:
                checked = ThemeSettings.isNightMode();
                break;
            case 7:
                checked = AppSettings.getInstance().isLockScreen();
                break;
            case 11:
                checked = AppSettings.getInstance().isFullscreen();
                break;
            case 12:
                checked = AppSettings.getInstance().isNoImage();
                break;
            case 13:
                checked = AdvancedSettings.getInstance().isAdBlockEnabled();
                break;
            case 21:
                checked = AppSettings.getInstance().isSniffer();
                break;
        }

        // For an unknown type nothing is set, so the item keeps the layout's empty icon and text
        // and gets no tint.
        if (icon != 0) {
            this.icon.setImageResource(icon);
            // The content description uses the same string as the visible label.
            this.icon.setContentDescription(ResourceUtils.getString(label));
            this.label.setText(label);
            // Runs after the icon and label are set because it tints both.
            setPress(checked);
        }
    }

    private void bindClick(final int type, final BrowserCallback callback) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle cases read the current setting, store its inverse and pass that same
                // value to setPress, so the highlight matches what was stored. Type 28 calls
                // neither dismissMenu nor hideMenu, and an unknown type does nothing.
                switch (type) {
                    case 1:
                        callback.closeTopOverlay();
                        callback.openUrlInCurrent("popup:putbookmark");
                        break;
                    case 2:
                        callback.closeTopOverlay();
                        callback.openUrlInCurrent("meta:download");
                        break;
                    case 3:
                        callback.hideOverlay(false);
                        callback.openUrlInCurrent("meta:history");
                        break;
                    case 4:
                        callback.hideOverlay(false);
                        callback.openUrlInCurrent("meta:bookmark");
                        break;
                    case 5:
                        callback.hideOverlay(false);
                        callback.exitApp();
                        break;
                    case 6:
                        callback.hideOverlay(false);
                        boolean isNight = ThemeSettings.isNightMode();
                        ThemeSettings.setNightMode(!isNight);
                        setPress(!isNight);
                        callback.applyNightMode();
                        break;
                    case 7:
                        callback.closeTopOverlay();
                        boolean lock = AppSettings.getInstance().isLockScreen();
                        AppSettings.getInstance().setLockScreen(!lock);
                        setPress(!lock);
                        callback.updateOrientationLock();
                        break;
                    case 8:
                        callback.hideOverlay(false);
                        getContext().startActivity(new Intent(getContext(), SettingActivity.class));
                        break;
                    case 9:
                        callback.closeTopOverlay();
                        callback.reloadPage();
                        break;
                    case 10:
                        callback.hideOverlay(false);
                        callback.showToolbox();
                        break;
                    case 11:
                        callback.closeTopOverlay();
                        boolean full = AppSettings.getInstance().isFullscreen();
                        AppSettings.getInstance().setFullscreen(!full);
                        setPress(!full);
                        callback.applyFullscreen();
                        break;
                    case 12:
                        callback.closeTopOverlay();
                        // Unlike the other toggles, this one reports no change through the
                        // callback.
                        boolean noImage = AppSettings.getInstance().isNoImage();
                        AppSettings.getInstance().setNoImage(!noImage);
                        setPress(!noImage);
                        break;
                    case 13:
                        callback.closeTopOverlay();
                        boolean adblock = AdvancedSettings.getInstance().isAdBlockEnabled();
                        AdvancedSettings.getInstance().setAdBlockEnabled(!adblock);
                        setPress(!adblock);
                        callback.reloadPage();
                        break;
                    case 14:
                        callback.closeTopOverlay();
                        callback.showOverlayBar();
                        break;
                    case 15:
                        callback.closeTopOverlay();
                        callback.showPageOptions();
                        break;
                    case 16:
                        callback.hideOverlay(false);
                        callback.openReader();
                        break;
                    case 17:
                        callback.hideOverlay(false);
                        callback.openImages();
                        break;
                    case 18:
                        callback.hideOverlay(false);
                        // The script is fetched on each click, not when the view is built.
                        String script = TransScript.getInstance().getTransMediaScript();
                        callback.injectScript(script);
                        break;
                    case 19:
                        callback.hideOverlay(false);
                        callback.openUrlInCurrent("meta:page");
                        break;
                    case 20:
                        callback.hideOverlay(false);
                        callback.openUrlInCurrent("meta:picture");
                        break;
                    case 21:
                        callback.hideOverlay(false);
                        boolean sniffer = AppSettings.getInstance().isSniffer();
                        AppSettings.getInstance().setSniffer(!sniffer);
                        setPress(!sniffer);
                        callback.reloadPage();
                        break;
                    case 22:
                        callback.hideOverlay(false);
                        callback.openCatalog();
                        break;
                    case 23:
                        callback.hideOverlay(false);
                        callback.openUrlInCurrent("meta:video");
                        break;
                    case 24:
                        callback.hideOverlay(false);
                        callback.openUrlInCurrent("popup:translate");
                        break;
                    case 25:
                        callback.closeTopOverlay();
                        callback.shareCurrentUrl();
                        break;
                    case 26:
                        callback.hideOverlay(false);
                        callback.openUrlInCurrent("meta:document");
                        break;
                    case 27:
                        callback.hideOverlay(false);
                        callback.openUrlInCurrent("meta:audio");
                        break;
                    case 28:
                        callback.showMoreActions();
                        break;
                }
            }
        });
    }

    private void init(Context context, int type, BrowserCallback callback) {
        // attachToRoot is true, so the inflated children belong to this view and the lookups below
        // find them.
        LayoutInflater.from(context).inflate(2131492922, this, true);
        icon = (ImageView) findViewById(R.id.item_popilst_img);
        label = (TextView) findViewById(R.id.item_popilst_text);
        // Needs icon and label to be found first, because it writes to both.
        setRes(type);
        bindClick(type, callback);
    }

    public void setLight(boolean light) {
        // Does nothing when the theme is unchanged. While pressed, the highlight color stays and
        // only the remembered theme changes.
        if (lightMode != light) {
            lightMode = light;
            if (!pressed) {
                int color = ResourceUtils.getThemeColor(light);
                icon.setColorFilter(color);
                label.setTextColor(color);
            }
        }
    }

    public void setPress(boolean press) {
        pressed = press;
        // Pressed always uses one fixed color resource. Unpressed follows the current theme
        // variant.
        int color = press ? ResourceUtils.getColor(2131099672) : ResourceUtils.getThemeColor(lightMode);
        icon.setColorFilter(color);
        label.setTextColor(color);
    }

}
