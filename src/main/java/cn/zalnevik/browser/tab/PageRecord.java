package cn.zalnevik.browser.tab;

public class PageRecord {
    public String title;
    public String url;
    public boolean secure;
    public long time;
    public long startTime;
    public long endTime;

    public boolean isLoaded;
    public boolean isPrivate;
    public boolean isSelected;
    public boolean isDirty;
    public long scrollPosition;

    public PageRecord(String aUrl, String aTitle, long aTime,boolean aSecure){
        scrollPosition = -2;
        url = aUrl;
        title = aTitle;
        time = aTime;
        secure = aSecure;

    }
}
