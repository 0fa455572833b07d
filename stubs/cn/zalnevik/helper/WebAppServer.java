package cn.zalnevik.helper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the web-app server the code names (WebAppUploader.getServerUrl, default
 * http://webhost.example:8080/Downloader/, and WebAppUploader.getStoreUrl, default
 * https://apps.example/webapp/wa/), for tests: an HTTP server on 127.0.0.1.
 * - POST Downloader/PutWebApp: the multipart form WebAppUploader posts. The file part is kept
 *   under its file name, cut to the "length" field; the answer is "true" when a file named
 *   id-version.wa with that length arrived, else "false".
 * - POST Downloader/CheckWebApp: form id=version; answers {"id": version} for every id of which a
 *   newer version was uploaded.
 * - GET webapp/wa/NAME: the uploaded file NAME.
 */
public class WebAppServer {
    private static final Charset BYTES = Charset.forName("ISO-8859-1");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final HttpServer server;
    /** uploaded files by file name */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** text fields of the last upload */
    public final Map<String, String> fields = new ConcurrentHashMap<>();
    private final Map<String, Integer> versions = new ConcurrentHashMap<>();

    public WebAppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Downloader/PutWebApp", this::put);
        server.createContext("/Downloader/CheckWebApp", this::check);
        server.createContext("/webapp/wa/", this::download);
        server.start();
    }

    public String getServerUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Downloader/";
    }

    public String getStoreUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/webapp/wa/";
    }

    public void stop() {
        server.stop(0);
    }

    private void put(HttpExchange exchange) throws IOException {
        Matcher boundary = Pattern.compile("boundary=(.+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(readAll(exchange.getRequestBody()), BYTES);
        String fileName = null;
        byte[] file = null;
        if (boundary.find()) {
            for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                Matcher fileMatcher = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (fileMatcher.find()) {
                    fileName = fileMatcher.group(1);
                    file = content.getBytes(BYTES);
                } else if (name.find()) {
                    fields.put(name.group(1), new String(content.getBytes(BYTES), UTF8));
                }
            }
        }
        boolean stored = false;
        String length = fields.get("length");
        if (file != null && length != null && file.length >= Integer.parseInt(length)
                && (fields.get("id") + "-" + fields.get("version") + ".wa").equals(fileName)) {
            byte[] data = new byte[Integer.parseInt(length)];
            System.arraycopy(file, 0, data, 0, data.length);
            files.put(fileName, data);
            versions.put(fields.get("id"), Integer.parseInt(fields.get("version")));
            stored = true;
        }
        answer(exchange, 200, String.valueOf(stored).getBytes(UTF8));
    }

    private void check(HttpExchange exchange) throws IOException {
        StringBuilder json = new StringBuilder("{");
        for (String pair : new String(readAll(exchange.getRequestBody()), UTF8).split("&")) {
            String[] kv = pair.split("=", 2);
            Integer newer = versions.get(URLDecoder.decode(kv[0], "UTF-8"));
            if (kv.length == 2 && newer != null && newer > Integer.parseInt(URLDecoder.decode(kv[1], "UTF-8"))) {
                json.append(json.length() > 1 ? "," : "").append('"').append(kv[0]).append("\":").append(newer);
            }
        }
        answer(exchange, 200, json.append('}').toString().getBytes(UTF8));
    }

    private void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/webapp/wa/".length());
        byte[] data = files.get(name);
        answer(exchange, data == null ? 404 : 200, data == null ? new byte[0] : data);
    }

    private static void answer(HttpExchange exchange, int code, byte[] data) throws IOException {
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
