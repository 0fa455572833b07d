/*
 * List adapter for open tabs. Each row shows the title and favicon of the tab's current web view,
 * plus a close button. The row at selectedIndex gets the title-text color, and the others get the
 * theme text color. A tap on close passes the row position, kept as the button's tag, to
 * BrowserCallback.closeTab. setSelectedIndex does not redraw, so the highlight moves only on the
 * next notifyDataSetChanged.
 */
package cn.zalnevik.browser.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.browser.tab.Tab;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.jsbridge.BrowserWebView;
import cn.zalnevik.model.config.ThemeSettings;

import java.util.List;

public class TabAdapter extends BaseAdapter implements View.OnClickListener {

    private boolean unused = false;
    private List<Tab> tabs;
    /**
     * Defaults to 0, so the first row is highlighted until a caller sets another index.
     */
    private int selectedIndex;
    private LayoutInflater inflater;
    private BrowserCallback listener;

    public TabAdapter(Context context, List<Tab> tabs, BrowserCallback listener) {
        this.tabs = tabs;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Object getItem(int position) {
        return tabs.get(position);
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
            convertView = inflater.inflate(R.layout.item_tab, null);
            holder.iconView = (ImageView) convertView.findViewById(R.id.h_tab_item_icon);
            holder.titleView = (TextView) convertView.findViewById(R.id.h_tab_item_title);
            holder.closeButton = (ImageView) convertView.findViewById(R.id.h_tab_item_close);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Tab tab = tabs.get(position);

        int color = ResourceUtils.getTextColor(ThemeSettings.isNightMode());
        // Only the selected row gets the title-text color; every other row uses the day or night
        // text color.
        holder.titleView.setTextColor(position == selectedIndex ? ResourceUtils.getColor(R.color.k_title_text) : color);


        // Title and favicon come from the tab's current web view; a tab without one (index -1)
        // gets an empty title and the fallback icon, so a recycled row shows nothing of its old tab.
        if (tab.getIndex() != -1) {
            // getIndex selects the current web view within the tab's page list.
            BrowserWebView web = tab.getPages().get(tab.getIndex());
            holder.titleView.setText(web.getTitle());
            Bitmap icon = web.getFavicon();
            if (icon != null) {
                holder.iconView.setImageBitmap(icon);
                // The tint is cleared because a recycled row may still carry the tint applied to
                // the fallback icon.
                holder.iconView.clearColorFilter();
            } else {
                holder.iconView.setImageResource(R.drawable.k_site);
                holder.iconView.setColorFilter(color);
            }
        } else {
            holder.titleView.setText(null);
            holder.iconView.setImageResource(R.drawable.k_site);
            holder.iconView.setColorFilter(color);
        }
        holder.closeButton.setColorFilter(color);
        // The position tag is reset each time, since recycled rows keep their old tag.
        holder.closeButton.setTag(position);
        holder.closeButton.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // Reads back the position set in getView and asks the callback to close that tab.
        int position = (int) view.getTag();
        listener.closeTab(position);
    }

    public class ViewHolder {
        ImageView iconView;
        TextView titleView;
        ImageView closeButton;
    }
}
