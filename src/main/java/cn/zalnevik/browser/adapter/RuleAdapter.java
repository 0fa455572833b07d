/*
 * Binds a list of ad rules to rows that show the rule text, a type label and a delete button. Each
 * bind looks up the display label for the rule's type and marks disabled rules. Each bind also
 * stores the row's current index on the delete button. A tap on that button is passed unchanged to
 * the OnActionListener, which reads the index back from the tag.
 */
package cn.zalnevik.browser.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.tab.AdRule;

import java.util.HashMap;
import java.util.List;

/**
 * 一组广告规则的列表：规则文本、类型名（停用的规则另有标记、文字变淡）和删除按钮。
 * 删除按钮的 tag 是行号，点击交给 OnActionListener
 */
public class RuleAdapter extends BaseAdapter implements View.OnClickListener {

    public interface OnActionListener {
        void onAction(View view);
    }

    private LayoutInflater inflater;
    private List<AdRule> items;
    /** 规则类型（adb.type）到显示名，见 AdFilter.getFilterTypeLabels */
    private HashMap<String, String> labels;
    private OnActionListener listener;
    private String disabledText;

    public RuleAdapter(Context context, List<AdRule> items, HashMap<String, String> labels) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.labels = labels;
        // Read once here, so every disabled row uses the same suffix without a resource lookup per
        // bind.
        disabledText = context.getString(R.string.adb_rule_disabled);
    }

    public void setClickListener(OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * Swaps in the new list reference rather than copying it, then asks the list view to rebind
     * every row.
     */
    public void setItems(List<AdRule> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so after a rule is removed the rules below it take new ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_adb_rule, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.adb_rule_text);
            holder.info = (TextView) convertView.findViewById(R.id.adb_rule_info);
            holder.delete = (TextView) convertView.findViewById(R.id.adb_rule_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AdRule rule = items.get(position);
        holder.text.setText(rule.content);
        // A null type becomes the empty string, so the label lookup never uses a null key.
        String type = rule.type == null ? "" : rule.type;
        // When there is no label map, or the map has no entry for this type, the raw type text is
        // shown instead.
        String label = labels != null && labels.containsKey(type) ? labels.get(type) : type;
        // For example, a disabled rule whose label is X shows "X · " followed by the disabled
        // text, while an enabled one shows just X.
        holder.info.setText(rule.enabled ? label : label + " · " + disabledText);
        // Disabled rules are dimmed to 40% opacity, but only the rule text is dimmed and the info
        // line is not.
        holder.text.setAlpha(rule.enabled ? 1f : 0.4f);
        // 每次绑定都重设行号，复用的行报告的是当前位置
        holder.delete.setTag(position);
        holder.delete.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps on the delete button are ignored.
        if (listener != null) {
            listener.onAction(v);
        }
    }

    private static class ViewHolder {
        TextView text;
        TextView info;
        TextView delete;
    }
}
