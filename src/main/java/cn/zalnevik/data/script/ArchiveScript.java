/*
 * Supplies a self-invoking JavaScript snippet for lazy-loaded images; the stateless singleton only
 * builds the string.
 */
package cn.zalnevik.data.script;

/**
 * 保存网页存档前在页面中执行：懒加载图片的真实地址放回 src，并去掉 srcset，让存档带上页面显示的图片
 */
public class ArchiveScript {

    private static ArchiveScript instance;

    private ArchiveScript() {
    }

    public static ArchiveScript getInstance() {
        if (instance == null) {
            synchronized (ArchiveScript.class) {
                if (instance == null) {
                    instance = new ArchiveScript();
                }
            }
        }
        return instance;
    }

    /**
     * 结果为改动的图片数
     */
    public String getScript() {
        // The first non-empty value of data-src, data-original and data-lazy-src replaces src only
        // when the two differ, while srcset is removed from every img whether or not its src
        // changed.
        return "(function(){var n=0,img=document.getElementsByTagName('img');"
                + "for(var i=0;i<img.length;i++){var e=img[i];"
                + "var real=e.getAttribute('data-src')||e.getAttribute('data-original')||e.getAttribute('data-lazy-src');"
                + "if(real&&e.getAttribute('src')!==real){e.setAttribute('src',real);n++;}"
                + "if(e.hasAttribute('srcset'))e.removeAttribute('srcset');}"
                + "return n;})();";
    }
}
