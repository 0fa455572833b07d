/*
 * Plain data holder for a bookmark entry: its icon, label text, a callback string and whether it
 * is shown.
 */
package cn.zalnevik.browser.tab;

public class Bookmark {

    public String icon;
    public String text;
    public String callback;
    public boolean visible;

    public Bookmark(String icon,String text,String callback,boolean visible){
        this.icon = icon;
        this.text = text;
        this.callback= callback;
        this.visible = visible;
    }
}
