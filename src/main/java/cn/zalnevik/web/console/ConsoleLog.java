/*
 * Collects one page's console messages in arrival order and serialises them to a JSON array string
 * on request. Both methods lock on the instance, so messages can be added from one thread while
 * another thread reads the JSON.
 */
package cn.zalnevik.web.console;

import android.webkit.ConsoleMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个页面的控制台输出（网页的 console 与浏览器的调试记录），供网页应用经 meta.getConsoleArray 查看
 */
public class ConsoleLog {

    private final List<ConsoleMessage> messages = new ArrayList<>();

    public synchronized void add(ConsoleMessage message) {
        // Null messages are dropped, so the serialiser can dereference every entry.
        if (message != null) {
            messages.add(message);
        }
    }

    /**
     * 按记录顺序：[{"message","source","line","level"}]，level 为 LOG、DEBUG、WARNING、ERROR 等
     */
    public synchronized String toJsonArray() {
        JSONArray array = new JSONArray();
        // The try block wraps the whole loop, so if an element fails to serialise, the entries
        // already added are still returned and the rest are skipped; an empty log gives "[]".
        try {
            for (ConsoleMessage message : messages) {
                JSONObject item = new JSONObject();
                item.put("message", message.message());
                item.put("source", message.sourceId());
                item.put("line", message.lineNumber());
                // The enum constant name is used, so the level text matches the
                // ConsoleMessage.MessageLevel names exactly.
                item.put("level", message.messageLevel().name());
                array.put(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }
}
