/*
 * Orders site groups by time, in descending order.
 */
package cn.zalnevik.browser.activity;

import cn.zalnevik.bean.BlockGroup;

import java.util.Comparator;

/**
 * 网站分组按时间排序，新的在前
 */
class BlockGroupComparator implements Comparator<BlockGroup> {

    BlockGroupComparator(BlockSettingActivity activity) {
    }

    @Override
    public int compare(BlockGroup a, BlockGroup b) {
        // Compares the values rather than subtracting them, which avoids the overflow that casting
        // a long difference to int could cause. For example, times 5 and 3 give -1, so 5 comes
        // first.
        return a.getTime() == b.getTime() ? 0 : (a.getTime() > b.getTime() ? -1 : 1);
    }
}
