/*
 * Shows page rules in the shared part list. The title is the rule name, or its pattern when the
 * name is empty. The subtitle is the url of the local resource.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.view.View;

import cn.zalnevik.bean.RuleItem;

import java.util.List;

/**
 * 插件的页面规则：名称（无名称时为匹配网址）与所显示的地址
 */
public class RuleAdapter extends WebAppPartAdapter<RuleItem> {

    public RuleAdapter(Context context, List<RuleItem> items, View.OnClickListener listener) {
        super(context, items, listener);
    }

    @Override
    protected String getTitle(RuleItem item) {
        return nameOr(item.name, item.pattern);
    }

    @Override
    protected String getSubtitle(RuleItem item) {
        return item.url;
    }
}
