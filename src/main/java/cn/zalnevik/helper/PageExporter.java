/*
 * Lets the user pick an export format from a list and then injects a script into the current page.
 * The script writes either the page's text or its whole HTML into the download directory through
 * the page-side meta.putText call. Position 0 in the list picks plain text, and every other
 * position picks HTML. The toast appears as soon as the script is injected, not after the page has
 * written the file.
 */
package cn.zalnevik.helper;

import android.content.Context;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.view.dialog.ListDialog;

import org.json.JSONObject;

/**
 * 导出当前页（阅读页、图片页）到下载目录：文本或网页。
 * 由页面脚本经 meta.putText 写文件，文件名取页面标题
 */
public class PageExporter {

    private final Context context;

    public PageExporter(Context context) {
        this.context = context;
    }

    public void show(final BrowserCallback controller) {
        ListDialog dialog = new ListDialog(context);
        dialog.setTitle(R.string.page_export_title);
        dialog.setItems(context.getResources().getStringArray(R.array.page_export_items), position -> {
            controller.injectScript(buildScript(position == 0));
            ToastUtils.show(context.getString(R.string.page_export_done, StoragePaths.storageDownloadDir));
        });
        dialog.show();
    }

    /**
     * 把正文文字（asText）或整页 HTML 写到 下载目录/标题.txt|.html，标题中不能作文件名的字符换成 _
     */
    private String buildScript(boolean asText) {
        // JSONObject.quote produces an escaped, double-quoted string, so the directory path is
        // inserted into the script as a valid literal.
        String dir = JSONObject.quote(StoragePaths.storageDownloadDir + "/");
        String content = asText ? "document.body.innerText" : "document.documentElement.outerHTML";
        String ext = asText ? ".txt" : ".html";
        // The Java escaping "\\\\" becomes \\ in the script, so the character class covers \ / : *
        // ? " < > |. For example, the title a/b:c gives a_b_c.txt, and an empty title falls back
        // to page.txt.
        return "(function(){var name=(document.title||'page').replace(/[\\\\/:*?\"<>|]/g,'_');"
                + "meta.putText(" + dir + "+name+'" + ext + "'," + content + ",false);})()";
    }
}
