/*
 * Base for a paged reader: it loads the book by id, reads all its lines and answers ReadView's
 * page requests and the menu actions, leaving pagination and progress storage to subclasses.
 * Positions are 1-based line numbers. This class treats a chapter range as the chapter's first
 * line and the line after its last. Every move goes through moveTo or openChapter, which update
 * the book, call saveProgress and refresh the catalog, menu and seek bar. Until a subclass fills
 * pageMap and lineMap, pages are cut on the fly with ChapterParser.pageEnd and page turns jump
 * whole chapters.
 */
package cn.zalnevik.reader.activity;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;

import cn.zalnevik.R;
import cn.zalnevik.bean.Book;
import cn.zalnevik.database.BookDao;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.reader.parser.ChapterLocator;
import cn.zalnevik.reader.parser.ChapterParser;
import cn.zalnevik.reader.view.LeftView;
import cn.zalnevik.reader.view.MenuView;
import cn.zalnevik.reader.view.ReadView;

import java.util.List;
import java.util.NavigableMap;

/**
 * 分页阅读一本书（extra "id" 为书的 id）。阅读位置是当前页首行的行号（从 1 起），章与位置每次移动都交给
 * saveProgress(章序号, 章内行偏移, 行号)；页由子类解析后放进 pageMap（页首行 → 页序号）与
 * lineMap（页序号 → 页首行）；解析完之前当前页按同样的规则切出，翻页按整章移动。
 */
