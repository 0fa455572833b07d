package cn.zalnevik.meta.info;

/**
 * task 表中的一个下载任务。访问器沿用旧名：sizeLevel=id，size=time，title=url，author=name，
 * pageCount=type，flag=done，cover=dir，note=ua，theme=thread
 */
public class MetaInfo {
    public int id;
    public long time;
    public String url;
    public String name;
    /** 0 未知，1 文件，2 HLS */
    public int type;
    public boolean done;
    public String dir;
    public String ua;
    public int thread;
    /** 不入库：下载对话框显示的文件大小（Content-Length，-1 未知） */
    private long lastTime;

    public int getSizeLevel() {
        return id;
    }

    public void setSizeLevel(int id) {
        this.id = id;
    }

    public long getSize() {
        return time;
    }

    public void setSize(long time) {
        this.time = time;
    }

    public String getTitle() {
        return url;
    }

    public void setTitle(String url) {
        this.url = url;
    }

    public String getAuthor() {
        return name;
    }

    public void setAuthor(String name) {
        this.name = name;
    }

    public int getPageCount() {
        return type;
    }

    public void setPageCount(int type) {
        this.type = type;
    }

    public boolean isFlag() {
        return done;
    }

    public void setFlag(boolean done) {
        this.done = done;
    }

    public String getCover() {
        return dir;
    }

    public void setCover(String dir) {
        this.dir = dir;
    }

    public String getNote() {
        return ua;
    }

    public void setNote(String ua) {
        this.ua = ua;
    }

    public int getTheme() {
        return thread;
    }

    public void setTheme(int thread) {
        this.thread = thread;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
}
