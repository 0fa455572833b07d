/*
 * Builds HTML pages as strings by filling templates read from raw resources with String.format.
 * buildHtml backs every page builder except buildNextPage and adds font size, font color,
 * brightness and background from the reading settings. buildNextPage fills its own template with
 * quoted values.
 */
package cn.zalnevik.io;

import cn.zalnevik.bean.SuggestItem;
import cn.zalnevik.browser.R;
import cn.zalnevik.settings.HistorySettings;

import java.util.List;

import org.json.JSONObject;

public class HtmlBuilder {

    public static String buildImageListPage(String folderUrl) {
        String docPath = UrlUtils.getFileName(folderUrl);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<div>");
        List<SuggestItem> list = FileUtils2.listFilesAscending(folderUrl);
        for (SuggestItem item :
                list) {
            stringBuilder.append("<p><img src='").append(item.getUrl()).append("'/></p>");
        }
        stringBuilder.append("</div>");
        return buildHtml(docPath, stringBuilder.toString(), false, true);
    }

    public static String buildPage(String docPath, String content) {
        return buildHtml(docPath, content, false, false);
    }

    public static String buildNextPage(String docPath, String content, boolean showImage) {

        String nextPageRaw = FileUtils2.readRawResource(R.raw.nextpage);
        String scripts = "";
        if (showImage) {
            scripts = "showImage();";
        }
        // The template takes docPath, content, label and scripts in that order; the first three go
        // into the script as JS string literals. Any literal '%' in the template itself must be
        // written as "%%".
        nextPageRaw = String.format(nextPageRaw, JSONObject.quote(docPath), JSONObject.quote(content),
                JSONObject.quote(ResourceUtils.getString(R.string.next_page)), scripts);

        return nextPageRaw;
    }

    private static String buildHtml(String docPath, String content, boolean isNightMode, boolean showImg) {

        HistorySettings s = HistorySettings.getInstance();
        // Only buildThemedPage passes true here, which takes the background color from the
        // settings; every other page gets white.
        String bg = isNightMode ? s.getBackgroundColor() : "#ffffff";

        String fontColor = "" + s.getFontColor();

        String fontSize = "" + s.getFontSize();

        String brightness = "" + BrightnessUtils.formatBrightness(BrightnessUtils.getBrightness());

        String scripts = "";

        if (showImg) {
            scripts = FileUtils2.readRawResource(R.raw.showimage);
        }

        String style = "";

        String html = FileUtils2.readRawResource(R.raw.trans);
        // The template must have nine positional placeholders in this order: title, font size,
        // font color, brightness, font color again, background, content, style and scripts. style
        // is always empty here.
        html = String.format(html, docPath, fontSize, fontColor,
                brightness, fontColor, bg, content, style, scripts);

        return html;
    }

    public static String buildThemedPage(String filepath, String content) {
        return buildHtml(filepath, content, true, false);
    }

    public static String buildPageWithImageScript(String url, String content) {
        return buildHtml(url, content, false, true);
    }

}