public abstract class BaseReadActivity extends AppCompatActivity
        implements ReadView.ReadListener, MenuView.MenuListener {

    protected Book book;
    /** 书的全文，按行 */
    protected List<String> lines;
    protected DrawerLayout drawerLayout;
    protected ReadView readView;
    protected MenuView menuView;
    protected LeftView catalogView;
    protected SeekBar seekBar;
    protected final ChapterLocator chapterLocator = new ChapterLocator();
    /**
     * Volatile and read into a local once in each method, so the null check and the lookups use
     * the same map even if the field is replaced in the meantime.
     */
    protected volatile NavigableMap<Integer, Integer> pageMap;
    protected volatile NavigableMap<Integer, Integer> lineMap;
    /** 当前章第一页的页序号，进度条的 0 */
    protected int chapterStart;

    /**
     * 记下阅读位置：chapterIndex 为章序号，lineOffset 为该章内的行偏移，line 为行号
     */
    protected abstract void saveProgress(int chapterIndex, int lineOffset, int line);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives id 0; an unknown id closes the screen after a toast.
        book = BookDao.getInstance().getById(getIntent().getIntExtra("id", 0));
        if (book == null) {
            ToastUtils.show(this, R.string.book_missing);
            finish();
            return;
        }
        lines = new ChapterParser(book.getUrl()).readLines();
        setContentView(R.layout.activity_txt_read);
        drawerLayout = (DrawerLayout) findViewById(R.id.read_drawer);
        readView = (ReadView) findViewById(R.id.read_view);
        menuView = (MenuView) findViewById(R.id.read_menu);
        catalogView = (LeftView) findViewById(R.id.read_catalog);
        seekBar = (SeekBar) findViewById(R.id.read_menu_seek);
        setupListeners();
        // Starts without pagination, so the first page is cut on the fly.
        refreshChapters();
    }

    public void setupListeners() {
        readView.setListener(this);
        menuView.setListener(this);
        menuView.setBook(book);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Only the released position is used; dragging by itself moves nothing.
                seekPage(bar.getProgress());
            }
        });
    }

    /**
     * 目录重新载入前丢掉旧的分页，它属于旧目录
     */
    public void refreshChapters() {
        pageMap = null;
        lineMap = null;
    }

    /**
     * 换了章（book 已指向它）：目录标出它，菜单与进度条随之更新
     */
    protected void onChapterChanged(int index) {
        catalogView.setSelection(index);
        menuView.update();
        updateProgress();
    }

    /**
     * 进度条先归零；分页解析好之前不能拖动
     */
    protected void updateProgress() {
        seekBar.setProgress(0);
        // Progress resets to 0, the first page of the chapter. The bar stays disabled until
        // pagination exists, because seekPage needs lineMap.
        seekBar.setEnabled(pageMap != null && pageMap.size() > 0);
    }

    /**
     * 离开前记下当前页
     */
    protected void finishReading() {
        int index = book.getChapterIndex();
        int line = pageStart();
        int[] range = rangeOf(index);
        saveProgress(index, range == null ? 0 : line - range[0], line);
    }

    /**
     * 从第 index 章的开头读；不在目录内的序号不理会
     */
    public void openChapter(int index) {
        // Out-of-range indexes are ignored, so turning past the first or last chapter before
        // pagination exists does nothing.
        if (index < 0 || index >= book.getChapters().size()) return;
        int[] range = rangeOf(index);
        int line = range == null ? 1 : range[0];
        book.setChapterIndex(index);
        book.setPosition(line);
        saveProgress(index, 0, line);
        drawerLayout.closeDrawer(catalogView);
        onChapterChanged(index);
    }

    /**
     * 移到以 line 开头的页，所在章由位置找出
     */
    protected void moveTo(int line) {
        int old = book.getChapterIndex();
        // The position is set before findChapter because the locator reads it from the book.
        book.setPosition(line);
        int index = chapterLocator.findChapter(book);
        book.setChapterIndex(index);
        int[] range = rangeOf(index);
        saveProgress(index, range == null ? 0 : line - range[0], line);
        // A chapter change refreshes the catalog, menu and progress; otherwise only the page text
        // and the seek bar are redrawn.
        if (index != old) {
            onChapterChanged(index);
        } else {
            readView.refresh(false);
            updateProgress();
        }
    }

    /**
     * 进度条的第 progress 格 = 第 chapterStart + progress 页；条的末端是下一章的首页，停在本章最后一页
     */
    protected void seekPage(int progress) {
        NavigableMap<Integer, Integer> lm = lineMap;
        NavigableMap<Integer, Integer> pm = pageMap;
        if (lm == null || pm == null) return;
        // For example, chapterStart 20 with progress 3 looks up the first line of page 23.
        Integer line = lm.get(chapterStart + progress);
        if (line == null) return;
        int[] range = rangeOf(book.getChapterIndex());
        // A page starting at or after the chapter end belongs to the next chapter, so the last
        // page start before the end is used instead.
        if (range != null && line >= range[1]) {
            Integer last = pm.lowerKey(range[1]);
            if (last == null) return;
            line = last;
        }
        moveTo(line);
    }

    protected int[] rangeOf(int index) {
        if (index < 0 || index >= book.getChapters().size()) return null;
        return ChapterLocator.range(book.getChapters().get(index));
    }

    /**
     * 当前页的首行：位置限在当前章内，有分页时取位置所在页的首行
     */
    protected int pageStart() {
        int[] range = rangeOf(book.getChapterIndex());
        int line = book.getPosition();
        // Clamps the position into the chapter: a range of 10 to 50 with position 60 gives 49. The
        // line then snaps down to the start of its page, provided that start is still inside the
        // chapter.
        if (range != null) line = Math.max(range[0], Math.min(line, range[1] - 1));
        NavigableMap<Integer, Integer> pm = pageMap;
        if (pm != null) {
            Integer key = pm.floorKey(line);
            if (key != null && (range == null || key >= range[0])) line = key;
        }
        // Never below 1, the first valid line number.
        return Math.max(1, line);
    }

    @Override
    public CharSequence getPageText() {
        int from = pageStart();
        int[] range = rangeOf(book.getChapterIndex());
        // Without a range the page may run to the end of the book.
        int to = range == null ? lines.size() + 1 : range[1];
        NavigableMap<Integer, Integer> pm = pageMap;
        if (pm != null) {
            Integer next = pm.higherKey(from);
            // The next page start ends this page only when it falls inside the chapter.
            if (next != null && next < to) to = next;
        } else if (from < to && from <= lines.size()) {
            // 分页还没解析好时按同样的规则切出这一页
            to = ChapterParser.pageEnd(lines, from, Math.min(to, lines.size() + 1));
        }
        StringBuilder text = new StringBuilder();
        for (int i = from; i < to && i <= lines.size(); i++) {
            if (text.length() > 0) text.append('\n');
            text.append(lines.get(i - 1));
        }
        return text;
    }

    /**
     * 按页前后移动，跨章时章随之改变；分页解析好之前按整章移动
     */
    @Override
    public void onPageTurn(boolean next) {
        NavigableMap<Integer, Integer> pm = pageMap;
        if (pm == null || pm.isEmpty()) {
            openChapter(book.getChapterIndex() + (next ? 1 : -1));
            return;
        }
        int current = pageStart();
        // Moves to the adjacent page start, which may lie in another chapter; moveTo then switches
        // the chapter.
        Integer target = next ? pm.higherKey(current) : pm.lowerKey(current);
        if (target == null) {
            ToastUtils.show(this, next ? R.string.read_last_page : R.string.read_first_page);
            return;
        }
        moveTo(target);
    }

    @Override
    public void onCenterTap() {
        boolean show = menuView.getVisibility() != View.VISIBLE;
        menuView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            menuView.update();
            updateProgress();
        }
    }

    @Override
    public void onPrevChapter() {
        openChapter(book.getChapterIndex() - 1);
    }

    @Override
    public void onNextChapter() {
        openChapter(book.getChapterIndex() + 1);
    }

    @Override
    public void onCatalogClick() {
        menuView.setVisibility(View.GONE);
        drawerLayout.openDrawer(catalogView);
    }

    /**
     * 返回键先收起目录与菜单，再结束阅读
     */
    @Override
    public void onBackPressed() {
        // Order matters: the drawer closes first, then the menu, and only after both is the
        // position saved through finishReading.
        if (drawerLayout.isDrawerOpen(catalogView)) {
            drawerLayout.closeDrawer(catalogView);
        } else if (menuView.getVisibility() == View.VISIBLE) {
            menuView.setVisibility(View.GONE);
        } else {
            finishReading();
        }
    }
}
