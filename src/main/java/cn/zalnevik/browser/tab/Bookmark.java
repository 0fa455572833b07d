package cn.zalnevik.browser.tab;

public class Bookmark {

    public String title;
    public String url;
    public String folder;
    public boolean editable;

    public Bookmark(String title,String url,String folder,boolean editable){
        this.title = title;
        this.url = url;
        this.folder= folder;
        this.editable = editable;
    }
}
