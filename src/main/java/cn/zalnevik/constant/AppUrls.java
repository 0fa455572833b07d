/*
 * Holds constant web page URLs built from one base address that embeds AppFlags.version, plus two
 * string sets of meta: page identifiers; all values are computed once, when the class is first
 * loaded.
 */
package cn.zalnevik.constant;

import cn.zalnevik.io.AppFlags;

import java.util.HashSet;

/**
 * 常用URL统一管理
 */
public class AppUrls {
    
    /**
     * Every public URL below is appended to this base, so a change to the version string changes
     * all of them.
     */
    private static final String baseUrl = "http://app.example/" + AppFlags.version + "/";

    public static final String aboutUrl                 = baseUrl + "about.html";
    public static final String helpUrl                  = baseUrl + "help.html";
    public static final String donateUrl                = baseUrl + "donate.html";
    public static final String vipUrl                   = baseUrl + "vip.html";
    public static final String updateUrl                = baseUrl + "update.xml";
    // 下载类页面
    public static final HashSet downloadableTypes       = new HashSet<String>(){{
        add("meta:download");
        add("meta:video");
        add("meta:picture");
        add("meta:page");
        add("meta:audio");
    }};
    public static final HashSet historyTypes            = new HashSet<String>(){{
        add("meta:bookmark");
        add("meta:history");
    }};
}
