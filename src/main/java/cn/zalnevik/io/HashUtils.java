/*
 * Hashes text with MD5 over its UTF-8 bytes. md5 returns the full 32-digit lowercase hex, and hash
 * keeps characters 8 to 23, a fixed 16-character name.
 */
package cn.zalnevik.io;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 由文本生成稳定的文件名
 */
public class HashUtils {

    /**
     * 文本 UTF-8 字节 MD5 的中间 16 位小写十六进制（视频分段按 16 个字符的文件名计数）
     */
    public static String hash(String text) {
        return md5(text).substring(8, 24);
    }

    /**
     * 文本 UTF-8 字节的 MD5，32 位小写十六进制（如翻译接口的签名）
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(Charset.forName("UTF-8")));
            // %032x pads with leading zeros, because BigInteger drops them and a digest starting
            // with zero bytes would otherwise print fewer than 32 digits.
            return String.format("%032x", new BigInteger(1, bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
