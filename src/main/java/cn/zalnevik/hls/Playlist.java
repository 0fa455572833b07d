/*
 * Holds a parsed M3U8 playlist: its own address, its segments in file order, and header values
 * filled in through setters as the tags are read. Numeric header values stay 0 until they are set.
 */
package cn.zalnevik.hls;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析后的 M3U8 播放列表：分段按出现顺序保存，分段地址已按 baseUrl 解析为绝对地址
 */
public class Playlist {
    /**播放列表自身的地址*/
    private final String baseUrl;
    private final List<PlaylistSegment> segments = new ArrayList<>();
    private int targetDuration;
    private int version;
    private int mediaSequence;
    /**是否有 #EXT-X-ENDLIST（点播列表）*/
    private boolean endList;

    public Playlist(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void addSegment(PlaylistSegment segment) {
        segments.add(segment);
    }

    public List<PlaylistSegment> getSegments() {
        // This returns the internal list itself, so changes made by callers change the playlist.
        return segments;
    }

    public int getTargetDuration() {
        return targetDuration;
    }

    public void setTargetDuration(int targetDuration) {
        this.targetDuration = targetDuration;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**第一个分段的序号，未加密时无用，AES-128 无 IV 时作为 IV*/
    public int getMediaSequence() {
        return mediaSequence;
    }

    public void setMediaSequence(int mediaSequence) {
        this.mediaSequence = mediaSequence;
    }

    public void setEndList(boolean endList) {
        this.endList = endList;
    }
}
