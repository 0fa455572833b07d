package cn.zalnevik.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.bean.Book;
import cn.zalnevik.reader.bean.Chapter;

import java.util.List;

/**
 * 阅读页的底部菜单：当前章名、上一章/下一章、章内进度条（read_menu_seek，由阅读页设置）与目录
 */
public class MenuView extends LinearLayout implements View.OnClickListener {

    public interface MenuListener {
        void onPrevChapter();

        void onNextChapter();

        void onCatalogClick();
    }

    private final TextView titleView;
    private final View prevButton;
    private final View nextButton;
    private MenuListener listener;
    private Book book;

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_read_menu, this, true);
        titleView = (TextView) findViewById(R.id.read_menu_title);
        prevButton = findViewById(R.id.read_menu_prev);
        nextButton = findViewById(R.id.read_menu_next);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        findViewById(R.id.read_menu_catalog).setOnClickListener(this);
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    /**
     * 按书的当前章显示章名（还没有目录时为书名），第一章没有“上一章”，最后一章没有“下一章”
     */
    public void update() {
        if (book == null) return;
        List<Chapter> chapters = book.getChapters();
        int index = book.getChapterIndex();
        boolean known = index >= 0 && index < chapters.size();
        titleView.setText(known ? chapters.get(index).getTitle() : book.getName());
        prevButton.setEnabled(known && index > 0);
        nextButton.setEnabled(known && index < chapters.size() - 1);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;
        int id = v.getId();
        if (id == R.id.read_menu_prev) listener.onPrevChapter();
        else if (id == R.id.read_menu_next) listener.onNextChapter();
        else listener.onCatalogClick();
    }
}
