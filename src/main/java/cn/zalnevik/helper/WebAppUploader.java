/*
 * Sends a WebApp to the plugin server's PutWebApp endpoint as one multipart/form-data POST. Its
 * metadata goes as text fields and its exported text as a file part, and a response body of "true"
 * counts as success. postMultipart is general: it writes each text field, then the file part, then
 * the closing boundary, and reads the whole response. The server and store base addresses come
 * from system properties, with fixed defaults.
 */
package cn.zalnevik.helper;

import cn.zalnevik.bean.WebApp;
import cn.zalnevik.io.AppFlags;
import cn.zalnevik.manager.BackupManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 上传本地WebApp
 */

public class WebAppUploader {
    /**
     * 插件服务器（上传、检查更新）的地址，以 / 结尾；系统属性 webapp.server 可改（测试时为本机的替身）
     */
    public static String getServerUrl() {
        return System.getProperty("webapp.server", "http://webhost.example:8080/Downloader/");
    }

    /**
     * 共享插件文件的下载目录，文件名为 id-版本.wa；系统属性 webapp.store 可改
     */
    public static String getStoreUrl() {
        return System.getProperty("webapp.store", "https://apps.example/webapp/wa/");
    }

    //提交文件的表单
    public String postMultipart(String postUrl, String fileName, Map<String, String> textMap,
                                byte[] byteContent) {
        String result = null;
        HttpURLConnection conn = null;
        try {
            // Derived from the current time in milliseconds, so each request gets a different
            // boundary; the boundary must not appear inside any payload.
            String BOUNDARY = String.format("=========%s", System.currentTimeMillis());
            URL url = new URL(postUrl);
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");

            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());

            // Despite its name, this is the opening delimiter written before each text field.
            byte[] end_data = ("--" + BOUNDARY + "\r\n").getBytes();
            if (textMap != null && textMap.size() > 0) {
                Iterator textIter = textMap.entrySet().iterator();
                while (textIter.hasNext()) {
                    Map.Entry textEntry = (Map.Entry) textIter.next();
                    // Keys and values are written raw, with no escaping, and getBytes uses the
                    // platform default charset.
                    String text_data = String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n", textEntry.getKey(), textEntry.getValue());
                    byte[] textBytes = text_data.getBytes();
                    out.write(end_data);
                    out.write(textBytes);
                }
            }
            StringBuilder strBuf = new StringBuilder();
            strBuf.append("--").append(BOUNDARY).append("\r\n");
            strBuf.append("Content-Disposition: form-data;name=\"file\";filename=")
                    .append("\"").append(fileName).append("\"\r\n");
            strBuf.append("Content-Type:application/octet-stream\r\n\r\n");
            byte[] fileDiv = strBuf.toString().getBytes();
            // The trailing "--" after the boundary marks the end of the whole form.
            byte[] endData = ("\r\n--" + BOUNDARY + "--\r\n").getBytes();
            out.write(fileDiv);
            out.write(byteContent);
            out.write("\r\n".getBytes());
            out.write(endData);
            out.flush();
            // Closing the stream completes the request body before the response is read.
            out.close();
            StringBuilder buffer = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            // Lines are joined without separators, so a multi-line response collapses into one
            // string.
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            reader.close();
            result = buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnects on both the success and failure paths.
            if (conn != null) conn.disconnect();
        }
        return result;
    }

    /**
     * 上传WebApp
     * @param webAppInfo WebApp信息
     * @param license 上传密钥
     * @param password 密码锁
     * @return 是否上传成功
     */
    public boolean uploadWebApp(WebApp webAppInfo, String license, String password) {
        // Uses the same id-version.wa pattern as the store directory; for example, id 12 version 3
        // gives "12-3.wa".
        String fileName = webAppInfo.id + "-" + webAppInfo.version + ".wa";
        Map<String, String> contentMap = new HashMap<>();
        contentMap.put("id", String.valueOf(webAppInfo.id));
        contentMap.put("type", String.valueOf(webAppInfo.type));
        contentMap.put("name", webAppInfo.name);
        contentMap.put("home", webAppInfo.url);
        contentMap.put("version", String.valueOf(webAppInfo.version));
        contentMap.put("host", webAppInfo.match);
        contentMap.put("author", webAppInfo.author);
        contentMap.put("icon", webAppInfo.icon);
        contentMap.put("brief", webAppInfo.intro);
        // Bit 1 of type sets js and bit 2 sets html: type 3 makes both true, and type 2 makes only
        // html true.
        contentMap.put("js", String.valueOf((webAppInfo.type & 1) != 0));
        contentMap.put("html", String.valueOf((webAppInfo.type & 2) != 0));
        contentMap.put("mod", license);
        contentMap.put("password", password);
        contentMap.put("minapi", String.valueOf(AppFlags.getVersionCode()));    //发布时的应用版本
        BackupManager backupManager = BackupManager.getInstance();
        byte[] webAppBytes = backupManager.exportWebApp(webAppInfo).getBytes();
        // The length field is the byte count of the exported text under the default charset,
        // matching the bytes actually sent.
        contentMap.put("length", String.valueOf(webAppBytes.length));
        String reqUrl = getServerUrl() + "PutWebApp";
        String response = new WebAppUploader().postMultipart(reqUrl, fileName, contentMap, webAppBytes);
        // Boolean.valueOf is true only for "true" ignoring case; a null response after a failure
        // yields false.
        return Boolean.valueOf(response);
    }
}
