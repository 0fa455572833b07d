package cn.zalnevik.reader.parser;

import cn.zalnevik.bean.Book;
import cn.zalnevik.reader.bean.Chapter;

import java.util.List;

/**
 * 由阅读位置（行号）找出所在的章
 */
public class ChapterLocator {

    /**
     * 范围包含 book.getPosition() 的章的序号；位置不在任何章内（如从未保存过的 0）时沿用
     * book.getChapterIndex()，限在目录之内
     */
    public int findChapter(Book book) {
        List<Chapter> chapters = book.getChapters();
        int position = book.getPosition();
        for (int i = 0; i < chapters.size(); i++) {
            int[] range = range(chapters.get(i));
            if (range != null && position >= range[0] && position < range[1]) {
                return i;
            }
        }
        return Math.max(0, Math.min(book.getChapterIndex(), chapters.size() - 1));
    }

    /**
     * 一章的 {起始行, 结束行}，没有范围或范围写错时为 null
     */
    public static int[] range(Chapter chapter) {
        String range = chapter.getRange();
        if (range == null) return null;
        String[] parts = range.split(",");
        try {
            return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }
}
