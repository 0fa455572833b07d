/*
 * Groups URL scheme prefixes into static sets by kind: web, script, app-internal and reading; each
 * prefix keeps its trailing colon.
 */
package cn.zalnevik.constant;

import java.util.HashSet;

/**
 * 存放URL的各种类型协议
 */
public class UrlSchemes {

    // 网络资源专用
    public static final HashSet webSchemes = new HashSet<String>() {{
        // 最常用的网络资源协议
        add("http:");
        add("https:");
        add("file:");
        add("ftp:");

        add("chrome-error:");
        add("about:");

        add("content:");
    }};
    // 脚本类协议
    public static final HashSet scriptSchemes = new HashSet<String>() {{
        add("javascript:");
        add("data:");
        add("script:");
    }};
    // 应用内部协议
    public static final HashSet metaSchemes = new HashSet<String>() {{
        add("meta:");

        add("picture:");
        add("show:");
        add("input:");

        add("read:");
        add("image:");
        add("catalog:");

        add("document:");
    }};
    // 阅读类协议
    public static final HashSet readSchemes = new HashSet<String>() {{
        // read:, image: and catalog: also appear in metaSchemes, so a URL with one of these
        // prefixes matches both sets.
        add("read:");
        add("image:");
        add("catalog:");
    }};
}
