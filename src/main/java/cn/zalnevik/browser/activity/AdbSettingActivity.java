/*
 * Shows the ad-block settings and a list of every rule grouped either by rule type or by host,
 * with a count for each group. buildHostStats reads all rules from AdRuleDao and collapses them
 * into RuleGroup entries for the adapter. A group's delete button removes the whole group through
 * AdFilter. Tapping a group opens AdbRuleActivity filtered by the same column and name. Rule
 * changes made here, or on the rule and rule-source screens, set a PendingFlags flag, which
 * onResume consumes to regroup. The grouping mode is saved in AdvancedSettings, and the switches
 * write their settings there directly.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.adapter.RecordListAdapter;
import cn.zalnevik.browser.R;
import cn.zalnevik.browser.adblock.AdFilter;
import cn.zalnevik.browser.adblock.PendingFlags;
import cn.zalnevik.browser.tab.AdRule;
import cn.zalnevik.database.AdRuleDao;
import cn.zalnevik.settings.AdvancedSettings;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.model.RuleGroup;
import cn.zalnevik.view.OptionsPopup;
import cn.zalnevik.view.dialog.AlertBuilder;
import cn.zalnevik.view.setting.BarView;
import cn.zalnevik.view.setting.TvIvView;
import cn.zalnevik.view.setting.TvSwView;
import cn.zalnevik.view.setting.TvTvView;
import cn.zalnevik.view.setting.ViewToggleListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdbSettingActivity extends BaseViewActivity {

    private TvTvView ruleCountItem;
    private TvTvView totalCountItem;
    private TvSwView enableSwitchItem;
    private TvSwView cacheSwitchItem;

    private TvIvView sourceItem;
    private TvIvView modeItem;

    private LinearLayout container;
    private ListView listView;
    private RecordListAdapter adapter;
    private List<RuleGroup> hostStats;

    /**
     * Both counts are read once when the activity instance is created, so the total and the stats
     * dialog keep those numbers while the screen stays open.
     */
    private int blockedCount = AdFilter.getInstance().getRuleCount();
    private int allowedCount = AdFilter.getInstance().getDomainRuleCount();
    /**
     * Any stored mode other than "type" becomes "host", so groupMode only ever holds one of these
     * two strings.
     */
    private String groupMode = isTypeMode(AdvancedSettings.getInstance().getAdbGroupMode()) ? "type" : "host";

    private boolean isTypeMode(String mode) {
        return "type".equals(mode);
    }

    /**
     * Removes every rule whose groupMode column equals the group's name, then drops just that row
     * locally instead of regrouping from the database.
     */
    private void deleteHost(int position) {
        AdFilter.getInstance().removeRules(groupMode, hostStats.get(position).name);
        hostStats.remove(position);
        adapter.notifyDataSetChanged();
        notifyRulesChanged();
    }

    private void openHostRules(int position) {
        Intent intent = new Intent(this, AdbRuleActivity.class);
        // Same string as groupMode, since it holds only "type" or "host"; it names the column
        // AdbRuleActivity filters on.
        intent.putExtra("key", isTypeMode(groupMode) ? "type" : "host");
        intent.putExtra("value", hostStats.get(position).name);
        startActivity(intent);
    }

    private void showStats() {
        String blockedTip = getString(R.string.i_adb_url_tip, blockedCount);
        String allowedTip = getString(R.string.i_adb_domain_tip, allowedCount);
        AlertBuilder dialog = new AlertBuilder(this);
        dialog.setTitle(R.string.i_adb_title);
        dialog.setMessage(blockedTip + "\n" + allowedTip);
        dialog.show();
    }

    private void notifyRulesChanged() {
        PendingFlags.getInstance().requestRulesChanged();
    }

    /**
     * Flips the mode, saves it so the next launch starts in it, and regroups from the database,
     * because the counts differ per mode.
     */
    private void toggleGroupMode() {
        groupMode = isTypeMode(groupMode) ? "host" : "type";
        AdvancedSettings.getInstance().setAdbGroupMode(groupMode);
        hostStats = buildHostStats();
        adapter.setItems(hostStats);
    }

    /**
     * After adding, the whole grouping is rebuilt, since a new rule can create a group or change
     * an existing group's count and latest time.
     */
    private void addHostRule() {
        final AlertBuilder dialog = new AlertBuilder(this);
        dialog.setTitle(R.string.str_adb_rules_alert_title);
        dialog.setHint(R.string.str_adb_rules_alert_message);
        dialog.setOnConfirmListener(new AlertBuilder.OnConfirmListener() {
            @Override
            public void onConfirm() {
                String rule = dialog.getInputText();
                if (!TextUtils.isEmpty(rule)) {
                    AdFilter.getInstance().addUserRule(rule);
                    reloadHosts();
                    notifyRulesChanged();
                }
            }
        });
        dialog.show();
    }

    private void reloadHosts() {
        hostStats = buildHostStats();
        adapter.setItems(hostStats);
    }

    public void bindViews() {
        container = (LinearLayout) findViewById(R.id.h_adb_setting_container);
        toolbar = (BarView) findViewById(R.id.h_adb_setting_toolbar);
        ruleCountItem = (TvTvView) findViewById(R.id.h_adb_setting_rule_count);
        totalCountItem = (TvTvView) findViewById(R.id.h_adb_setting_total_count);
        enableSwitchItem = (TvSwView) findViewById(R.id.h_adb_setting_enabled);
        cacheSwitchItem = (TvSwView) findViewById(R.id.h_adb_setting_cache);
        sourceItem = (TvIvView) findViewById(R.id.h_adb_setting_rule_source);
        modeItem = (TvIvView) findViewById(R.id.h_adb_setting_rule_mode);
        listView = (ListView) findViewById(R.id.h_adb_setting_list);
    }

    /**
     * Must run after bindViews; every field used here is looked up there.
     */
    public void setupViews() {
        container.setDividerDrawable(ResourceUtils.getDividerDrawable());

        setToolbarTitle(R.string.str_ad_block_title);
        toolbar.setActionButton(R.drawable.k_more, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu(view);
            }
        });
        ruleCountItem.setTitle(R.string.str_ad_rule_count);
        // This value comes from AdvancedSettings, while the total below comes from AdFilter's
        // counts.
        ruleCountItem.setValue(getString(R.string.i_rule_count_value,
                AdvancedSettings.getInstance().getRuleCount()));
        totalCountItem.setTitle(R.string.str_ad_block_total);
        // Sum of the URL-rule and domain-rule counts; for example, 120 and 30 show as 150.
        int total = blockedCount + allowedCount;
        totalCountItem.setValue(getString(R.string.i_adb_item_rule_count, total));
        totalCountItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStats();
            }
        });

        enableSwitchItem.setup(R.string.str_ad_enable, AdvancedSettings.getInstance().isAdBlockEnabled());
        enableSwitchItem.setListener(new ViewToggleListener() {
            @Override
            public void onViewToggled(View btn, boolean isChecked) {
                // Writes the switch state straight to the settings, with no confirmation or rule
                // change flag.
                AdvancedSettings.getInstance().setAdBlockEnabled(isChecked);
            }
        });
        cacheSwitchItem.setup(R.string.str_ad_cache, AdvancedSettings.getInstance().isAdCacheEnabled());
        cacheSwitchItem.setListener(new ViewToggleListener() {
            @Override
            public void onViewToggled(View btn, boolean isChecked) {
                AdvancedSettings.getInstance().setAdCacheEnabled(isChecked);
            }
        });

        sourceItem.setup(R.string.str_ad_setting);
        sourceItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rule-source edits made there are picked up by onResume through the PendingFlags
                // check.
                IntentUtil.startActivity(AdbSettingActivity.this, AdbSrcActivity.class);
            }
        });
        modeItem.setup(R.string.str_ad_rule_mode, R.drawable.k_switch);
        modeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleGroupMode();
            }
        });
    }

    /**
     * The delete button's tag holds the row position, which deleteHost uses to index hostStats.
     */
    public void initList() {
        hostStats = buildHostStats();
        adapter = new RecordListAdapter(this, hostStats);
        adapter.setAliases(AdFilter.getInstance().getFilterTypeLabels());
        adapter.setClickListener(new RecordListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view) {
                deleteHost((int) view.getTag());
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openHostRules(position);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views are found first, then configured, and the list needs listView
        // already bound.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adb_setting);

        bindViews();
        setupViews();
        initList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从规则页、规则来源页回来时，规则有改动就重建分组
        if (PendingFlags.getInstance().consumeRulesChanged()) {
            reloadHosts();
        }
    }

    /**
     * Item 0 adds a rule and item 1 opens the help page, following the order of the menu's string
     * array.
     */
    private void showMoreMenu(View view) {
        OptionsPopup popup = new OptionsPopup(this);
        popup.setIconsRes(R.array.color_adb_setting_more_menu_icons);
        popup.setValuesRes(R.array.str_adb_setting_more_menu_items);
        popup.showItems(new OptionsPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int which) {
                switch (which) {
                    case 0:
                        addHostRule();
                        break;
                    case 1:
                        IntentUtil.openUrl(AdbSettingActivity.this,
                                "http://app.example/browser/help/adb.html");
                        break;
                }
            }
        });
        popup.showAsDropDown(view);
    }

    // Groups all rules by type or host, counting them and keeping the latest time; newest group first
    public List<RuleGroup> buildHostStats() {
        boolean typeMode = isTypeMode(groupMode);
        HashMap<String, RuleGroup> stats = new HashMap<>();
        List<AdRule> rules = AdRuleDao.getInstance().getAll();
        for (AdRule rule : rules) {
            // A rule with a null type or host still groups, since HashMap accepts one null key.
            String key = typeMode ? rule.type : rule.host;
            long time = rule.time;
            // The first rule for a key starts its group at count 1 with its own time; later ones
            // add 1 and keep the largest time, so times 100, 300 and 200 give count 3 and time
            // 300.
            if (stats.containsKey(key)) {
                RuleGroup entry = stats.get(key);
                entry.count++;
                if (time > entry.time) {
                    entry.time = time;
                }
            } else {
                stats.put(key, new RuleGroup(key, 1, time));
            }
        }
        List<RuleGroup> items = new ArrayList<>();
        // HashMap iteration order is unspecified, so the sort below is what fixes the display
        // order.
        for (Map.Entry<String, RuleGroup> entry : stats.entrySet()) {
            items.add(entry.getValue());
        }
        Collections.sort(items, new Comparator<RuleGroup>() {
            @Override
            public int compare(RuleGroup lhs, RuleGroup rhs) {
                // Compares the long times directly rather than subtracting, so the result cannot
                // overflow an int; groups with equal times keep their relative order because
                // Collections.sort is stable.
                return lhs.time > rhs.time ? -1 : (lhs.time == rhs.time) ? 0 : 1;
            }
        });
        return items;
    }
}
