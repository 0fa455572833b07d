/*
 * Pairs an index with a list of ItemGroup objects, grouping them one level higher.
 */
package cn.zalnevik.browser.tab;

import java.util.List;

public class TabGroup {
    public int index ;
    public List<ItemGroup> items;

    public TabGroup(int index,List<ItemGroup> items){
        this.index = index;
        this.items = items;
    }
}
