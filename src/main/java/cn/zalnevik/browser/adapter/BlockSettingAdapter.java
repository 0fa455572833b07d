/*
 * Shows one row per block group in the shared item_block layout, reusing BlockListAdapter's
 * holder. Each bind sets the title, the record count and the current position on the remove
 * button. Clicks are passed to the TagClickListener, which reads the position from the tag.
 */
package cn.zalnevik.browser.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.zalnevik.R;
import cn.zalnevik.bean.BlockGroup;
import cn.zalnevik.listener.TagClickListener;

import java.util.List;

/**
 * 按网站分组的拦截记录：网站（用户添加的规则没有网站）、记录条数和删除按钮。
 * 删除按钮的 tag 是行号，点击交给 TagClickListener
 */
public class BlockSettingAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private LayoutInflater inflater;
    private List items;
    private TagClickListener listener;

    public BlockSettingAdapter(Context context, List items, TagClickListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
    }

    /**
     * Replaces the list reference and redraws; items must hold only BlockGroup objects, because
     * getView casts them.
     */
    public void setItems(List items) {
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
        BlockListAdapter.BlockRowHolder holder = BlockListAdapter.BlockRowHolder.of(inflater, convertView, parent);
        BlockGroup group = (BlockGroup) items.get(position);
        String host = group.getHost();
        holder.title.setText(host == null ? context.getString(R.string.block_user_rules) : host);
        // Example: a group with 3 records shows the block_count string formatted with 3.
        holder.info.setText(context.getString(R.string.block_count, group.getRecords().size()));
        holder.remove.setTag(position);
        holder.remove.setOnClickListener(this);
        return holder.row;
    }

    @Override
    public void onClick(View view) {
        listener.onRemoveClick(view);
    }
}
