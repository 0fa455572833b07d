/*
 * Reads a plain text book on top of BaseReadActivity. The stored catalog is shown at once, and a
 * background parse of the book's file either builds the catalog when none is stored or fills the
 * page and line maps. Those maps then turn the reading position into seek bar progress within the
 * current chapter. Reading position is saved to BookDao on each progress save.
 */
package cn.zalnevik.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;

import cn.zalnevik.database.BookDao;
import cn.zalnevik.database.CatalogDao;
import cn.zalnevik.reader.bean.Chapter;
import cn.zalnevik.reader.parser.ChapterParser;
import cn.zalnevik.reader.view.LeftView;

import java.util.List;

public class TxtReadActivity extends BaseReadActivity
{
    /**
     * Only chapter clicks act; an index at or past the chapter count is ignored.
     */
    private LeftView.ReaderLeftViewListener chapterListener = new LeftView.ReaderLeftViewListener()
    {
        @Override
        public void onRefresh()
        {
        }
        
        @Override
        public void onOrderChanged(boolean reset)
        {
        }
        
        @Override
        public String getKeyword()
        {
            return null;
        }
        
        @Override
        public void onChapterClick(int index)
        {
            if (index < book.getChapters().size())
            {
                openChapter(index);
            }
        }
    };

    @Override
    protected void saveProgress(int chapterIndex, int lineOffset, int line)
    {
        // A line of 0 saves nothing, so the stored position stays as it was. The line is stored
        // both as the book position and through updatePosition.
        if (line == 0) return;
        book.setChapterIndex(chapterIndex);
        book.setPosition(line);
        BookDao.getInstance().updatePosition(chapterIndex, line, book.getId());
    }

    @Override
    protected void onChapterChanged(int index)
    {
        super.onChapterChanged(index);
        readView.refresh(false);
    }

    @Override
    public void setupListeners()
    {
        super.setupListeners();
        catalogView.setListener(chapterListener);
        catalogView.setup();
        menuView.update();
    }

    /**
     * With no stored chapters, the parse task builds and saves the catalog. Otherwise the stored
     * list is shown and selected right away, and the task still runs to fill the page maps.
     */
    @Override
    public void refreshChapters()
    {
        super.refreshChapters();
        List<Chapter> chapters = CatalogDao.getInstance().getByBook(book.getId());
        book.setChapters(chapters);
        if (book.getChapters().size() == 0)
            new ChapterLoadTask().execute(new Void[0]);  
        else
        {
            int cur = chapterLocator.findChapter(book);
            book.setChapterIndex(cur);
            catalogView.setList(book.getChapters());
            catalogView.setSelection(book.getChapterIndex());
            readView.refresh(false);
            new ChapterLoadTask().execute(new Void[0]);
        }
    }

    @Override
    protected void updateProgress()
    {
        super.updateProgress();
        // Progress is left alone until the parse has filled pageMap.
        if (pageMap == null || pageMap.size() == 0) return;
        int index = book.getChapterIndex();
        int page = book.getPosition();
        Chapter ch = book.getChapters().get(index);
        String range = ch.getRange();
        // The chapter range is "start,end" in pages, and pageMap turns each page into an index.
        // When a page is not in the map, the bounds fall back to 0 and the last index.
        String[] pagesStr = range.split(",");
        int startPage = Integer.parseInt(pagesStr[0]);
        int endPage = Integer.parseInt(pagesStr[1]);
        int start = 0;
        int end = pageMap.size() - 1;
        if (pageMap.get(startPage) != null)
            start = pageMap.get(startPage);
        if (pageMap.get(endPage) != null)
            end = pageMap.get(endPage);
        chapterStart = start;
        int pagesCount = end - start;
        seekBar.setMax(pagesCount);
        if (page >= startPage && page < endPage)
        {
            int progress = 0;
            // The guard avoids dividing by zero for an empty range. For example, range "10,20"
            // with map values 100 and 150 gives a max of 50, and page 15 gives 50 * 5 / 10 = 25. A
            // page outside [start, end) keeps the old progress.
            if (endPage > startPage)
            {
                progress = pagesCount * (page - startPage) / (endPage - startPage);
            }
            seekBar.setProgress(progress);
        }
    }
    
    private class ChapterLoadTask extends AsyncTask
    {
        protected List<Chapter> parseChapters(Void... params)
        {
            ChapterParser parser = new ChapterParser(book.getUrl());
            List<Chapter> list = null;
            // The catalog is parsed and saved only when none is loaded; otherwise only pages are
            // parsed and the result is null.
            if (book.getChapters().size() == 0)
            {
                list = parser.parseCatalog();
                CatalogDao.getInstance().replaceCatalog(book.getId(), list);
            }
            else parser.parsePages();
            // The maps are assigned on the worker thread, ahead of onPostExecute.
            pageMap = parser.getPageMap();
            lineMap = parser.getLineMap();
            return list;
        }

        protected void onChaptersLoaded(List<Chapter> data)
        {
            // A null result, from the pages-only parse, or an empty one keeps the current
            // chapters.
            if (data == null || data.size() == 0) return;
            book.setChapters(data);
            int cur = chapterLocator.findChapter(book);
            book.setChapterIndex(cur);
            catalogView.setList(data);
            catalogView.setSelection(cur);
            readView.refresh(false);
        }
        
        @Override
        protected Object doInBackground(Object[] params)
        {
            return parseChapters((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onChaptersLoaded((List<Chapter>)result);
        }
    }

    /**
     * The base step runs first, then the activity closes.
     */
    @Override
    protected void finishReading()
    {
        super.finishReading();
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
