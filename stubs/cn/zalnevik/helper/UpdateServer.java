package cn.zalnevik.helper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the update server behind AppUrls (update.xml under http://app.example/VERSION/, read
 * by UpdateChecker through the "update.url" property) and for the licence deadline endpoint
 * (http://webhost.example:8080/Downloader/Deadline, property "deadline.url"), for tests: an HTTP
 * server on 127.0.0.1.
 * - GET .../update.xml: the update description for the version code given to the constructor:
 *   version, the apk's name and address on this server, and a short text naming the version.
 * - GET Downloader/Deadline: always refused (403); no deadline is ever granted.
 */
public class UpdateServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final HttpServer server;
    private final int version;
    /** update.xml requests answered */
    public final AtomicInteger updateRequests = new AtomicInteger();
    /** deadline requests received (all refused) */
    public final AtomicInteger deadlineRequests = new AtomicInteger();

    public UpdateServer(int version) throws IOException {
        this.version = version;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::update);
        server.createContext("/Downloader/Deadline", this::deadline);
        server.start();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getUpdateUrl() {
        return base() + "/1.0/update.xml";
    }

    public String getDeadlineUrl() {
        return base() + "/Downloader/Deadline";
    }

    public void stop() {
        server.stop(0);
    }

    private void update(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith("/update.xml")) {
            answer(exchange, 404, "");
            return;
        }
        updateRequests.incrementAndGet();
        String name = "browser-" + version + ".apk";
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n"
                + "  <version>" + version + "</version>\n"
                + "  <name>" + name + "</name>\n"
                + "  <url>" + base() + "/apk/" + name + "</url>\n"
                + "  <info>版本 " + version + " 可以下载</info>\n"
                + "</update>\n";
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        answer(exchange, 200, xml);
    }

    private void deadline(HttpExchange exchange) throws IOException {
        deadlineRequests.incrementAndGet();
        answer(exchange, 403, "refused");
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
