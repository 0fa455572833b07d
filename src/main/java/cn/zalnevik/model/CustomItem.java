/*
 * Holds one custom entry; the id is the hash of type and value joined as text, so type 1 with
 * "abc" hashes the string "1abc".
 */
package cn.zalnevik.model;

/**
 * 自定义条目（如用户代理），id 与 custom 表一致：(type + value).hashCode()
 */
public class CustomItem {
    public int id;
    public int type;
    public String value;
    public String title;

    public CustomItem(int type, String value, String title) {
        this.id = (type + value).hashCode();
        this.type = type;
        this.value = value;
        this.title = title;
    }
}
