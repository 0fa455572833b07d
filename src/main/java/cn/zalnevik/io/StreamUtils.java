/*
 * Reads an InputStream fully into text or bytes. Each method returns null for a null stream and
 * closes the stream it is given.
 */
package cn.zalnevik.io;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamUtils {

    /**
     * 读取inputstream 跳过注释 注释以 / 开头
     *
     * @param inputStream 流
     * @return 文件内容字符串
     */
    public static String readTextSkippingComments(InputStream inputStream) {
        String data = null;
        if (inputStream == null) {
            return null;
        }
        // Lines whose first non-blank character is "/" are dropped and the rest are joined with no
        // separator, so "a\n // x\nb" gives "ab". Text is decoded with the platform default
        // charset. An IOException gives null.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder sb = new StringBuilder();
            String temp;
            while ((temp = br.readLine()) != null) {
                if (temp.trim().startsWith("/")) {//容错，容周边去空格
                    continue;
                }
                sb.append(temp);
            }
            data = sb.toString();
        } catch (IOException e) {
        }
        return data;
    }

    /**
     * 读取inputstream 保留换行
     *
     * @param inputStream 流
     * @return 文件内容字符串
     */
    public static String readTextWithNewlines(InputStream inputStream) {
        String data;
        if (inputStream == null) {
            return null;
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder sb = new StringBuilder();
            String temp;
            // Each line is preceded by "\n" and the first one is then removed, so breaks between
            // lines survive but the final one does not. "a\nb\n" gives "a\nb", and an empty stream
            // gives "". An IOException gives null.
            while ((temp = br.readLine()) != null) {
                sb.append("\n").append(temp);
            }
            data = sb.toString();
            //去除前面多余的换行
            if (data.startsWith("\n")) {
                data = data.substring("\n".length());
            }
        } catch (IOException e) {
            data = null;
        }
        return data;
    }

    /**
     * 从流中获取字节数组
     *
     * @param inputStream 流
     * @return 字节数组，失败时为null
     */
    public static byte[] readAllBytes(InputStream inputStream) {
        byte[] temp = null;
        if (inputStream == null) {
            return null;
        }
        try (BufferedInputStream bufferedInputstream = new BufferedInputStream(inputStream)) {

            ByteArrayOutputStream boutput = new ByteArrayOutputStream();
            // Copies in 1 KB chunks into memory, so the whole stream must fit in one byte array.
            byte[] buff = new byte[1024];
            int len;
            while ((len = bufferedInputstream.read(buff)) != -1) {
                boutput.write(buff, 0, len);
            }
            // Returns null on an IOException. The input stream is closed either way.
            temp = boutput.toByteArray();
            boutput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return temp;
    }
}
