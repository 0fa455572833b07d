/*
 * List adapter for HistoryRecord rows. Each row shows the record title, the source passed through
 * an alias map, a total count and an action view. Blank titles fall back to the
 * record_default_title string, which is loaded once per adapter. The action view is tagged with
 * its position, and its clicks go to a single ItemClickListener that must be set beforehand.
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
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.model.HistoryRecord;

import java.util.HashMap;
import java.util.List;

public class UrlListAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private List<HistoryRecord> items;
    private HashMap<String, String> aliases;
    private ItemClickListener clickListener;
    /**
     * Resolved once at construction and reused for every blank title.
     */
    private final String defaultTitle = ResourceUtils.getString(R.string.record_default_title);

    /**
     * aliases must be non-null. getView looks up every row's source in it without a null check.
     */
    public UrlListAdapter(Context context, List<HistoryRecord> urlList,
                          HashMap<String, String> aliases) {
        this.inflater = LayoutInflater.from(context);
        this.items = urlList;
        this.aliases = aliases;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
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
            convertView = inflater.inflate(R.layout.item_record2, null);
            holder.title = (TextView) convertView.findViewById(R.id.record_title);
            holder.alias = (TextView) convertView.findViewById(R.id.record_alias);
            holder.info = (TextView) convertView.findViewById(R.id.record_info);
            holder.action = (TextView) convertView.findViewById(R.id.record_action);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HistoryRecord item = items.get(position);
        String title = item.title;
        // TextUtils.isEmpty treats null and "" alike, so both get the default title.
        holder.title.setText(TextUtils.isEmpty(title) ? defaultTitle : title);
        String origin = item.source;
        // Example: source "x" with aliases {"x" -> "Home"} displays Home inside item_alias_name; a
        // source absent from the map is shown unchanged.
        String aliasUrl = aliases.containsKey(origin) ? aliases.get(origin) : origin;
        holder.alias.setText(ResourceUtils.formatString(R.string.item_alias_name, aliasUrl));
        // item.total fills the item_total_updated format string.
        holder.info.setText(ResourceUtils.formatString(R.string.item_total_updated, item.total));
        // The tag is reset on each bind because recycled rows change position; the listener reads
        // it back from the clicked view.
        holder.action.setTag(position);
        holder.action.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Passes the tagged action view to the listener, which must already be registered.
        clickListener.onItemClick(v);
    }

    public class ViewHolder {
        TextView title;
        TextView alias;
        TextView info;
        TextView action;
    }

    public interface ItemClickListener {
        void onItemClick(View view);
    }
}
