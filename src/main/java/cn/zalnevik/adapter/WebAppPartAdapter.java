/*
 * Base list adapter for the rule, script and resource lists. Subclasses only supply the title and
 * subtitle for each item. This class inflates and recycles the rows, binds them, and sends every
 * row's action button to one shared listener, which finds the row from the view's tag.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.browser.R;

import java.util.List;

/**
 * 插件编辑页的规则、脚本、资源列表：每行标题、说明与菜单按钮。
 * 菜单按钮的 tag 为行的位置，点击交给构造时给的监听器。
 */
public abstract class WebAppPartAdapter<T> extends BaseAdapter {
    private LayoutInflater inflater;
    private List<T> items;
    /**
     * One listener for the action button of every row; it reads the row's position from the tag.
     */
    private View.OnClickListener actionListener;

    protected WebAppPartAdapter(Context context, List<T> items, View.OnClickListener actionListener) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.actionListener = actionListener;
    }

    protected abstract String getTitle(T item);

    protected abstract String getSubtitle(T item);

    /**
     * Swaps in the new list and notifies at once, so the ListView redraws from the new items.
     */
    public void setItems(List<T> items) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_web_app_part, parent, false);
        }
        T item = items.get(position);
        ((TextView) convertView.findViewById(R.id.web_app_part_title)).setText(getTitle(item));
        ((TextView) convertView.findViewById(R.id.web_app_part_subtitle)).setText(getSubtitle(item));
        View action = convertView.findViewById(R.id.web_app_part_action);
        // Set on every bind, not only when a row is inflated, because a recycled row may have
        // shown another position.
        action.setTag(position);
        action.setOnClickListener(actionListener);
        return convertView;
    }

    /**
     * 名称，没有名称时用 fallback
     */
    protected static String nameOr(String name, String fallback) {
        // TextUtils.isEmpty treats null and "" the same way; for example, nameOr("", "a.js") gives
        // "a.js".
        return TextUtils.isEmpty(name) ? fallback : name;
    }
}
