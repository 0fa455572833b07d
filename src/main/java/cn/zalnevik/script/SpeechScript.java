package cn.zalnevik.script;

/**
 * 朗读脚本：页面正文按段落分块，一块一块交给 meta.startSpeech；读完或停止时清掉标记
 */
public class SpeechScript {

    private static SpeechScript instance;

    /** 正在朗读的段落的标记样式 */
    private static final String MARK = "meta-speaking";

    private SpeechScript() {
    }

    public static SpeechScript getInstance() {
        if (instance == null) {
            synchronized (SpeechScript.class) {
                if (instance == null) {
                    instance = new SpeechScript();
                }
            }
        }
        return instance;
    }

    /**
     * 收集正文段落（p、h1-h6、li、blockquote、pre，没有时取 body 的文字），从第一段读起
     */
    public String getStartScript() {
        return "(function(){var n=document.querySelectorAll('p,h1,h2,h3,h4,h5,h6,li,blockquote,pre'),"
                + "parts=[];for(var i=0;i<n.length;i++){var t=(n[i].innerText||'').trim();"
                + "if(t)parts.push(n[i]);}"
                + "if(!parts.length&&document.body)parts.push(document.body);"
                + "window.__metaSpeech={parts:parts,index:-1};"
                + nextBody() + "})();";
    }

    /**
     * 读下一段；没有下一段时结束朗读（meta.stopSpeech）。以 javascript: 地址给出，页面载入它即执行
     */
    public String getNextSpeechScript() {
        return "javascript:(function(){if(!window.__metaSpeech){meta.stopSpeech();return;}"
                + nextBody() + "})();void(0);";
    }

    /**
     * 朗读停止：去掉段落标记与朗读状态
     */
    public String getStopScript() {
        return "(function(){var s=window.__metaSpeech;if(s&&s.parts[s.index])"
                + "s.parts[s.index].classList.remove('" + MARK + "');"
                + "window.__metaSpeech=null;})();";
    }

    private String nextBody() {
        return "var s=window.__metaSpeech;if(s.parts[s.index])s.parts[s.index].classList.remove('" + MARK + "');"
                + "s.index++;var p=s.parts[s.index];"
                + "if(!p){window.__metaSpeech=null;meta.stopSpeech();return;}"
                + "p.classList.add('" + MARK + "');"
                + "if(!document.getElementById('" + MARK + "')){var st=document.createElement('style');"
                + "st.id='" + MARK + "';st.textContent='." + MARK + "{background:rgba(255,200,0,.3)}';"
                + "(document.head||document.documentElement).appendChild(st);}"
                + "if(p.scrollIntoView)p.scrollIntoView({block:'center'});"
                + "meta.startSpeech(p.innerText||p.textContent||'');";
    }
}
