/*
 * Mutable record for a cache entry. The constructor stamps the creation time in epoch
 * milliseconds, marks the entry unexpired and leaves key, value, path and size null.
 */
package cn.zalnevik.browser.tab;

public class CacheInfo {
    public long timestamp;
    public boolean expired;

    public String key;
    public String value;
    public String path;
    public Integer size;

    public CacheInfo(){
        this.timestamp=System.currentTimeMillis();
        this.expired=false;
        this.key=null;
        this.value=null;
        this.path=null;
        this.size=null;
    }
}
