/*
 * Shared data holder. Most fields have plain getters and setters, while name, tag, length and
 * typeName have setters only. getText is the only method with any logic.
 */
package cn.zalnevik.bean;

/**
 * 一条记录或文件：历史、书签、搜索建议与文件列表共用
 */
public class SuggestItem {
    public long id;
    public String url;
    public String title;
    public String icon;
    public long time;
    public int type;
    /** 文件列表的类型文本 */
    public String typeName;
    public String name;
    /** 0 目录，1 文件 */
    public int tag;
    /** 文件长度，-2 为目录 */
    public long length;

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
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
     * 填进输入框的文字：有地址时为地址（输入的词记录时地址与标题都是这个词），否则为标题
     */
    public String getText() {
        // Falls back to title when url is null or empty; for example, url "" with title "news"
        // gives "news".
        return url != null && !url.isEmpty() ? url : title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * This overload is chosen by the argument type and sets typeName, not type, so setType("PDF")
     * leaves type unchanged.
     */
    public void setType(String typeName) {
        this.typeName = typeName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
