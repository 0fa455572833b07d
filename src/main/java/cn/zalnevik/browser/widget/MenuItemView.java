/*
 * Builds one entry of the browser menu from an integer type code from 1 to 28. The code selects
 * the label, the icon and the click behaviour. init inflates item_menu. setRes then fills the icon
 * and text and, for the six toggle types, colours the item with the accent colour when the
 * matching setting is on. bindClick attaches a listener that switches on the same code and calls
 * BrowserCallback or flips a setting singleton. The pressed and lightMode flags interact: setLight
 * recolours only unpressed items, so an active toggle keeps its accent colour across theme
 * changes.
 */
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

public class MenuItemView extends LinearLayout {

    private ImageView icon;
    private TextView label;
    /**
     * True while the item shows the accent colour because its toggle is on.
     */
    private boolean pressed = false;
    /**
     * Stores the last mode passed to setLight, so setPress(false) can restore the matching normal
     * colour. It starts as false.
     */
    private boolean lightMode = false;

    public MenuItemView(Context context, int type, BrowserCallback callback) {
        super(context);
        init(context, type, callback);
    }

    // Returns {label string resource, icon drawable resource}; both are 0 for an unknown type
    public static int[] getItemRes(int type) {
        int label = 0;
        int icon = 0;
        // The method is static, so callers can look up resources without building a view. The
        // array is ordered label first, then icon. For example, type 8 yields {menu_settings,
        // k_setting}.
        switch (type) {
            case 1:
                icon = R.drawable.k_addmark;
                label = R.string.menu_add_bookmark;
                break;
            case 2:
                icon = R.drawable.k_download;
                label = R.string.menu_downloads;
                break;
            case 3:
                icon = R.drawable.k_history;
                label = R.string.menu_history;
                break;
            case 4:
                icon = R.drawable.k_bookmark;
                label = R.string.menu_bookmarks;
                break;
            case 5:
                icon = R.drawable.k_exit;
                label = R.string.menu_exit;
                break;
            case 6:
                icon = R.drawable.k_night;
                label = R.string.menu_night;
                break;
            case 7:
                icon = R.drawable.k_lock;
                label = R.string.menu_lock;
                break;
            case 8:
                icon = R.drawable.k_setting;
                label = R.string.menu_settings;
                break;
            case 9:
                icon = R.drawable.k_refresh;
                label = R.string.menu_refresh;
                break;
            case 10:
                icon = R.drawable.k_toolbox;
                label = R.string.menu_toolbox;
                break;
            case 11:
                icon = R.drawable.k_fullscreen;
                label = R.string.menu_fullscreen;
                break;
            case 12:
                icon = R.drawable.k_no_image;
                label = R.string.menu_no_image;
                break;
            case 13:
                icon = R.drawable.k_adblock;
                label = R.string.menu_adblock;
                break;
            case 14:
                icon = R.drawable.k_find;
                label = R.string.menu_find;
                break;
            case 15:
                icon = R.drawable.k_save;
                label = R.string.menu_save;
                break;
            case 16:
                icon = R.drawable.k_read;
                label = R.string.menu_reader;
                break;
            case 17:
                icon = R.drawable.k_image;
                label = R.string.menu_images;
                break;
            case 18:
                icon = R.drawable.k_sniffer;
                label = R.string.menu_sniff_media;
                break;
            case 19:
                icon = R.drawable.k_page;
                label = R.string.menu_pages;
                break;
            case 20:
                icon = R.drawable.k_picture;
                label = R.string.menu_pictures;
                break;
            case 21:
                icon = R.drawable.k_sniffer_switch;
                label = R.string.menu_sniffer;
                break;
            case 22:
                icon = R.drawable.k_catalog;
                label = R.string.menu_catalog;
                break;
            case 23:
                icon = R.drawable.k_video;
                label = R.string.menu_videos;
                break;
            case 24:
                icon = R.drawable.k_translate;
                label = R.string.menu_translate;
                break;
            case 25:
                icon = R.drawable.k_share;
                label = R.string.menu_share;
                break;
            case 26:
                icon = R.drawable.k_document;
                label = R.string.menu_documents;
                break;
            case 27:
                icon = R.drawable.k_audio;
                label = R.string.menu_audio;
                break;
            case 28:
                icon = R.drawable.k_more_menu;
                label = R.string.menu_more;
                break;
        }

        return new int[]{label, icon};
    }

