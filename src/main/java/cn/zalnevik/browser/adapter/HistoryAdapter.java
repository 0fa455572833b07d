/*
 * Feeds a ListView of HistoryItem rows. Each row shows the entry's host or a placeholder title, a
 * "label position/total" line and the formatted size, plus delete, copy and open buttons. Every
 * button click goes to the one OnActionListener with the button view itself. The button's tag
 * carries the row position, so the listener tells rows apart by tag and buttons by view. Rows are
 * recycled through ViewHolder, so getView sets every text, tint, tag and listener again for each
 * position.
 */
package cn.zalnevik.browser.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.io.FileUtils;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.UrlSchemes;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.model.HistoryItem;
import cn.zalnevik.model.config.ThemeSettings;

import java.util.List;

public class HistoryAdapter extends BaseAdapter implements View.OnClickListener {

    private LayoutInflater inflater;
    private List<HistoryItem> items;
    private OnActionListener listener;
    /**
     * Placeholder strings are looked up once per adapter, not per row.
     */
    private String emptyTitle = ResourceUtils.getString(R.string.i_ad_no_title);
    private String emptyHost = ResourceUtils.getString(R.string.i_ad_no_host);

    public interface OnActionListener {
        void onAction(View view);
    }

    public HistoryAdapter(Context context, List<HistoryItem> items, OnActionListener listener) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Data URLs and non-web schemes get the URL label first; only web-scheme URLs reach the
     * content check, and all others get the host label.
     */
    private String resolveLabel(String url) {
        if (UrlUtils.isDataUrl(url) || !UrlSchemes.isWebScheme(url)) {
            return ResourceUtils.getString(R.string.i_ad_url_label);
        }
        if (FileUtils.isContentUrl(url)) {
            return ResourceUtils.getString(R.string.i_ad_content_label);
        }
        return ResourceUtils.getString(R.string.i_ad_host_label);
    }

    /**
     * Replaces the list and redraws; the caller's list is kept by reference, not copied here.
     */
    public void setItems(List<HistoryItem> items) {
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
            // Inflated without a parent, so the row layout's own root layout parameters are not
            // applied against the list.
            convertView = inflater.inflate(R.layout.item_history_item, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.h_history_item_title);
            holder.countView = (TextView) convertView.findViewById(R.id.h_history_item_count);
            holder.sizeView = (TextView) convertView.findViewById(R.id.h_history_item_info);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.h_history_item_delete);
            holder.copyButton = (ImageView) convertView.findViewById(R.id.h_history_item_copy);
            holder.openButton = (ImageView) convertView.findViewById(R.id.h_history_item_open);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HistoryItem item = items.get(position);
        String url = item.getUrl();
        // Data URLs always get the no-title placeholder; other URLs use their host, or the no-host
        // placeholder when the host is null or empty.
        String title = UrlUtils.getHost(url);
        boolean isDataUrl = UrlUtils.isDataUrl(url);
        if (isDataUrl) {
            title = emptyTitle;
        } else if (TextUtils.isEmpty(title)) {
            title = emptyHost;
        }
        // Position is zero-based, so the third of ten rows reads "label 3/10".
        String count = String.format("%s %d/%d", resolveLabel(url), position + 1, items.size());
        holder.titleView.setText(title);
        holder.sizeView.setText(FileUtils2.formatSize(item.getSize()));
        holder.countView.setText(count);

        int color = ResourceUtils.getTextColor(ThemeSettings.isNightMode());
        holder.deleteButton.setColorFilter(color);
        holder.copyButton.setColorFilter(color);
        holder.openButton.setColorFilter(color);

        // Overrides the copy tint set just above, so data-URL rows show the sub-text color on the
        // copy button.
        holder.copyButton.setColorFilter(isDataUrl ? ResourceUtils.getColor(R.color.k_sub_text) : color);

        holder.deleteButton.setOnClickListener(this);
        // Tags are set on every call because a recycled row may still carry an earlier position.
        holder.deleteButton.setTag(position);
        if (!isDataUrl) {
            holder.copyButton.setOnClickListener(this);
        } else {
            // 复用的行可能还带着上一条的监听，data 地址的复制按钮不再响应
            holder.copyButton.setOnClickListener(null);
        }
        holder.copyButton.setTag(position);
        holder.openButton.setOnClickListener(this);
        holder.openButton.setTag(position);
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // Forwards every button click unchanged; the listener reads the tag and view id to decide
        // the action.
        listener.onAction(view);
    }

    public class ViewHolder {
        TextView titleView;
        TextView countView;
        TextView sizeView;
        ImageView deleteButton;
        ImageView copyButton;
        ImageView openButton;
    }
}
