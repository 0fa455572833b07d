/*
 * List adapter for CustomItem rows, showing each item's title and value beside an action text
 * view. Clicks on the action view go to a single ItemClickListener. The row's position is stored
 * in the clicked view's tag, so the listener can find the item through getItem.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.model.CustomItem;

import java.util.List;

public class LinkListAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private List<CustomItem> items;
    private ItemClickListener clickListener;

    public LinkListAdapter(Context context, List<CustomItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * Must be set before any action view is clicked, because onClick calls the listener without a
     * null check.
     */
    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Replaces the backing list and asks the attached list view to redraw.
     */
    public void setItems(List<CustomItem> items) {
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
            convertView = inflater.inflate(R.layout.item_record4, null);
            holder.title = (TextView) convertView.findViewById(R.id.custom_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.custom_subtitle);
            holder.actionButton = (TextView) convertView.findViewById(R.id.custom_action);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CustomItem item = items.get(position);
        holder.title.setText(item.title);
        holder.subtitle.setText(item.value);
        // The tag is reset on every bind, so a recycled row reports its current position, not the
        // one it was created for.
        holder.actionButton.setTag(position);
        holder.actionButton.setOnClickListener(this);

        return convertView;

    }

    @Override
    public void onClick(View v) {
        // Receives the clicked view, whose tag holds the Integer position.
        clickListener.onItemClick(v);
    }

    public class ViewHolder {
        TextView title;
        TextView subtitle;
        TextView actionButton;
    }

    public interface ItemClickListener {
        void onItemClick(View view);
    }
}
