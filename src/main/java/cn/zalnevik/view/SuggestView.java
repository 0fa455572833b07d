/*
 * List of suggestions under an input box, read from RecordDao each time query runs. Every query
 * builds a new list and hands it to the adapter, and onItemClick indexes that same list, so click
 * positions always match what is shown. Row clicks go to the listener here, and the adapter gets
 * the same listener for the per-row fill button.
 */
package cn.zalnevik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import cn.zalnevik.adapter.SuggestListAdapter;
import cn.zalnevik.bean.SuggestItem;
import cn.zalnevik.browser.R;
import cn.zalnevik.database.RecordDao;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入时的建议列表：输入过的词，浏览器里再加上访问过的页面。
 * 点一条交给 onSuggestionChosen（搜索或打开），点它的填入按钮交给 onSuggestionFill（放进输入框）
 */
public class SuggestView extends FrameLayout implements AdapterView.OnItemClickListener {

    public interface SuggestListener {
        void onSuggestionChosen(String suggestion);

        void onSuggestionFill(String suggestion);
    }

    /** record 表的类型，见 SearchHistory：1 输入的词，2 访问的页面 */
    private static final int TYPE_INPUT = 1;
    private static final int TYPE_PAGE = 2;
    private static final int MAX_ITEMS = 20;

    private ListView listView;
    private SuggestListAdapter adapter;
    /**
     * Replaced, not cleared, on each query; the adapter receives each new list through setItems.
     */
    private List<SuggestItem> items = new ArrayList<>();
    private SuggestListener listener;
    private boolean browser = true;

    public SuggestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_suggest, this, true);
        listView = (ListView) findViewById(R.id.suggest_list);
        adapter = new SuggestListAdapter(context, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    public void setListener(SuggestListener listener) {
        this.listener = listener;
        adapter.setClickListener(listener);
    }

    /** 阅读页（false）只建议输入过的词：那里的输入总是拿去搜索 */
    public void setBrowser(boolean browser) {
        this.browser = browser;
    }

    /** 列表的背景，随页面配色 */
    public void setContentBackground(int color) {
        listView.setBackgroundColor(color);
    }

    /** 显示并列出最近输入的词 */
    public void show() {
        setVisibility(View.VISIBLE);
        // Opening the list always starts from the recent input words, whatever was queried before.
        query("");
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * 空文字列出最近输入的词；否则列出含有它的输入过的词，浏览器里再加上标题或地址含有它的页面，
     * 各自新的在前、最多 20 条
     */
    public void query(String text) {
        // Null counts as empty, and surrounding spaces are ignored, so "  " also lists the recent
        // words.
        String key = text == null ? "" : text.trim();
        items = new ArrayList<>();
        if (key.isEmpty()) {
            List<SuggestItem> inputs = RecordDao.getInstance().listByType(TYPE_INPUT);
            items.addAll(inputs.subList(0, Math.min(MAX_ITEMS, inputs.size())));
        } else {
            // Matching input words are added as the DAO returns them, with no 20-item cap here;
            // the cap below applies to pages only.
            items.addAll(RecordDao.getInstance().search(key));
            if (browser) {
                int pages = 0;
                for (SuggestItem page : RecordDao.getInstance().listByType(TYPE_PAGE)) {
                    // Pages are matched case-insensitively on title or address; e.g. key "Wiki"
                    // matches a page titled "wikipedia". After 20 matches the loop keeps running
                    // but adds nothing.
                    if (pages < MAX_ITEMS && (contains(page.getTitle(), key) || contains(page.getUrl(), key))) {
                        items.add(page);
                        pages++;
                    }
                }
            }
        }
        adapter.setItems(items);
    }

    private static boolean contains(String value, String key) {
        // A page with no title or address never matches on that field.
        return value != null && value.toLowerCase().contains(key.toLowerCase());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            listener.onSuggestionChosen(items.get(position).getText());
        }
    }
}
