/*
 * Plain bean for one catalog entry; its only logic extracts the line range that a text-book
 * chapter encodes after # in its url.
 */
package cn.zalnevik.reader.bean;

/**
 * 目录中的一章，bookId 为书籍 url 的 hashCode()
 */
public class Chapter {
    private int bookId;
    private String url;
    private String title;
    private int position;
    private boolean saved;

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * TXT 书的一章：url 为 "书籍地址#起始行,结束行"（catalog 表只存 url），返回 # 之后的 "起始行,结束行"；
     * url 不带 # 时为 null
     */
    public String getRange() {
        int mark = url == null ? -1 : url.lastIndexOf('#');
        return mark < 0 ? null : url.substring(mark + 1);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }
}
