/*
 * Each row's title is item.name, replaced by its entry in the optional alias map when one exists;
 * the count line comes from the record_count format string. The delete view carries its row
 * position as an Integer tag, and one shared onClick hands that view to the registered listener,
 * which must be set before the first click.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.model.RuleGroup;

import java.util.HashMap;
import java.util.List;

/**
 * Lists RuleGroup entries grouped by source. Each row has a count and a delete control that
 * reports back through ItemClickListener.
 */
public class RecordListAdapter extends BaseAdapter implements View.OnClickListener {
    private ItemClickListener clickListener;
    private LayoutInflater inflater;
    private List<RuleGroup> items;
    private HashMap<String, String> aliases;

    public RecordListAdapter(Context context, List<RuleGroup> groups) {
        inflater = LayoutInflater.from(context);
        items = groups;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Optional; when it is null or lacks a name, the raw name is shown. Takes effect on the next
     * bind, since no redraw is requested here.
     */
    public void setAliases(HashMap<String, String> aliases) {
        this.aliases = aliases;
    }

    /**
     * Swaps the data and calls notifyDataSetChanged, so visible rows rebind, including the
     * positions in their delete tags.
     */
    public void setItems(List<RuleGroup> items) {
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
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_record, null);
            holder.title = (TextView) convertView.findViewById(R.id.record_title);
            holder.count = (TextView) convertView.findViewById(R.id.record_info);
            holder.deleteButton = (TextView) convertView.findViewById(R.id.record_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RuleGroup item = items.get(position);
        String origin = item.name;
        // Example: with aliases {"a" -> "Alpha"}, a group named "a" shows Alpha, while one named
        // "b" shows b.
        holder.title.setText(aliases != null && aliases.containsKey(origin) ? aliases.get(origin) : origin);

        // item.count is passed as the single format argument of record_count.
        String countHint = ResourceUtils.formatString(R.string.record_count, item.count);
        holder.count.setText(countHint);

        // Re-tagged on every bind because convertView may be reused for another position.
        holder.deleteButton.setTag(position);
        holder.deleteButton.setOnClickListener(this);

        return convertView;
    }


    @Override
    public void onClick(View v) {
        clickListener.onItemClick(v);
    }

    public class ViewHolder {
        TextView title;
        TextView count;
        TextView deleteButton;
    }

    public interface ItemClickListener {
        void onItemClick(View view);
    }
}
