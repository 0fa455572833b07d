/*
 * Manages ad blocking. Three switches mirror AdvancedSettings flags, a count shows how many block
 * records exist, and a list shows the records grouped by host. loadBlockedItems turns
 * BlockRecordDao.listAll into one BlockGroup per host. It is rerun after a rule is added and when
 * a "refresh" intent arrives from BlockListActivity. Tapping a group opens BlockListActivity for
 * that host, and removing a group deletes all of its records. Leaving by the back key or goBack
 * asks to refresh the rules when changed is set; otherwise the screen just finishes.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.bean.BlockGroup;
import cn.zalnevik.bean.BlockRecord;
import cn.zalnevik.browser.adapter.BlockSettingAdapter;
import cn.zalnevik.helper.dao.BlockRecordDao;
import cn.zalnevik.settings.AdvancedSettings;
import cn.zalnevik.listener.TagClickListener;
import cn.zalnevik.view.dialog.ChoiceDialog;
import cn.zalnevik.view.setting.TvTvView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BlockSettingActivity extends BaseViewActivity  implements TagClickListener {

    private TvTvView countView;
    private Switch enableBlockSwitch;
    private Switch enableLogSwitch;
    private Switch enableTrackSwitch;
    private ListView blockListView;
    private ImageView addButton,helpButton;

    List<BlockGroup> blockedItems;
    BlockSettingAdapter blockAdapter;

    /**
     * Read by both back paths; when true, leaving shows the refresh dialog instead of finishing.
     */
    boolean changed = false;//有修改

    static void showClearDialog(BlockSettingActivity activity) {
        ChoiceDialog dialog = new ChoiceDialog(activity);
        dialog.setTitle(R.string.block_clear_title);
        dialog.setMessage(R.string.block_clear_message);
        dialog.setOnConfirmListener(new ClearConfirmListener(activity, dialog));
        dialog.show();
    }

    /**
     * Passes the group's host under "key", the extra BlockListActivity reads.
     */
    static void openBlockList(BlockSettingActivity activity, int position) {
        Intent intent = new Intent(activity, BlockListActivity.class);
        intent.putExtra("key", activity.blockedItems.get(position).getHost());
        activity.startActivity(intent);
    }

    /**
     * Null or empty input is ignored. A rule added here is stored with a null host and type 2,
     * then the whole grouped list is rebuilt and given to the adapter. Records with a null host
     * all land in one group, since HashMap accepts a null key.
     */
    static void addBlockRule(BlockSettingActivity activity, String rule) {
        if (!TextUtils.isEmpty(rule)) {
            BlockRecordDao.getInstance().addRecord(null, rule, 2);
            activity.blockedItems = activity.loadBlockedItems();
            activity.blockAdapter.setItems(activity.blockedItems);
        }
    }

    final List<BlockGroup> loadBlockedItems() {
        List<BlockRecord> records = BlockRecordDao.getInstance().listAll();
        //获取模型集合
        HashMap<String, BlockGroup> groups = new HashMap<>();
        for (BlockRecord record : records) {
            String host = record.getHost();
            String rule = record.getRule();
            int type = record.getType();
            long time = record.getTime();
            // The key joins type and rule. For host h, records with type 1 and rule "r" and with
            // type 2 and rule "r" give keys "1r" and "2r", so both stay. A second record with type
            // 1 and rule "r" for h replaces the first in that group's map.
            String key = type+rule;
            if(groups.containsKey(host)){
                groups.get(host).getRecords().put(key,record);
            }else{
                HashMap<String, BlockRecord> rules = new HashMap<>();
                rules.put(key,record);
                //新建一个域名组
                BlockGroup group = new BlockGroup();
                group.setHost(host);
                group.setTime(time);
                group.setRecords(rules);
                groups.put(host,group);
            }

        }

        //变成 list
        List<BlockGroup> result = new ArrayList<>(groups.values());
        //排序
        Collections.sort(result, new BlockGroupComparator(this));

        return result;
    }

    @Override
    public final void onRemoveClick(View view) {
        // The view's tag must hold an Integer index into blockedItems.
        final int position = (Integer) view.getTag();
        String host = blockedItems.get(position).getHost();
        //删除域名的拦截记录
        BlockRecordDao.getInstance().removeHost(host);
        //删除
        blockedItems.remove(position);
        // All records of the group's host are removed from the DAO before the group leaves the
        // list, then the adapter redraws.
        blockAdapter.notifyDataSetChanged();
    }

    private void showRefreshDialog(){
        ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitle(R.string.block_refresh_title);
        dialog.setPositiveButton(R.string.block_refresh);
        dialog.setOnConfirmListener(new RefreshConfirmListener(this));
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_setting);

        backButton = (ImageView) findViewById(R.id.bsv_icon);
        titleView = (TextView) findViewById(R.id.bsv_title);
        countView = (TvTvView) findViewById(R.id.bsv_block_count);
        enableBlockSwitch = (Switch) findViewById(R.id.bsv_block_switch);
        enableLogSwitch = (Switch) findViewById(R.id.bsv_log_switch);
        enableTrackSwitch = (Switch) findViewById(R.id.bsv_track_switch);
        blockListView = (ListView) findViewById(R.id.bsv_list);
        addButton = (ImageView) findViewById(R.id.bsv_add);
        helpButton = (ImageView) findViewById(R.id.bsv_help);

        //静态文本数据
        countView.setTitle(R.string.block_count_title);

        //开关状态改变事件
        enableBlockSwitch.setOnCheckedChangeListener(new BlockSwitchListener(this));
        //是否记录日志
        enableLogSwitch.setOnCheckedChangeListener(new LogSwitchListener(this));
        //是否通知跟踪
        enableTrackSwitch.setOnCheckedChangeListener(new TrackSwitchListener(this));

        blockListView.setOnItemClickListener(new BlockGroupClickListener(this));

        addButton.setOnClickListener(new AddRuleClickListener(this));
        helpButton.setOnClickListener(new HelpClickListener(this));

        initHeader(R.string.block_setting_title);

        // Computed once, when the screen is created.
        countView.setValue(getString(R.string.block_count,
                BlockRecordDao.getInstance().listAll().size()));

        enableBlockSwitch.setChecked(AdvancedSettings.getInstance().isAdBlockEnabled());
        enableLogSwitch.setChecked(AdvancedSettings.getInstance().isLogEnabled());
        enableTrackSwitch.setChecked(AdvancedSettings.getInstance().isTrackEnabled());

        // The adapter starts with this list; later rebuilds replace blockedItems and pass it again
        // through setItems.
        blockedItems = loadBlockedItems();
        blockAdapter = new BlockSettingAdapter(this,blockedItems,this);
        blockListView.setAdapter(blockAdapter);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in both cases, whether it shows the dialog or finishes. Other keys
        // return false and are not handled here.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            //提示刷新广告拦截规则
            if(changed){
                showRefreshDialog();
            }else{
                finish();
            }
            return true;
        }
        return false;
    }

    @Override
    protected final void goBack() {
        //提示刷新广告拦截规则
        if(changed){
            showRefreshDialog();
        }else{
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The list is rebuilt only when the intent carries a "refresh" extra. Other intents
        // leave it as it is.
        if(intent.getStringExtra("refresh")!=null){
            blockedItems = loadBlockedItems();
            blockAdapter.setItems(blockedItems);
        }
    }
}
