/*
 * Lists StorageDao rows chosen by the intent's "key" and "value" extras, and deletes single rows
 * on request. onCreate reads the extras, loadRecords fills and sorts records, and RecordAdapter
 * draws that same list. onClick removes a row from both records and StorageDao before it notifies
 * the adapter. That keeps the list and the storage in step without a reload.
 */
package cn.zalnevik.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.bean.HistoryRecord;
import cn.zalnevik.storage.StorageDao;
import cn.zalnevik.view.setting.BarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 本地存储（StorageDao）的数据，可逐条删除。extra "key" 是列名（host、keyword），按它排序；
 * 有 extra "value" 时只列这一列等于它的数据（如某个网站的），没有时列出全部
 */
public class StorageListActivity extends BaseViewActivity implements View.OnClickListener {

    private ListView listView;
    /**
     * Column name from extra "key". It also picks the sort field in columnOf and the title format
     * in getView.
     */
    String column;
    /**
     * Filter value from extra "value"; null means every row is listed.
     */
    String value;
    /**
     * Shared by the adapter and onClick; each index in this list is also the tag of a row's delete
     * button.
     */
    List<HistoryRecord> records;
    RecordAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_list);
        toolbar = (BarView) findViewById(R.id.storage_list_bar);
        listView = (ListView) findViewById(R.id.storage_list);
        setToolbarTitle(R.string.local_storage);

        column = getIntent().getStringExtra("key");
        value = getIntent().getStringExtra("value");
        records = loadRecords();
        adapter = new RecordAdapter(this);
        listView.setAdapter(adapter);
    }

    private List<HistoryRecord> loadRecords() {
        List<HistoryRecord> list;
        // When a value is given, queryByColumn does the filtering; otherwise every row is fetched
        // and the "visited" rows are dropped here.
        if (value != null) {
            list = StorageDao.getInstance().queryByColumn(column, value);
        } else {
            // 与 queryByColumn 一样不列出 visited（AdFilter 的访问标记）
            list = new ArrayList<>();
            for (HistoryRecord record : StorageDao.getInstance().getAll()) {
                if (!"visited".equals(record.keyword)) {
                    list.add(record);
                }
            }
        }
        // Sorted ascending by string order of the chosen field; for example, hosts "b.com" then
        // "a.com" come out as a.com, b.com.
        Collections.sort(list, new Comparator<HistoryRecord>() {
            @Override
            public int compare(HistoryRecord a, HistoryRecord b) {
                return columnOf(a).compareTo(columnOf(b));
            }
        });
        return list;
    }

    private String columnOf(HistoryRecord record) {
        // "host" sorts by host, "keyword" sorts by keyword, and any other column name sorts by the
        // stored value.
        if ("host".equals(column)) {
            return record.host;
        }
        return "keyword".equals(column) ? record.keyword : record.value;
    }

    /**
     * 行的删除按钮，tag 是行号
     */
    @Override
    public void onClick(View view) {
        // getView writes the tag again on every bind, so a recycled row always carries its current
        // position.
        int position = (Integer) view.getTag();
        // Removing a row moves every later row up by one; notifyDataSetChanged binds them again,
        // so their tags match the new positions.
        HistoryRecord record = records.remove(position);
        StorageDao.getInstance().removeKey(record.host, record.keyword);
        adapter.notifyDataSetChanged();
    }

    private class RecordAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        RecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_record4, parent, false);
            }
            HistoryRecord record = records.get(position);
            // 只列一个网站时网站名不必重复
            boolean oneHost = value != null && "host".equals(column);
            ((TextView) convertView.findViewById(R.id.custom_title))
                    .setText(oneHost ? record.keyword : record.host + " · " + record.keyword);
            ((TextView) convertView.findViewById(R.id.custom_subtitle)).setText(record.value);
            // The tag and the activity as click listener are set on every bind, and onClick relies
            // on both.
            TextView remove = (TextView) convertView.findViewById(R.id.custom_action);
            remove.setTag(position);
            remove.setOnClickListener(StorageListActivity.this);
            return convertView;
        }
    }
}
