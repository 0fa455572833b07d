/*
 * Holds one key/value string pair, used as an entry of ItemGroup.
 */
package cn.zalnevik.browser.tab;

public class NameValue {
    public String key;
    public String value;

    public NameValue(String key,String value){
        this.key = key;
        this.value = value;
    }
}
