/*
 * Grid adapter in which each cell shows a MetaImageView icon and a title, both colored by the
 * item's checked state and the dark flag. The icon comes from a drawable resource array if one is
 * given, otherwise from a URL array; with neither array, no image is set.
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
import cn.zalnevik.view.MetaImageView;

public class ImageTextAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private String[] titles;
    private int[] iconResIds;
    private String[] iconUrls;
    private boolean[] checked;
    private boolean tinted;
    private boolean darkMode;

    /**
     * titles sets the count. checked must be non-null and at least as long as titles, because
     * getView reads checked[i] for every cell. resIds takes priority over urls.
     */
    public ImageTextAdapter(Context context, int[] resIds, String[] urls,
                            String[] titles, boolean[] checked, boolean tinted, boolean dark) {
        this.iconResIds = resIds;
        this.iconUrls = urls;
        this.titles = titles;
        this.checked = checked;
        this.tinted = tinted;
        this.darkMode = dark;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than a data object.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_appstore_grid, null);
            holder.icon = (MetaImageView) convertView.findViewById(R.id.app_icon);
            holder.title = (TextView) convertView.findViewById(R.id.app_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // One color is computed per cell and reused for the title and, when tinted is true, for
        // the icon's color filter.
        int tintColor = ResourceUtils.getItemColor(checked[i], darkMode);

        if (iconResIds != null) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(iconResIds[i]);
            if (tinted) {
                holder.icon.setColorFilter(tintColor);
            }
        } else if (iconUrls != null) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageUrl(iconUrls[i]);
            if (tinted) {
                holder.icon.setColorFilter(tintColor);
            }
        }

        holder.title.setText(titles[i]);
        // The title is always tinted, even when tinted is false; that flag only governs the icon.
        holder.title.setTextColor(tintColor);
        return convertView;
    }

    public class ViewHolder {
        MetaImageView icon;
        TextView title;
    }

}
