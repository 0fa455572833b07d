/*
 * Pairs an index with a list of NameValue entries. The list is stored by reference, not copied.
 */
package cn.zalnevik.browser.tab;

import java.util.List;

public class ItemGroup {
    public int index ;
    public List<NameValue> entries;

    public ItemGroup(int index,List<NameValue> entries){
        this.index = index;
        this.entries = entries;
    }
}
