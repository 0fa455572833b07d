package cn.zalnevik.reader.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.reader.bean.Chapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读页的目录（左侧抽屉）：章节列表，可倒序，可按监听器给的关键字筛选；点按一章交给监听器，
 * 序号是该章在目录中的序号，与显示顺序无关
 */
public class LeftView extends LinearLayout {

    public interface ReaderLeftViewListener {
        void onRefresh();

        /** 排序改变；reset 为 true 表示回到原来的正序 */
        void onOrderChanged(boolean reset);

        /** 只列出标题含此关键字的章，null 或空为全部 */
        String getKeyword();

        void onChapterClick(int index);
    }

    private final ListView listView;
    private final TextView orderView;
    private final ArrayAdapter<String> adapter;
    /** 列表的每一行对应的章序号 */
    private final List<Integer> shown = new ArrayList<>();
    private List<Chapter> chapters = new ArrayList<>();
    private ReaderLeftViewListener listener;
    private boolean reversed;
    private int selection = -1;

    public LeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_catalog, this, true);
        listView = (ListView) findViewById(R.id.catalog_list);
        orderView = (TextView) findViewById(R.id.catalog_order);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_activated_1,
                new ArrayList<String>());
        listView.setAdapter(adapter);
    }

    public void setListener(ReaderLeftViewListener listener) {
        this.listener = listener;
    }

    /**
     * 接上点按、排序、刷新，按监听器的关键字列出目录；在 setListener 之后调用
     */
    public void setup() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) listener.onChapterClick(shown.get(position));
            }
        });
        orderView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reversed = !reversed;
                orderView.setText(reversed ? R.string.catalog_order_asc : R.string.catalog_order_desc);
                fill();
                if (listener != null) listener.onOrderChanged(!reversed);
            }
        });
        findViewById(R.id.catalog_refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onRefresh();
            }
        });
        fill();
    }

    public void setList(List<Chapter> list) {
        chapters = list;
        fill();
    }

    /**
     * 标出第 index 章并滚到它；筛掉的章不标
     */
    public void setSelection(int index) {
        selection = index;
        int row = shown.indexOf(index);
        listView.clearChoices();
        if (row >= 0) {
            listView.setItemChecked(row, true);
            listView.setSelection(row);
        }
    }

    private void fill() {
        String keyword = listener == null ? null : listener.getKeyword();
        shown.clear();
        List<String> titles = new ArrayList<>();
        for (int k = 0; k < chapters.size(); k++) {
            int i = reversed ? chapters.size() - 1 - k : k;
            String title = chapters.get(i).getTitle();
            if (TextUtils.isEmpty(keyword) || (title != null && title.contains(keyword))) {
                shown.add(i);
                titles.add(title);
            }
        }
        adapter.clear();
        adapter.addAll(titles);
        setSelection(selection);
    }
}
