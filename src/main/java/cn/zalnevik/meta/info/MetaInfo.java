/*
 * Plain record for one download task: its address, folder and file name, user agent, thread count,
 * type code and finished flag, plus a length kept only for display.
 */
package cn.zalnevik.meta.info;

/**
 * task 表中的一个下载任务
 */
public class MetaInfo {
    public int id;
    public long time;
    public String url;
    public String name;
    /** 0 未知，1 文件，2 HLS */
    public int type;
    /**
     * The saved-page row sets this only after the page was written in full.
     */
    public boolean done;
    /**
     * Joined with name by a slash to form the file path, e.g. dir /a and name p.html give
     * /a/p.html.
     */
    public String dir;
    /**
     * When empty or null, the saved-page request sends no User-Agent header of its own.
     */
    public String ua;
    public int thread;
    /** 不入库：下载对话框显示的文件大小（Content-Length，-1 未知） */
    private long length;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getUa() {
        return ua;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }

    public int getThread() {
        return thread;
    }

    public void setThread(int thread) {
        this.thread = thread;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
