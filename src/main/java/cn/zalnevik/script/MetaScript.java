package cn.zalnevik.script;

import cn.zalnevik.model.config.ThemeSettings;

/**
 * 浏览器界面对页面做的事：夜间主题、设置改变的通知、查找结果、页面编辑
 */
public class MetaScript {

    private static MetaScript instance;

    private MetaScript() {
    }

    public static MetaScript getInstance() {
        if (instance == null) {
            synchronized (MetaScript.class) {
                if (instance == null) {
                    instance = new MetaScript();
                }
            }
        }
        return instance;
    }

    /**
     * 再次把页面里的媒体报给查找栏（浏览器已缓存这一页的结果，不再送源码）
     */
    public String getFindScript() {
        return TransScript.mediaScript(false);
    }

    /**
     * 按当前夜间模式给页面加上或去掉夜间样式（反色，图片与视频反回原色）
     */
    public String getThemeScript() {
        boolean night = ThemeSettings.isNightMode();
        return "(function(){var s=document.getElementById('meta-night');"
                + "if(" + night + "){if(s)return;s=document.createElement('style');s.id='meta-night';"
                + "s.textContent='html{filter:invert(90%) hue-rotate(180deg);background:#fff}'"
                + "+'img,video,canvas,iframe{filter:invert(100%) hue-rotate(180deg)}';"
                + "(document.head||document.documentElement).appendChild(s);}"
                + "else if(s){s.parentNode.removeChild(s);}})();";
    }

    /**
     * 网页应用的脚本设置改了：通知页面（window 上的 metasettings 事件），页面脚本据此重新读取设置
     */
    public String getSettingsScript() {
        return "(function(){var e=document.createEvent('Event');e.initEvent('metasettings',true,true);"
                + "window.dispatchEvent(e);})();";
    }

    /**
     * 工具箱：切换页面的编辑模式（designMode），可以直接改动页面上的文字
     */
    public String getToolboxScript() {
        return "(function(){var on=document.designMode==='on';document.designMode=on?'off':'on';"
                + "return document.designMode;})();";
    }
}
