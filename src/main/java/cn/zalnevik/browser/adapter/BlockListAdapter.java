/*
 * Binds a list of block records to item_block rows, using a holder kept in each row's tag. Each
 * bind writes the rule, the formatted time and the current position onto the remove button. The
 * adapter is that button's click listener and forwards the view, so the receiver reads the
 * position from the tag.
 */
package cn.zalnevik.browser.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.bean.BlockRecord;
import cn.zalnevik.listener.TagClickListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 一个网站的拦截记录：规则、时间和删除按钮。删除按钮的 tag 是行号，点击交给 TagClickListener
 */
public class BlockListAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    /**
     * Raw list; every element must be a BlockRecord, because getView casts it.
     */
    private List items;
    private TagClickListener listener;
    /**
     * Minute precision with a 24-hour hour field; one formatter per adapter, used only from
     * getView.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    public BlockListAdapter(Context context, List items, TagClickListener listener) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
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
        // Ids are positions, not record ids, so they change when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BlockRowHolder holder = BlockRowHolder.of(inflater, convertView, parent);
        BlockRecord record = (BlockRecord) items.get(position);
        holder.title.setText(record.getRule());
        // The time value is read as milliseconds since the epoch, as Date(long) requires.
        holder.info.setText(dateFormat.format(new Date(record.getTime())));
        // 每次绑定都重设行号，复用的行报告的是当前位置
        holder.remove.setTag(position);
        holder.remove.setOnClickListener(this);
        return holder.row;
    }

    @Override
    public void onClick(View view) {
        listener.onRemoveClick(view);
    }

    /**
     * item_block 的一行，两个拦截列表共用
     */
    static class BlockRowHolder {
        View row;
        TextView title;
        TextView info;
        TextView remove;

        /**
         * Reuses the holder stored in a recycled row's tag, so a recycled view must have come from
         * this method or the cast fails. New rows are inflated without being attached, leaving
         * that to the list.
         */
        static BlockRowHolder of(LayoutInflater inflater, View convertView, ViewGroup parent) {
            if (convertView != null) {
                return (BlockRowHolder) convertView.getTag();
            }
            BlockRowHolder holder = new BlockRowHolder();
            holder.row = inflater.inflate(R.layout.item_block, parent, false);
            holder.title = (TextView) holder.row.findViewById(R.id.block_title);
            holder.info = (TextView) holder.row.findViewById(R.id.block_info);
            holder.remove = (TextView) holder.row.findViewById(R.id.block_remove);
            holder.row.setTag(holder);
            return holder;
        }
    }
}
