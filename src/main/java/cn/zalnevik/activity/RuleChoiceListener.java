/*
 * Handles a pick in the rule dialog. Any position below size assigns that existing HostRule, by
 * name, to the root domain of the host. Any later position opens an input dialog that creates a
 * rule and then assigns it. Both paths end with refreshHostInfo, so the page shows the new rule.
 */
package cn.zalnevik.activity;

import android.text.TextUtils;

import cn.zalnevik.R;
import cn.zalnevik.bean.HostRule;
import cn.zalnevik.helper.dao.HostDao;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.view.dialog.AlertBuilder;
import cn.zalnevik.view.dialog.ListDialog;

import java.util.List;

/**
 * 规则选择：前 size 项是规则，选中的记给本网站的域名；最后一项新建一条规则并选用
 */
class RuleChoiceListener implements ListDialog.OnItemClickListener {
    private final HostSettingActivity activity;
    /**
     * Number of rule entries in the dialog; one more entry follows them, so position == size is
     * the new-rule entry.
     */
    private final int size;
    private final List<HostRule> rules;

    RuleChoiceListener(HostSettingActivity activity, int size, List<HostRule> rules) {
        this.activity = activity;
        this.size = size;
        this.rules = rules;
    }

    @Override
    public void onItemClick(int position) {
        // Worked out before the branch and kept final so that the confirm callback below can still
        // use it.
        final String domain = UrlUtils.getRootDomain(activity.hostKey);
        if (position < size) {
            HostDao.getInstance().setRule(domain, rules.get(position).name);
            activity.refreshHostInfo();
            return;
        }
        final AlertBuilder builder = new AlertBuilder(activity);
        builder.setTitle(R.string.host_rule_new);
        builder.setHint(R.string.host_rule_name);
        builder.setOnConfirmListener(new AlertBuilder.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // The input is trimmed, so a name made only of spaces counts as empty, and then
                // nothing is added or assigned.
                String name = builder.getInputText().trim();
                if (!TextUtils.isEmpty(name)) {
                    // The rule is added first and only then assigned to the domain.
                    HostDao.getInstance().addRule(name);
                    HostDao.getInstance().setRule(domain, name);
                    activity.refreshHostInfo();
                }
            }
        });
        builder.show();
    }
}
