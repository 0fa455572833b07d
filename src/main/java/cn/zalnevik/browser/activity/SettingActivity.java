/*
 * Builds the settings screen from fixed rows, each tagged with the activity class it opens. A
 * single click handler starts whichever class the tapped row carries.
 */
package cn.zalnevik.browser.activity;

import android.os.Bundle;
import android.view.View;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.R;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.view.setting.BarView;
import cn.zalnevik.view.setting.TvIvView;

/**
 * 设置：每一行打开一个设置页面
 */
public class SettingActivity extends BaseViewActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        toolbar = (BarView) findViewById(R.id.setting_bar);
        setToolbarTitle(R.string.settings_title);

        // Adding a screen only needs another addRow call with its row id, its title and its class.
        addRow(R.id.setting_adb, R.string.setting_adb, AdbSettingActivity.class);
        addRow(R.id.setting_block, R.string.block_setting_title, BlockSettingActivity.class);
        addRow(R.id.setting_ua, R.string.action_ua_settings, UaSettingActivity.class);
        addRow(R.id.setting_advance, R.string.advance_settings, AdvanceSettingActivity.class);
    }

    /**
     * Sets up one row with its title, stores the target screen as the view tag and makes this
     * activity the click listener, so every clickable row has a Class tag for onClick.
     */
    private void addRow(int rowId, int titleId, Class<?> screen) {
        TvIvView row = (TvIvView) findViewById(rowId);
        row.setup(titleId);
        row.setTag(screen);
        row.setOnClickListener(this);
    }

    /**
     * 行的 tag 是它打开的页面
     */
    @Override
    public void onClick(View view) {
        IntentUtil.startActivity(this, (Class<?>) view.getTag());
    }
}
