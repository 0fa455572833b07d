/*
 * Plain data holder for a book, with getters and setters only and no checks on the values. The
 * reading place is the pair chapterIndex and position, so both must be saved and restored together
 * to resume.
 */
package cn.zalnevik.bean;

import cn.zalnevik.reader.bean.Chapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 一本书：chapterIndex 为当前章节，position 为章节内的阅读位置（TXT 书为当前页首行在文件中的行号，从 1 起）
 */
public class Book {
    private int id;
    private int type;
    private String url;
    private String name;
    private String next;
    private String author;
    private String icon;
    /**
     * Index into chapters for the current chapter; nothing in this class keeps it within the
     * list's bounds.
     */
    private int chapterIndex;
    /**
     * For TXT books, line numbers count from 1, so the default 0 is not a line number.
     */
    private int position;
    private boolean refresh;
    /** 目录（不存入 book 表，由 CatalogDao 读写） */
    private List<Chapter> chapters = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Starts as an empty list, so it is null only if setChapters was passed null.
     */
    public List<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }
}
