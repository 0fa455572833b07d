/*
 * ListView adapter over parallel arrays: each row shows titles[i], optionally icons[i], and
 * optionally a checkbox set from checked[i], with the title colored by its checked state. Row
 * views are inflated once and reused through a ViewHolder kept in the view's tag.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.io.ResourceUtils;

public class CheckListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private String[] titles;
    private int[] icons;
    private boolean[] checked;
    private boolean showCheckBox;

    /**
     * titles drives the row count, so icons and checked, when non-null, must be at least as long;
     * checked must be non-null whenever showCheckBox is true.
     */
    public CheckListAdapter(Context context, int[] icons, String[] titles,
                            boolean[] checked, boolean showCheckBox) {
        this.titles = titles;
        this.icons = icons;
        this.checked = checked;
        this.showCheckBox = showCheckBox;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int i) {
        // Returns the title string, not the position.
        return titles[i];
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
            // Child views are looked up once here and cached in the tag, so recycled rows skip
            // findViewById.
            convertView = inflater.inflate(R.layout.item_label, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(titles[i]);
        if (icons != null) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(icons[i]);
        }
        if (showCheckBox) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(checked[i]);
        }
        // The title color depends on checked[i] even when the checkbox itself is hidden.
        if (checked != null) {
            holder.title.setTextColor(ResourceUtils.getTextColor(checked[i]));
        }
        return convertView;
    }

    public class ViewHolder {
        ImageView icon;
        TextView title;
        CheckBox checkBox;
    }
}
