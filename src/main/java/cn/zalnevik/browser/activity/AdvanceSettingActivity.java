/*
 * Shows advanced switches and two pickers. Each value is read from AdvancedSettings, AppSettings
 * or DisplaySettings and written back as soon as the user changes it. onCreate runs initViews,
 * bindListeners and loadSettings in that order, so every view exists before listeners are
 * attached, and stored values are shown last. The proxy and downloader pickers store a package
 * string in which null and the empty string are distinct choices, and the refresh methods map the
 * stored value back to a label. The changed flag records edits to some of the settings, and
 * onDestroy calls SyncManager.refresh once if any were made.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.R;
import cn.zalnevik.data.SyncManager;
import cn.zalnevik.settings.AdvancedSettings;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.DisplaySettings;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.view.dialog.AlertBuilder;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.view.setting.TvSwView;
import cn.zalnevik.view.setting.ViewToggleListener;

public class AdvanceSettingActivity extends BaseViewActivity {

    private Switch enableSwitch;
    private Switch ignoreSwitch;
    private Switch autoSwitch;
    private Switch fullscreenSwitch;
    private Switch fileSwitch;
    private Switch tabSwitch;
    private ImageView ttsButton;
    private TextView proxyText;
    private TextView downloadText;
    private LinearLayout proxyLayout;
    private LinearLayout downloadLayout;
    private TvSwView videoReuseSwitch;
    private TvSwView videoAutoPlaySwitch;
    /**
     * Set by the ad-block, fullscreen, file-manager and tab-reuse switches and by both pickers.
     * The cookie switches and the video toggles leave it alone, so edits to those alone never
     * trigger SyncManager.refresh in onDestroy.
     */
    private boolean changed = false;

    /**
     * Each list position stores a different proxy value: 0 stores null, 1 the empty string, 2 this
     * app's package name, and 3 opens a dialog for a typed name. refreshProxyText reads the same
     * encoding back, so the two methods must change together.
     */
    private void showProxyChooser() {
        String[] items = new String[4];
        items[0] = getString(R.string.preset_adb_source);
        items[1] = getString(R.string.preset_proxy_none);
        items[2] = getString(R.string.preset_proxy_self);
        items[3] = getString(R.string.preset_input_proxy);
        ListDialog dialog = new ListDialog(this);
        dialog.setItems(items, new ListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0) {
                    DisplaySettings.getInstance().setProxyPackage(null);
                } else if (position == 1) {
                    DisplaySettings.getInstance().setProxyPackage("");
                } else if (position == 2) {
                    DisplaySettings.getInstance().setProxyPackage(getPackageName());
                } else if (position == 3) {
                    showProxyInputDialog();
                }
                // For position 3 this runs before the input dialog is answered, so the label keeps
                // showing the old value until onConfirm refreshes it. changed is set even if that
                // dialog is then cancelled.
                refreshProxyText();
                changed = true;
            }
        });
        dialog.show();
    }

    private void showProxyInputDialog() {
        final AlertBuilder builder = new AlertBuilder(this);
        builder.setTitle(R.string.preset_input_proxy);
        builder.setHint(R.string.input_package_name);
        String proxy = DisplaySettings.getInstance().getProxyPackage();
        // A null proxy is shown as an empty field rather than passed to the dialog.
        if (proxy == null) {
            proxy = "";
        }
        builder.setInputText(proxy);
        builder.setCallback(new AlertBuilder.DialogCallback() {
            @Override
            public void onConfirm() {
                String proxy = builder.getInputText();
                // Empty input is ignored and the previous value is kept, so a typed name can never
                // select the null or empty-string choices.
                if (!TextUtils.isEmpty(proxy)) {
                    DisplaySettings.getInstance().setProxyPackage(proxy);
                    refreshProxyText();
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onNeutral() {

            }
        });
        builder.show();
    }

    /**
     * For example, with the proxy equal to getPackageName() the label is preset_proxy_self, while
     * any other non-empty name, including one typed in the dialog, shows preset_input_proxy.
     */
    private void refreshProxyText() {
        String proxy = DisplaySettings.getInstance().getProxyPackage();
        if (proxy == null) {
            proxyText.setText(R.string.preset_adb_source);
        } else if ("".equals(proxy)) {
            proxyText.setText(R.string.preset_proxy_none);
        } else if (getPackageName().equals(proxy)) {
            proxyText.setText(R.string.preset_proxy_self);
        } else {
            proxyText.setText(R.string.preset_input_proxy);
        }
    }

    /**
     * Positions map to stored downloader values: 0 stores null, 1 the empty string, 2 and 3 fixed
     * package names, and 4 opens a dialog for any name. refreshDownloadText compares against the
     * same two literals, so they must stay identical in both places.
     */
    private void showDownloadChooser() {
        String[] items = new String[5];
        items[0] = getString(R.string.preset_native_download);
        items[1] = getString(R.string.preset_default_download);
        items[2] = getString(R.string.adm_name);
        items[3] = getString(R.string.idm_name);
        items[4] = getString(R.string.preset_input_download);
        ListDialog dialog = new ListDialog(this);
        dialog.setItems(items, new ListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0) {
                    DisplaySettings.getInstance().setDownloader(null);
                } else if (position == 1) {
                    DisplaySettings.getInstance().setDownloader("");
                } else if (position == 2) {
                    DisplaySettings.getInstance().setDownloader("com.dv.adm.pay");
                } else if (position == 3) {
                    DisplaySettings.getInstance().setDownloader("idm.internet.download.manager.plus");
                } else if (position == 4) {
                    showDownloadInputDialog();
                }
                // For position 4 the label is refreshed before the dialog is answered; onConfirm
                // refreshes it again after saving.
                refreshDownloadText();
                changed = true;
            }
        });
        dialog.show();
    }

    /**
     * A typed name equal to one of the two fixed literals is labelled as that preset rather than
     * as custom input.
     */
    private void refreshDownloadText() {
        String downloader = DisplaySettings.getInstance().getDownloader();
        if (downloader == null) {
            downloadText.setText(R.string.preset_native_download);
        } else if ("".equals(downloader)) {
            downloadText.setText(R.string.preset_default_download);
        } else if ("com.dv.adm.pay".equals(downloader)) {
            downloadText.setText(R.string.adm_name);
        } else if ("idm.internet.download.manager.plus".equals(downloader)) {
            downloadText.setText(R.string.idm_name);
        } else {
            downloadText.setText(R.string.preset_input_download);
        }
    }

    private void showDownloadInputDialog() {
        final AlertBuilder builder = new AlertBuilder(this);
        builder.setTitle(R.string.preset_input_download);
        builder.setHint(R.string.input_package_name);
        // Unlike the proxy dialog, the stored value is passed to the dialog as it is, including
        // null.
        builder.setInputText(DisplaySettings.getInstance().getDownloader());
        builder.setCallback(new AlertBuilder.DialogCallback() {
            @Override
            public void onConfirm() {
                String downloader = builder.getInputText();
                // Empty input keeps the previous downloader.
                if (!TextUtils.isEmpty(downloader)) {
                    DisplaySettings.getInstance().setDownloader(downloader);
                    refreshDownloadText();
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onNeutral() {

            }
        });
        builder.show();
    }

    public void initViews() {
        backButton = (ImageView) findViewById(R.id.advanceSettingBack);
        titleView = (TextView) findViewById(R.id.advanceSettingManager);

        proxyLayout = (LinearLayout) findViewById(R.id.proxyLayout);
        downloadLayout = (LinearLayout) findViewById(R.id.downloaderLayout);
        enableSwitch = (Switch) findViewById(R.id.normalAddAdEnable);
        fullscreenSwitch = (Switch) findViewById(R.id.enableFullscreen);
        fileSwitch = (Switch) findViewById(R.id.enableUserFileManager);
        tabSwitch = (Switch) findViewById(R.id.enableTabReuse);
        ttsButton = (ImageView) findViewById(R.id.ttsButton);
        downloadText = (TextView) findViewById(R.id.downloaderList);
        proxyText = (TextView) findViewById(R.id.proxyList);

        ignoreSwitch = (Switch) findViewById(R.id.enableIgnoreCookie);
        autoSwitch = (Switch) findViewById(R.id.enableAutoCookie);
        videoReuseSwitch = (TvSwView) findViewById(R.id.enableVideoReuse);
        videoAutoPlaySwitch = (TvSwView) findViewById(R.id.enableVideoAutoPlay);
    }

    public void bindListeners() {
        // One divider drawable is shared by both layouts.
        Drawable drawable = ResourceUtils.getDividerDrawable();
        proxyLayout.setDividerDrawable(drawable);
        downloadLayout.setDividerDrawable(drawable);

        // Listeners are attached before loadSettings sets the switches. Each setChecked that
        // changes a switch's state therefore calls its listener, which writes the same value back
        // and, for the first four switches, sets changed.
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AdvancedSettings.getInstance().setAdBlockEnabled(isChecked);
                changed = true;
            }
        });
        fullscreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.getInstance().setFullscreen(isChecked);
                changed = true;
            }
        });
        fileSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DisplaySettings.getInstance().setUserFileManager(isChecked);
                changed = true;
            }
        });
        tabSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DisplaySettings.getInstance().setTabReuse(isChecked);
                changed = true;
            }
        });
        ttsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens the system text-to-speech settings by action string. If no activity
                    // handles the action, startActivity throws and a toast is shown instead.
                    Intent i = new Intent("com.android.settings.TTS_SETTINGS");
                    startActivity(i);
                } catch (Exception e) {
                    ToastUtils.show(AdvanceSettingActivity.this, R.string.error_no_activity);
                }
            }
        });
        downloadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDownloadChooser();
            }
        });
        proxyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProxyChooser();
            }
        });
        ignoreSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The cookie switches write through without setting changed.
                DisplaySettings.getInstance().setIgnoreCookie(isChecked);
            }
        });
        autoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DisplaySettings.getInstance().setAutoCookie(isChecked);
            }
        });
        // Each toggle first gets its label and current value through setup, and only then its
        // listener.
        videoReuseSwitch.setup(R.string.video_in, DisplaySettings.getInstance().isVideoReuse());
        videoReuseSwitch.setListener(new ViewToggleListener() {
            @Override
            public void onViewToggled(View view, boolean isChecked) {
                DisplaySettings.getInstance().setVideoReuse(isChecked);
            }
        });
        videoAutoPlaySwitch.setup(R.string.autoplay, DisplaySettings.getInstance().isVideoAutoPlay());
        videoAutoPlaySwitch.setListener(new ViewToggleListener() {
            @Override
            public void onViewToggled(View view, boolean isChecked) {
                DisplaySettings.getInstance().setVideoAutoPlay(isChecked);
            }
        });
    }

    public void loadSettings() {
        initHeader(R.string.advance_settings);
        enableSwitch.setChecked(AdvancedSettings.getInstance().isAdBlockEnabled());
        ignoreSwitch.setChecked(DisplaySettings.getInstance().isIgnoreCookie());
        fullscreenSwitch.setChecked(AppSettings.getInstance().isFullscreen());
        fileSwitch.setChecked(DisplaySettings.getInstance().isUserFileManager());
        tabSwitch.setChecked(DisplaySettings.getInstance().isTabReuse());
        autoSwitch.setChecked(DisplaySettings.getInstance().isAutoCookie());
        // Labels are derived from the stored strings each time rather than kept separately.
        refreshDownloadText();
        refreshProxyText();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_setting);
        initViews();
        bindListeners();
        loadSettings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // SyncManager.refresh runs at most once per visit, and only if changed was set.
        if (changed) {
            SyncManager.getInstance().refresh();
        }
    }
}
