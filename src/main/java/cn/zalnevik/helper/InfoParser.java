/*
 * Reads a flat XML document into a map from each direct child element name of the root to its
 * trimmed text. The depth check limits reading to those children, and a repeated name keeps its
 * last value. Once parsing starts, the input stream is closed whether parsing finishes or throws.
 */
package cn.zalnevik.helper;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * 解析更新服务器的 update.xml：根元素下每个子元素的名字与文字，如
 * &lt;update&gt;&lt;version&gt;12&lt;/version&gt;&lt;name&gt;…apk&lt;/name&gt;&lt;url&gt;…&lt;/url&gt;&lt;info&gt;…&lt;/info&gt;&lt;/update&gt;
 */
public class InfoParser {

    public HashMap<String, String> parse(InputStream inputStream) throws Exception {
        HashMap<String, String> info = new HashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, "UTF-8");
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // 根元素的直接子元素（深度 2）
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    String name = parser.getName();
                    info.put(name, parser.nextText().trim());
                }
                event = parser.next();
            }
        } finally {
            inputStream.close();
        }
        return info;
    }
}
