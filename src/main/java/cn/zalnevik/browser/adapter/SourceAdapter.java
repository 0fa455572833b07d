/*
 * Binds ad-rule source records to rows that show a name, an address, a status line and a checkbox
 * for enabling the source. The status line comes from buildInfo. It joins the local cache state
 * and the remote file state with " · ". An update in progress replaces both parts. Each bind
 * stores the row index on the checkbox, and a tap on it is passed unchanged to the ClickCallback.
 */
package cn.zalnevik.browser.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.tab.PageRecord;
import cn.zalnevik.io.FileUtils2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 广告规则来源的列表：名称、地址、本地缓存与在线文件的状态，以及启用开关。
 * PageRecord 的字段（见 AdbSrcActivity.refreshFileState）：enabled 为启用，
 * cached 为已缓存，cacheSize/cacheTime 为缓存文件的长度和修改时间，remoteSize 为在线文件的长度，
 * isDirty 为还没查询在线长度，updating 为正在更新，local 为本地文件。
 * 开关的 tag 是行号，点击交给 ClickCallback
 */
public class SourceAdapter extends BaseAdapter implements View.OnClickListener {

    public interface ClickCallback {
        void click(View view);
    }

    /**
     * Kept because buildInfo resolves string resources on every bind.
     */
    private Context context;
    private LayoutInflater inflater;
    private List<PageRecord> items;
    private ClickCallback callback;
    /**
     * Created per adapter and uses the default locale at construction time, so cache times follow
     * the device locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    public SourceAdapter(Context context, List<PageRecord> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setClickCallback(ClickCallback callback) {
        this.callback = callback;
    }

    public void setItems(List<PageRecord> items) {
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
            convertView = inflater.inflate(R.layout.item_adb_source, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.adb_src_item_title);
            holder.url = (TextView) convertView.findViewById(R.id.adb_src_item_url);
            holder.info = (TextView) convertView.findViewById(R.id.adb_src_item_info);
            holder.enable = (CheckBox) convertView.findViewById(R.id.adb_src_item_enable);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PageRecord item = items.get(position);
        holder.title.setText(item.name);
        holder.url.setText(item.url);
        holder.info.setText(buildInfo(item));
        // The checked state is always reset from the record, so a recycled row never shows the
        // previous record's checkbox state.
        holder.enable.setChecked(item.enabled);
        // The tag is set again on every bind so that a recycled checkbox reports the position it
        // now shows.
        holder.enable.setTag(position);
        holder.enable.setOnClickListener(this);
        return convertView;
    }

    /**
     * 例："已缓存 12K · 2024-01-02 10:00 · 在线 13K"
     */
    private String buildInfo(PageRecord item) {
        // While a source is updating, the status line is only the updating text, and the cache and
        // remote parts are skipped.
        if (item.updating) {
            return context.getString(R.string.adb_src_updating);
        }
        StringBuilder info = new StringBuilder();
        // cacheTime is treated as epoch milliseconds and formatted to the minute; cacheSize goes
        // through FileUtils2.formatSize.
        if (item.cached) {
            info.append(context.getString(R.string.adb_src_cached, FileUtils2.formatSize(item.cacheSize),
                    dateFormat.format(new Date(item.cacheTime))));
        } else {
            info.append(context.getString(R.string.adb_src_not_cached));
        }
        info.append(" · ");
        // A local source never shows remote state, even when isDirty is set, because this branch
        // is checked first.
        if (item.local) {
            info.append(context.getString(R.string.adb_src_local));
        } else if (item.isDirty) {
            info.append(context.getString(R.string.adb_src_checking));
        } else {
            // 服务器没给长度（-1）或查询失败（0）时显示未知
            info.append(context.getString(R.string.adb_src_remote,
                    FileUtils2.formatSize(item.remoteSize > 0 ? item.remoteSize : -1)));
        }
        return info.toString();
    }

    @Override
    public void onClick(View v) {
        // With no callback set, taps on the checkbox are ignored.
        if (callback != null) {
            callback.click(v);
        }
    }

    private static class ViewHolder {
        TextView title;
        TextView url;
        TextView info;
        CheckBox enable;
    }
}
