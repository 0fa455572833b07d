/*
 * A mutable record for one web-app resource row that mirrors the table's columns through public
 * fields. The full constructor rebuilds an existing row. The single-argument constructor creates a
 * new enabled resource for an app, takes a fresh id immediately, and leaves all text fields null
 * for the caller to fill in.
 */
package cn.zalnevik.webapp.model;

import cn.zalnevik.bean.WebApp;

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
    /**
     * New resources created with the single-argument constructor start enabled.
     */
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

    /**
     * 插件 appId 的新资源，建立时即有 id（占位地址 file:///meta_res/id.扩展名 由它生成）
     */
    public WebAppResource(int appId) {
        // The id is taken from WebApp.newId at construction, before any text field is set, so it
        // is available for naming the resource straight away.
        this(WebApp.newId(), appId, null, null, null, null, true);
    }
}
