/*
 * Builds the settings screen for the single host passed as the "key" extra. onCreate binds the
 * views and reads hostKey. It fills the rule and user-agent values through refreshHostInfo, sets
 * the forbid-app switch from StorageDao, and shows the block-record and storage counts. Each of
 * the five rows gets its own listener object. The static helpers take the activity as a parameter
 * and open the rule dialog, the block list, the storage list or the user-agent settings. The rule
 * and user agent are looked up by the host's root domain, while the switch and both counts use
 * hostKey as given.
 */
package cn.zalnevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.bean.HostRule;
import cn.zalnevik.browser.activity.BlockListActivity;
import cn.zalnevik.browser.activity.UaSettingActivity;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.helper.dao.BlockRecordDao;
import cn.zalnevik.helper.dao.HostDao;
import cn.zalnevik.storage.StorageDao;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.view.setting.BarView;
import cn.zalnevik.view.setting.TvSwView;
import cn.zalnevik.view.setting.TvTvView;

import java.util.List;

public class HostSettingActivity extends BaseViewActivity{

    private LinearLayout settingsContainer;

    private TvTvView ruleView;
    private TvSwView forbidAppSwitch;
    private TvTvView blockCountView;
    private TvTvView uaView;
    private TvTvView storageCountView;

    String hostKey;

    /**
     * Builds size + 1 names: each rule name in list order, then the new-rule label in the last
     * slot. RuleChoiceListener gets size and the rules, so a pick at index size means the extra
     * entry. With 3 rules, names[0..2] are rule names and names[3] is the new-rule label.
     */
    static void showRuleDialog(HostSettingActivity activity){
        List<HostRule> rules = HostDao.getInstance().listRules(true);
        int size = rules.size();
        String[] names = new String[size + 1];
        for (int i = 0; i < size; i++) {
            names[i] = rules.get(i).name;
        }
        //最后一项为额外选项
        names[size] = activity.getString(R.string.host_rule_new);
        ListDialog dialog = new ListDialog(activity);
        dialog.setItems(names, new RuleChoiceListener(activity, size, rules));
        dialog.show();
    }

    /**
     * Passes hostKey under "key", the extra that BlockListActivity reads to list this host's
     * records.
     */
    static void openBlockList(HostSettingActivity activity){
        Intent intent = new Intent(activity, BlockListActivity.class);
        intent.putExtra("key", activity.hostKey);
        activity.startActivity(intent);
    }

    /**
     * Sends a column and value pair, "host" and hostKey, matching the
     * StorageDao.queryByColumn("host", hostKey) query that onCreate uses for the count.
     */
    static void openStorageList(HostSettingActivity activity){
        Intent intent = new Intent(activity, StorageListActivity.class);
        intent.putExtra("key", "host");
        intent.putExtra("value", activity.hostKey);
        activity.startActivity(intent);
    }

    /**
     * Re-reads the rule and user-agent title for the root domain of hostKey. It needs hostKey set
     * and the views bound, so onCreate calls it only after both.
     */
    final void refreshHostInfo(){
        //获取域名
        String domain = UrlUtils.getRootDomain(hostKey);
        String rule = HostDao.getInstance().getRule(domain);
        ruleView.setValue(rule);
        uaView.setValue(UserAgentDao.getInstance().getTitleFor(domain));
    }

    static void openUaSettings(HostSettingActivity activity){
        IntentUtil.startActivity(activity, UaSettingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_host_setting);
        settingsContainer = (LinearLayout) findViewById(R.id.hssv_container);
        toolbar = (BarView) findViewById(R.id.hssv_bar);

        ruleView = (TvTvView) findViewById(R.id.hssv_rule);
        forbidAppSwitch = (TvSwView) findViewById(R.id.hssv_forbid_app);
        blockCountView = (TvTvView) findViewById(R.id.hssv_block_record);
        uaView = (TvTvView) findViewById(R.id.hssv_ua);
        storageCountView = (TvTvView) findViewById(R.id.hssv_storage);

        //主题
        settingsContainer.setDividerDrawable(ResourceUtils.getDividerDrawable());
        setToolbarTitle(R.string.host_setting_title);
        ruleView.setTitle(R.string.host_rule);
        blockCountView.setTitle(R.string.host_block_record);
        uaView.setTitle(R.string.host_user_agent);
        storageCountView.setTitle(R.string.local_storage);

       // Must be read before refreshHostInfo and the counts below, since they all use it.
       hostKey = getIntent().getStringExtra("key");

        refreshHostInfo();

        //规则点击
        ruleView.setOnClickListener(new RuleClickListener(this));

        //开关
        forbidAppSwitch.setListener(new ForbidAppSwitchListener(this));
        // The switch starts on when StorageDao holds a "forbid_app" entry for this exact hostKey.
        // The listener is attached before setup sets this initial state.
        boolean forbidApp =  StorageDao.getInstance().contains(hostKey,"forbid_app");
        forbidAppSwitch.setup(R.string.host_forbid_app,forbidApp);

        //内容拦截
        blockCountView.setOnClickListener(new BlockRecordClickListener(this));

        //本地存储
        storageCountView.setOnClickListener(new StorageClickListener(this));

        //浏览器标识
        uaView.setOnClickListener(new UaClickListener(this));

        //获取拦截数量
        blockCountView.setValue(getString(R.string.item_count,
                BlockRecordDao.getInstance().listByHost(hostKey).size()));
        //本地存储信息
        storageCountView.setValue(getString(R.string.item_count,
                StorageDao.getInstance().queryByColumn("host",hostKey).size()));
    }

}
