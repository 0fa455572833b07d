/*
 * Plugin record with public fields that callers set directly. At construction, only id (from
 * newId) and enabled (true) hold values.
 */
package cn.zalnevik.bean;

import java.util.Random;

/**
 * webapp 表的一个网页插件（用户脚本也是一个插件）；上传时即其清单。
 * type：有脚本加 1，有匹配地址或规则加 2。hasUpdate 只在列表中，不入库。
 */
public class WebApp {
    private static final Random random = new Random();

    public int id;
    public String name;
    /** 主页，上传时为 home */
    public String url;
    /** 匹配地址，上传时为 host */
    public String match;
    public String include;
    public String exclude;
    public String path;
    public String author;
    /** 简介，上传时为 brief */
    public String intro;
    public String remark;
    public String note;
    public String icon;
    public int priority;
    public int type;
    /** 用户脚本：1 自动执行 */
    public int status;
    public int version;
    public boolean enabled = true;
    public boolean hasUpdate;

    /**
     * 新插件：建立时即有 id，未保存前它的规则、脚本、资源也能以此 id 关联
     */
    public WebApp() {
        id = newId();
    }

    /**
     * 新的插件、规则、脚本或资源 id：随机正整数（插件文件在设备间交换，不用自增 id）
     */
    public static int newId() {
        // nextInt gives 0 up to Integer.MAX_VALUE - 2, so the result runs from 1 to
        // Integer.MAX_VALUE - 1 and is never 0 or negative.
        return random.nextInt(Integer.MAX_VALUE - 1) + 1;
    }
}