    /**
     * Only types 6, 7, 11, 12, 13 and 21 read a setting into checked. Every other type is applied
     * unchecked, so it gets the normal theme colour.
     */
    private void setRes(int type) {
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

        // An unknown type returns an icon of 0, so nothing is set. The view keeps its inflated
        // defaults with no text or icon, and setPress is never called.
        if (icon != 0) {
            this.icon.setImageResource(icon);
            // The icon's content description reuses the label text, so accessibility tools read
            // the same name that is shown.
            this.icon.setContentDescription(ResourceUtils.getString(label));
            this.label.setText(label);
            setPress(checked);
        }
    }

    /**
     * callback is called without a null check, so any click on a listed type needs a non-null
     * callback. Entries differ in whether they first call closeTopOverlay or hideOverlay(false).
     * Type 28 calls neither, and unknown types do nothing on click.
     */
    private void bindClick(final int type, final BrowserCallback callback) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type) {
                    case 1:
                        callback.closeTopOverlay();
                        // Bookmarking is requested as a "popup:" URL in the current page instead
                        // of a direct callback method. Downloads, history and the other list
                        // screens use "meta:" URLs in the same way.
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
                        // Each toggle follows the same order: read the current value, store its
                        // negation, recolour this item to match, then let the callback apply the
                        // change. For example, when night mode is off, it is set on,
                        // setPress(true) shows the accent colour, and applyNightMode runs.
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
                        // After the lock setting flips, the callback is told to update the
                        // orientation lock.
                        callback.updateOrientationLock();
                        break;
                    case 8:
                        callback.hideOverlay(false);
                        // The settings screen is started directly with the view's own context, not
                        // through the callback.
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
                        // The no-image toggle only stores the new setting and recolours the item.
                        // Unlike adblock and sniffer, it makes no callback and triggers no reload.
                        boolean noImage = AppSettings.getInstance().isNoImage();
                        AppSettings.getInstance().setNoImage(!noImage);
                        setPress(!noImage);
                        break;
                    case 13:
                        callback.closeTopOverlay();
                        boolean adblock = AdvancedSettings.getInstance().isAdBlockEnabled();
                        AdvancedSettings.getInstance().setAdBlockEnabled(!adblock);
                        setPress(!adblock);
                        // Flipping ad blocking reloads the page.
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
                        // The script is fetched from TransScript at click time and handed to the
                        // page through the callback.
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
                        // Flipping the sniffer also reloads the page.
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
                        // This is the only entry that leaves the overlay alone before acting.
                        callback.showMoreActions();
                        break;
                }
            }
        });
    }

    /**
     * The child views must be found before setRes writes to them. bindClick uses the same type and
     * callback that were passed to the constructor.
     */
    private void init(Context context, int type, BrowserCallback callback) {
        LayoutInflater.from(context).inflate(R.layout.item_menu, this, true);
        icon = (ImageView) findViewById(R.id.item_popilst_img);
        label = (TextView) findViewById(R.id.item_popilst_text);
        setRes(type);
        bindClick(type, callback);
    }

    /**
     * When pressed is true, only the mode is recorded. A later setPress(false) then applies the
     * normal colour for this mode, and the accent colour is not overwritten in the meantime.
     */
    public void setLight(boolean light) {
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
        // Pressed items use the accent_progress colour. Unpressed items use the theme colour for
        // lightMode. setPress always recolours, even when the state is unchanged.
        int color = press ? ResourceUtils.getColor(R.color.accent_progress) : ResourceUtils.getThemeColor(lightMode);
        icon.setColorFilter(color);
        label.setTextColor(color);
    }

}
