/*
 * Adapter for a suggestion list that binds each SuggestItem's title with a leading icon and an
 * action icon. Items of type 0 get the k_copy icon and the getTextColor(true) color; all others
 * get the discover icon and getTextColor(false). Tapping an action icon looks up the item by the
 * position stored in its tag and passes the item's text, not its title, to the SuggestView
 * listener's onSuggestionFill.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.bean.SuggestItem;
import cn.zalnevik.view.SuggestView;

import java.util.List;

public class SuggestListAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private List<SuggestItem> items;
    private SuggestView.SuggestListener clickListener;

    public SuggestListAdapter(Context context, List<SuggestItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * Must be set before any action icon is tapped, since onClick calls it directly.
     */
    public void setClickListener(SuggestView.SuggestListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Replaces the list and redraws; rows bound after this get fresh position tags.
     */
    public void setItems(List<SuggestItem> items) {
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
            convertView = inflater.inflate(R.layout.item_suggest, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.suggest_icon);
            holder.container = (LinearLayout) convertView.findViewById(R.id.suggest_linear);
            holder.titleText = (TextView) convertView.findViewById(R.id.suggest_title);
            holder.subtitleText = (TextView) convertView.findViewById(R.id.suggest_subtitle);
            holder.actionIcon = (ImageView) convertView.findViewById(R.id.suggest_action);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SuggestItem item = items.get(position);

        holder.titleText.setText(item.getTitle());

        boolean isTitle = item.getType() == 0;
        int icon = isTitle ? R.drawable.k_copy : R.drawable.discover;
        holder.icon.setImageResource(icon);
        holder.actionIcon.setOnClickListener(this);
        // The position is re-tagged on every bind, so a recycled row points at its current item.
        holder.actionIcon.setTag(position);
        // One color is applied to the leading icon, the action icon and the title, so the three
        // always match.
        int mainColor = ResourceUtils.getTextColor(isTitle);
        holder.icon.setColorFilter(mainColor);
        holder.actionIcon.setColorFilter(mainColor);
        holder.titleText.setTextColor(mainColor);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The item is read from the current list at tap time, using the position saved when the
        // row was last bound.
        int position = (Integer) v.getTag();
        String text = items.get(position).getText();
        clickListener.onSuggestionFill(text);
    }

    public class ViewHolder {
        ImageView icon;
        LinearLayout container;
        TextView titleText;
        TextView subtitleText;
        ImageView actionIcon;
    }
}
