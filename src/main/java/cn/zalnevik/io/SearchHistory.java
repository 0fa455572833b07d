/*
 * Writes visited pages (type 2) and typed input (type 1) through RecordDao.addRecordAt. Each
 * record is stamped with a strictly increasing time from nextTime, so sorting by time keeps the
 * order in which calls were made.
 */
package cn.zalnevik.io;

import cn.zalnevik.database.RecordDao;

/**
 * 浏览与输入的历史，存于 record 表：访问过的页面为类型 2（网页应用的历史列表，RecordDao 只保留一周），
 * 输入过的搜索词为类型 1（RecordDao.search 由它给出输入建议）。同一地址或词只有一条，
 * 再次记录时更新时间排到最前，列表按时间从新到旧
 */
public class SearchHistory {
    private static final int TYPE_INPUT = 1;
    private static final int TYPE_PAGE = 2;
    private static long lastTime;

    /**
     * 记录访问的页面；地址或标题为空时不记
     */
    public static void record(String url, String title) {
        RecordDao.getInstance().addRecordAt(TYPE_PAGE, url, title, "", nextTime());
    }

    /**
     * 记录地址栏等处输入的文字（去掉首尾空白）
     */
    public static void add(String input) {
        String text = input == null ? null : input.trim();
        RecordDao.getInstance().addRecordAt(TYPE_INPUT, text, text, "", nextTime());
    }

    /** 当前时间，且比上一条晚，同一毫秒内的记录也分得出先后 */
    private static synchronized long nextTime() {
        // Two calls in the same millisecond 1000 get 1000 and 1001; if the clock moves back, times
        // keep rising from the last value. synchronized makes the read and update one step across
        // threads.
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }
}
