/*
 * Holds one playlist segment. init sets its address, duration, position, discontinuity flag and
 * encrypted flag together. setKey adds the key method, key address and IV when they are known. The
 * fields are stored as given with no checks, and key fields that are never set stay null.
 */
package cn.zalnevik.hls;

/**
 * 播放列表中的一个分段（#EXTINF 与其后的地址行），加密时带 #EXT-X-KEY 的方法、密钥地址和 IV
 */
public class PlaylistSegment {
    /**分段的绝对地址*/
    private String url;
    /**时长（秒）*/
    private float duration;
    /**在列表中的位置，从0开始*/
    private int index;
    /**前面是否有 #EXT-X-DISCONTINUITY*/
    private boolean discontinuity;
    /**
     * encrypted is set by init separately from the key fields, so it can be true while keyMethod
     * is still null.
     */
    private boolean encrypted;
    private String keyMethod;
    private String keyUri;
    /**"0x" 开头的十六进制 IV，null 表示未给出*/
    private String iv;

    /**
     * init leaves the key fields unchanged, so setKey can be called before or after it.
     */
    public void init(String url, float duration, int index, boolean discontinuity, boolean encrypted) {
        this.url = url;
        this.duration = duration;
        this.index = index;
        this.discontinuity = discontinuity;
        this.encrypted = encrypted;
    }

    /**
     * All three values are stored as given, for example "AES-128", a key address and "0x..." or
     * null.
     */
    public void setKey(String method, String keyUri, String iv) {
        this.keyMethod = method;
        this.keyUri = keyUri;
        this.iv = iv;
    }

    public String getUrl() {
        return url;
    }

    public float getDuration() {
        return duration;
    }

    public int getIndex() {
        return index;
    }

    public boolean isDiscontinuity() {
        return discontinuity;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getKeyMethod() {
        return keyMethod;
    }

    public String getKeyUri() {
        return keyUri;
    }

    public String getIv() {
        return iv;
    }
}
