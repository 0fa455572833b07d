/*
 * Lists the block records of one host, given as the "key" extra, and lets the user remove them one
 * at a time. onRemoveClick deletes a record at once and sets changed, and markChanged lets the
 * listener classes set the same flag. showDeleteDialog asks first and hands the record and its
 * position to DeleteRecordConfirmListener. The flag survives recreation through the saved state.
 * When the screen is finally destroyed with the flag set, it starts BlockSettingActivity with a
 * "refresh" extra, which that activity's onNewIntent uses to rebuild its grouped list.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.bean.BlockRecord;
import cn.zalnevik.browser.adapter.BlockListAdapter;
import cn.zalnevik.helper.dao.BlockRecordDao;
import cn.zalnevik.listener.TagClickListener;
import cn.zalnevik.view.dialog.ChoiceDialog;

import java.util.List;

public class BlockListActivity extends BaseViewActivity implements TagClickListener {

    private ListView blockListView;

    /**
     * Held here and given to BlockListAdapter; removals change this list and then notify the
     * adapter.
     */
    List<BlockRecord> blockedItems;
    BlockListAdapter adapter;

    boolean changed = false;//有修改

    /**
     * Lets listener classes mark the list as modified; it always returns true.
     */
    static boolean markChanged(BlockListActivity activity, boolean value) {
        activity.changed = true;
        return true;
    }

    /**
     * position must be a valid index into blockedItems; the dialog shows that record's rule as its
     * detail.
     */
    public final void showDeleteDialog(int position) {
        //询问要删除全部吗？
        final BlockRecord record = blockedItems.get(position);
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(R.string.block_delete_title);
        dialog.setMessage(R.string.block_delete_message);
        dialog.setDetail(record.getRule());
        dialog.setOnConfirmListener(new DeleteRecordConfirmListener(this,record,dialog,position));
        dialog.show();
    }

    @Override
    public final void onRemoveClick(View view) {
        // The view's tag must hold an Integer index into blockedItems.
        final int position = (Integer) view.getTag();
        BlockRecord record = blockedItems.get(position);
        String host = record.getHost();
        String rule = record.getRule();
        int type = record.getType();
        //删除单条拦截记录
        BlockRecordDao.getInstance().deleteRecord(host,rule,type);
        //删除
        blockedItems.remove(position);
        // Called only after both the stored record, matched by host, rule and type, and the list
        // entry are gone, so the list redraws without that row.
        adapter.notifyDataSetChanged();
        changed = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_list);

        backButton = (ImageView) findViewById(R.id.blv_icon);
        titleView = (TextView) findViewById(R.id.blv_title);
        blockListView = (ListView) findViewById(R.id.blv_list);

        blockListView.setOnItemClickListener(new BlockItemClickListener(this));

        initHeader(R.string.block_list_title);
        // A removal made before the screen was recreated (rotation) still counts.
        changed = savedInstanceState != null && savedInstanceState.getBoolean("changed");

        String host = getIntent().getStringExtra("key");
        blockedItems = BlockRecordDao.getInstance().listByHost(host);
        adapter = new BlockListAdapter(this,blockedItems,this);
        blockListView.setAdapter(adapter);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "changed", the same key onCreate reads back.
        outState.putBoolean("changed", changed);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //返回时候，刷新列表
        if(changed && !isChangingConfigurations()){
            // BlockSettingActivity is started again, with a "refresh" extra, only when something
            // was removed here and the screen is really left, not recreated.
            Intent intent = new Intent(this, BlockSettingActivity.class);
            intent.putExtra("refresh","");
            startActivity(intent);
        }
    }

}
