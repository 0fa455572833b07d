/*
 * Regular expressions for reading M3U8 tag values, where group 1 of each holds the value. The
 * duration allows an optional minus sign and fraction: "#EXTINF:-1," gives "-1" and "#EXTINF:
 * 9.5," gives "9.5", but "#EXTINF:.5" does not match.
 */
package cn.zalnevik.hls;

import java.util.regex.Pattern;

/**
 * M3U8 标签的取值规则，每个都只有一个分组（第1组为值）
 */
public class PlaylistTags {
    /**#EXTINF:10.0, 的时长*/
    public static final Pattern DURATION = Pattern.compile("#EXTINF:\\s*(-?[0-9]+(?:\\.[0-9]*)?)");
    /**
     * The integer tags accept digits only, so a sign or a fraction is not captured.
     */
    public static final Pattern TARGET_DURATION = Pattern.compile("#EXT-X-TARGETDURATION:\\s*([0-9]+)");
    public static final Pattern VERSION = Pattern.compile("#EXT-X-VERSION:\\s*([0-9]+)");
    public static final Pattern MEDIA_SEQUENCE = Pattern.compile("#EXT-X-MEDIA-SEQUENCE:\\s*([0-9]+)");
    /**#EXT-X-KEY 的属性：METHOD=AES-128、KEYFORMAT="identity"、IV=0x...、URI="..."*/
    public static final Pattern METHOD = Pattern.compile("METHOD=([A-Za-z0-9\\-]+)");
    public static final Pattern KEY_FORMAT = Pattern.compile("KEYFORMAT=\"([^\"]*)\"");
    /**
     * IV must follow ':' or ',', so it is not matched at the end of a longer attribute name. The
     * value keeps its prefix: ",IV=0x1F" gives "0x1F".
     */
    public static final Pattern IV = Pattern.compile("[:,]\\s*IV=(0[xX][0-9A-Fa-f]+)");
    /**
     * The captured value excludes the quotes and cannot itself contain a double quote.
     */
    public static final Pattern URI = Pattern.compile("URI=\"([^\"]*)\"");

    private PlaylistTags() {
    }
}
