package cn.zalnevik.browser.action;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the translation API Translator names (http://api.fanyi.baidu.com/api/trans/vip/translate,
 * property "translate.url"), for tests: an HTTP server on 127.0.0.1. There is no translation
 * engine here, so it does NOT translate: it does what the API does around the translation and
 * answers in the API's response format from its inputs:
 * - checks q, from, to, appid, salt and sign (error 54000 when one is missing), the app id
 *   (52003) and the signature md5(appid + q + salt + key) (54001);
 * - resolves from=auto by the script of q (Han zh, kana jp, Hangul kor, else en) and to=auto
 *   (zh to en, anything else to zh);
 * - answers {"from","to","trans_result":[{"src","dst"}]} with one entry per line of q, dst being
 *   the line itself, unchanged.
 */
public class TranslateServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final HttpServer server;
    private final String appId;
    private final String key;

    public TranslateServer(String appId, String key) throws IOException {
        this.appId = appId;
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/trans/vip/translate", this::translate);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/trans/vip/translate";
    }

    public void stop() {
        server.stop(0);
    }

    private void translate(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject answer = new JSONObject();
        try {
            String q = query.get("q");
            String from = query.get("from");
            String to = query.get("to");
            String salt = query.get("salt");
            String sign = query.get("sign");
            if (isEmpty(q) || isEmpty(from) || isEmpty(to) || isEmpty(salt) || isEmpty(sign)
                    || isEmpty(query.get("appid"))) {
                error(answer, "54000", "PARAM_FROM_TO_OR_Q_EMPTY");
            } else if (!appId.equals(query.get("appid"))) {
                error(answer, "52003", "UNAUTHORIZED USER");
            } else if (!md5(appId + q + salt + key).equalsIgnoreCase(sign)) {
                error(answer, "54001", "Invalid Sign");
            } else {
                String source = "auto".equals(from) ? detect(q) : from;
                answer.put("from", source);
                answer.put("to", "auto".equals(to) ? ("zh".equals(source) ? "en" : "zh") : to);
                JSONArray results = new JSONArray();
                for (String line : q.split("\n")) {
                    results.put(new JSONObject().put("src", line).put("dst", line));
                }
                answer.put("trans_result", results);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = answer.toString().getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String detect(String text) {
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeScript script = Character.UnicodeScript.of(text.charAt(i));
            if (script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA) {
                return "jp";
            } else if (script == Character.UnicodeScript.HANGUL) {
                return "kor";
            }
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.UnicodeScript.of(text.charAt(i)) == Character.UnicodeScript.HAN) {
                return "zh";
            }
        }
        return "en";
    }

    private static void error(JSONObject answer, String code, String message) throws Exception {
        answer.put("error_code", code);
        answer.put("error_msg", message);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
