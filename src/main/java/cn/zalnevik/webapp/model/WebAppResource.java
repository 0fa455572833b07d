package cn.zalnevik.webapp.model;

/**
 * res 表中 web 应用的一个资源，文件内容存于 CachePaths.getCachePath(url)
 */
public class WebAppResource {
    public int id;
    public int appId;
    public String url;
    public String name;
    public String mime;
    public String encoding;
    public boolean enabled;

    public WebAppResource(int id, int appId, String url, String name, String mime, String encoding, boolean enabled) {
        this.id = id;
        this.appId = appId;
        this.url = url;
        this.name = name;
        this.mime = mime;
        this.encoding = encoding;
        this.enabled = enabled;
    }
}
