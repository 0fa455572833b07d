package cn.zalnevik.script;

import org.json.JSONObject;

/**
 * 把页面交给浏览器处理的脚本：页面源码（目录、阅读、图片页）、页面里的媒体，以及页面脚本用的 metax 工具
 */
public class TransScript {

    private static TransScript instance;

    private TransScript() {
    }

    public static TransScript getInstance() {
        if (instance == null) {
            synchronized (TransScript.class) {
                if (instance == null) {
                    instance = new TransScript();
                }
            }
        }
        return instance;
    }

    /**
     * 当前页面的地址、标题与渲染后的源码交给 meta.transHtml（浏览器再按任务生成目录、阅读或图片页）
     */
    public String getExtractScript() {
        return "(function(){var d=document.documentElement;"
                + "meta.transHtml(location.href,document.title||'',d?d.outerHTML:'');})();";
    }

    /**
     * 页面脚本用的 metax：metax.URL 为页面显示的地址；metax.util.net.request(url, {名: 值}, cb) 经
     * meta.netRequest 在后台请求，结果由 UrlFetchTask 以 _callback(id, 头信息 JSON, Base64 正文) 交回，
     * cb 收到 (头信息对象, 正文文字)
     */
    public String getScript(String url) {
        return "(function(){if(!window.metax)window.metax={};"
                + "metax.URL=" + JSONObject.quote(url == null ? "" : url) + ";"
                + "if(metax.util&&metax.util.net)return;"
                + "var calls={},next=1;"
                + "metax.util={net:{"
                + "request:function(u,h,cb){var id=next++,list=[];calls[id]=cb;"
                + "for(var k in h||{})list.push({key:k,value:String(h[k])});"
                + "meta.netRequest(id,u,JSON.stringify(list));return id;},"
                + "_callback:function(id,head,body){var cb=calls[id];delete calls[id];if(!cb)return;"
                + "var text=null;if(body&&body!=='null'){try{text=decodeURIComponent(escape(atob(body)));}"
                + "catch(e){text=atob(body);}}"
                + "cb(head&&head!=='null'?JSON.parse(head):null,text);}}};})();";
    }

    /**
     * 页面中的视频、音频（video、audio、source 与指向媒体文件的链接）列成 HTML 交给 meta.transMedia；
     * 页面源码一并交回，列表为空时浏览器从源码中查找
     */
    public String getTransMediaScript() {
        return mediaScript(true);
    }

    /**
     * withSource 为 false 时只交回媒体列表（浏览器已有这一页的结果，只需再显示）
     */
    static String mediaScript(boolean withSource) {
        return "(function(){var seen={},list=[];"
                + "function add(u){if(!u||seen[u]||u.indexOf('blob:')===0)return;seen[u]=1;list.push(u);}"
                + "var m=document.querySelectorAll('video,audio,source');"
                + "for(var i=0;i<m.length;i++)add(m[i].currentSrc||m[i].src);"
                + "var a=document.querySelectorAll('a[href]');"
                + "for(var j=0;j<a.length;j++){var h=a[j].href;"
                + "if(/\\.(m3u8|mp4|webm|mkv|flv|mp3|m4a|aac|ogg)(\\?|#|$)/i.test(h))add(h);}"
                + "var html='';for(var k=0;k<list.length;k++){var e=document.createElement('a');"
                + "e.href=list[k];e.textContent=list[k];html+='<p>'+e.outerHTML+'</p>';}"
                + "var d=document.documentElement;"
                + "meta.transMedia(location.href,document.title||'',"
                + (withSource ? "d?d.outerHTML:''" : "''") + ",html);})();";
    }
}
