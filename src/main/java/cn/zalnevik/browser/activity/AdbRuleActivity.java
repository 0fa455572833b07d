/*
 * Lists the ad-block rules whose column named by the Intent extra "key" equals the extra "value",
 * and lets the user add, edit, enable or disable, delete or clear them. Each change goes to the
 * AdFilter singleton first. The local list is then either patched in place or queried again from
 * AdRuleDao. Finally PendingFlags is marked so that AdbSettingActivity regroups its list when it
 * resumes. onCreate runs bindViews, setupToolbar and initList in that order, because the list
 * setup needs the views found and the extras read before any menu action uses key and value.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.R;
import cn.zalnevik.browser.adapter.RuleAdapter;
import cn.zalnevik.browser.adblock.AdFilter;
import cn.zalnevik.browser.adblock.PendingFlags;
import cn.zalnevik.browser.tab.AdRule;
import cn.zalnevik.database.AdRuleDao;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.view.OptionsPopup;
import cn.zalnevik.view.dialog.AlertBuilder;
import cn.zalnevik.view.setting.BarView;

import java.util.List;

public class AdbRuleActivity extends BaseViewActivity {

    protected ListView listView;
    private RuleAdapter adapter;
    /**
     * Rows the adapter is showing; click positions and delete tags index into this list, so it
     * must stay the same list object the adapter holds.
     */
    private List<AdRule> rules;
    /**
     * Column name and value that select which rules this screen shows; read once in initList and
     * reused by clearRules and reloadRules.
     */
    private String key;
    private String value;

    /**
     * Toolbar popup whose item indexes follow the order of the string array: 0 adds a rule, 1
     * removes every rule matching key and value.
     */
    private void showMoreMenu(View view) {
        OptionsPopup popup = new OptionsPopup(this);
        popup.setIconsRes(R.array.color_adb_more_menu_icons);
        popup.setValuesRes(R.array.str_adb_more_menu_items);
        popup.showItems(new OptionsPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int which) {
                switch (which) {
                    case 0:
                        addRule();
                        break;
                    case 1:
                        clearRules();
                        break;
                }
            }
        });
        popup.showAsDropDown(view);
    }

    /**
     * Long-press menu for one row; the label array depends on whether the rule is enabled, while
     * position 0 still edits and position 2 still toggles.
     */
    private void showRuleMenu(View anchor, final int index) {
        final AdRule rule = rules.get(index);
        OptionsPopup popup = new OptionsPopup(this);
        popup.setValuesRes(rule.enabled ? R.array.str_adb_rule_menu_items_enabled :
                                     R.array.str_adb_rule_menu_items_disabled);
        popup.showItems(new OptionsPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case 0:
                        editRule(rule);
                        break;
                    case 1:
                        ToastUtils.show("该功能尚未开放");
                        break;
                    case 2:
                        toggleRule(rule);
                        break;
                }
            }
        });
        popup.showAtAnchor(anchor);
    }

    /**
     * Prefills the dialog with the current rule text; the rule object is captured here so the
     * dialog acts on the row that was tapped even if the list changes meanwhile.
     */
    private void editRule(final AdRule rule) {
        final String oldRule = rule.content;
        final AlertBuilder dialog = new AlertBuilder(this);
        dialog.setTitle(R.string.str_adb_rules_alert_title);
        dialog.setHint(R.string.str_adb_rules_alert_message);
        dialog.setInputText(oldRule);
        dialog.setOnConfirmListener(new AlertBuilder.OnConfirmListener() {
            @Override
            public void onConfirm() {
                String newRule = dialog.getInputText();
                // Empty input or unchanged text does nothing; otherwise the old rule is removed
                // and the new text added as a user rule, and the list is queried again rather than
                // patched.
                if (!TextUtils.isEmpty(newRule) && !oldRule.equals(newRule)) {
                    AdFilter.getInstance().removeRule(oldRule);
                    AdFilter.getInstance().addUserRule(newRule);
                    reloadRules();
                    notifyRulesChanged();
                }
            }
        });
        dialog.show();
    }

    /**
     * Flips the flag on the shared AdRule object itself, so the adapter's row redraws from
     * notifyDataSetChanged without a new query.
     */
    private void toggleRule(final AdRule rule) {
        rule.enabled = !rule.enabled;
        AdFilter.getInstance().setRuleEnabled(rule.content, rule.enabled);
        adapter.notifyDataSetChanged();
        notifyRulesChanged();
    }

    /**
     * Removes the rule from the filter by its text, then from the local list at the same index, so
     * every later row shifts up by one position.
     */
    private void deleteRule(int index) {
        AdRule rule = rules.get(index);
        AdFilter.getInstance().removeRule(rule.content);
        rules.remove(index);
        adapter.notifyDataSetChanged();
        notifyRulesChanged();
    }

    /**
     * Uses the same key and value the screen was opened with, so the rules removed from the filter
     * match the local list emptied next.
     */
    private void clearRules() {
        AdFilter.getInstance().removeRules(key, value);
        rules.clear();
        adapter.notifyDataSetChanged();
        notifyRulesChanged();
    }

    private void addRule() {
        final AlertBuilder dialog = new AlertBuilder(this);
        dialog.setTitle(R.string.str_adb_rules_alert_title);
        dialog.setHint(R.string.str_adb_rules_alert_message);
        dialog.setOnConfirmListener(new AlertBuilder.OnConfirmListener() {
            @Override
            public void onConfirm() {
                String rule = dialog.getInputText();
                if (!TextUtils.isEmpty(rule)) {
                    AdFilter.getInstance().addUserRule(rule);
                    reloadRules();
                    notifyRulesChanged();
                }
            }
        });
        dialog.show();
    }

    /**
     * Replaces the list reference and passes it to the adapter in the same step, keeping both on
     * one list.
     */
    private void reloadRules() {
        rules = AdRuleDao.getInstance().queryWhere(key, value);
        adapter.setItems(rules);
    }

    /**
     * Raises the flag that AdbSettingActivity.onResume consumes to rebuild its groups.
     */
    private void notifyRulesChanged() {
        PendingFlags.getInstance().requestRulesChanged();
    }

    public void bindViews() {
        toolbar = (BarView) findViewById(R.id.h_adb_rules_toolbar);
        listView = (ListView) findViewById(R.id.h_adb_rules_list);
    }

    public void setupToolbar() {
        setToolbarTitle(R.string.str_adb_rules_title);
        toolbar.setActionButton(R.drawable.k_more, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu(view);
            }
        });
    }

    /**
     * Both extras are required; if either is null the method returns before the adapter and the
     * click listeners are created.
     */
    public void initList() {
        Intent intent = getIntent();
        key = intent.getStringExtra("key");
        value = intent.getStringExtra("value");
        if (key == null || value == null) {
            return;
        }
        rules = AdRuleDao.getInstance().queryWhere(key, value);
        adapter = new RuleAdapter(this, rules, AdFilter.getInstance().getFilterTypeLabels());
        adapter.setClickListener(new RuleAdapter.OnActionListener() {
            @Override
            public void onAction(View view) {
                // The view tag is unboxed to the row index of the delete button that was pressed.
                deleteRule((int) view.getTag());
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editRule(rules.get(position));
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view,
                                           final int position, final long id) {
                showRuleMenu(view, position);
                // Returning true consumes the long press, so the plain item click does not also
                // open the edit dialog.
                return true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adb_rules);

        bindViews();
        setupToolbar();
        initList();
    }
}
