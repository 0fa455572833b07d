/*
 * Mutable record for a page. The constructor sets url, name, time and enabled, and starts
 * remoteSize at -2. All other fields keep their defaults of zero or false.
 */
package cn.zalnevik.browser.tab;

public class PageRecord {
    public String name;
    public String url;
    public boolean enabled;
    public long time;
    public long cacheSize;
    public long cacheTime;

    public boolean cached;
    public boolean local;
    public boolean updating;
    public boolean isDirty;
    public long remoteSize;

    public PageRecord(String aUrl, String aName, long aTime,boolean aEnabled){
        remoteSize = -2;
        url = aUrl;
        name = aName;
        time = aTime;
        enabled = aEnabled;

    }
}
