/*
 * Builds JavaScript source strings for injection at set moments. One runs after a background load
 * to hand back rendered markup. Others run after a tab loads to report the page type, hide ad
 * elements and run user scripts, and one runs when a title arrives to apply the theme. Values
 * placed into the code go through JSONObject.quote so they become valid JS string literals.
 */
package cn.zalnevik.manager;

import cn.zalnevik.bean.ScriptItem;
import cn.zalnevik.browser.adblock.AdFilter;
import cn.zalnevik.database.ResourceDao;
import cn.zalnevik.helper.dao.ScriptRuleDao;
import cn.zalnevik.io.UrlSchemes;
import cn.zalnevik.jsbridge.BrowserWebView;
import cn.zalnevik.script.MetaScript;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * 注入页面的脚本
 */
public class PageScripts {

    private static PageScripts instance;

    private PageScripts() {
    }

    public static PageScripts getInstance() {
        if (instance == null) {
            synchronized (PageScripts.class) {
                if (instance == null) {
                    instance = new PageScripts();
                }
            }
        }
        return instance;
    }

    /**
     * 后台提取页面（目录、阅读、图片、视频）加载完成后注入：把 url、标题与渲染后的源码交给 meta.transHtml
     */
    public String buildScript(String url) {
        // The script does nothing when the meta interface or its transHtml method is missing; a
        // null url is sent as an empty string and a missing root element as empty markup.
        return "(function(){var m=window.meta;if(!m||!m.transHtml)return;"
                + "var d=document.documentElement;"
                + "m.transHtml(" + JSONObject.quote(url == null ? "" : url) + ",document.title||'',"
                + "d?d.outerHTML:'');})();";
    }

    /**
     * 标签页载完后注入：认出页面的类型并经 meta.transType(页面地址, 类型名, "1") 报给工具栏的前进键——
     * 章节目录（许多“第…章”链接）为 catalog，有“下一页/下一章”链接的正文页为 read，大图多的页面为 image
     */
    public String getFinishScript(BrowserWebView webView) {
        String url = webView.getUrl();
        // The chapter count is tested first, then a next link, then big images. Example: 25
        // chapter links give catalog even with a next link; 3 chapter links and a next link give
        // read; no next link and 5 images at least 300 px wide give image. Otherwise type is empty
        // and transType isn't called.
        return "(function(){var url=" + JSONObject.quote(url == null ? "" : url) + ";"
                + "var a=document.querySelectorAll('a[href]'),chapters=0,next=false;"
                + "for(var i=0;i<a.length;i++){var t=(a[i].textContent||'').trim();"
                + "if(/^\\u7b2c.{1,9}[\\u7ae0\\u8282\\u56de\\u5377]/.test(t))chapters++;"
                + "if(/^(\\u4e0b\\u4e00[\\u9875\\u7ae0\\u8282]|\\u4e0b\\u9875|next)/i.test(t))next=true;}"
                + "var img=document.images,big=0;"
                + "for(var j=0;j<img.length;j++){if(img[j].naturalWidth>=300||img[j].width>=300)big++;}"
                + "var type=chapters>=20?'catalog':next?'read':big>=5?'image':'';"
                + "if(type)meta.transType(url,type,'1');return type;})();";
    }

    /**
     * 标签页载完后注入：用样式隐藏网页域名（及上级域名、无域名的通用规则）的元素隐藏规则选中的元素；
     * 不过滤（广告拦截关闭、白名单网站）或没有规则时为 null
     */
    public String getHideScript(String url) {
        HashSet<String> selectors = AdFilter.getInstance().getRulesForHost(url);
        // Null or empty means nothing to hide, so the caller gets null instead of an empty style.
        if (selectors == null || selectors.isEmpty()) {
            return null;
        }
        StringBuilder css = new StringBuilder();
        for (String selector : selectors) {
            // One rule per selector, so an invalid selector drops only its own rule, not the
            // others.
            css.append(selector).append("{display:none!important}\n");
        }
        return "(function(){var s=document.createElement('style');s.textContent=" + JSONObject.quote(css.toString())
                + ";(document.head||document.documentElement).appendChild(s);})();";
    }

    /**
     * 标签页载完后注入：适用于网址 url、设为自动执行的用户脚本的代码，依次连成一段；没有时为 null
     */
    public String getAutoRunScript(String url) {
        StringBuilder code = new StringBuilder();
        for (ScriptItem script : ScriptRuleDao.getInstance().getAutoRunScripts(url)) {
            // Scripts whose text can't be read are skipped; each one is followed by a semicolon
            // and newline so it can't merge with the next.
            String text = ResourceDao.getInstance().readText(script.url);
            if (text != null) {
                code.append(text).append(";\n");
            }
        }
        return code.length() == 0 ? null : code.toString();
    }

    /**
     * 标签页收到标题时注入：网页（非阅读页等应用页面）按当前夜间模式套上主题，避免载完前闪白
     */
    public String getTitleScript(BrowserWebView webView) {
        if (!UrlSchemes.isHttpUrl(webView.getShowUrl())) {
            // Non-http pages, judged by the shown address, get an empty string rather than null.
            return "";
        }
        return MetaScript.getInstance().getThemeScript();
    }
}
