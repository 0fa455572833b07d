/*
 * Plain holder with public fields, each filled once by the constructor from the values it is
 * given; dir tells a directory apart from a file.
 */
package cn.zalnevik.bean;

/**
 * 文件或目录的信息
 */
public class FileInfo {
    public String path;
    public String name;
    public long length;
    public long time;
    public boolean dir;

    public FileInfo(String path, String name, long length, long time, boolean dir) {
        this.path = path;
        this.name = name;
        this.length = length;
        this.time = time;
        this.dir = dir;
    }
}
