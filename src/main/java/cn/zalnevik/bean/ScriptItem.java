/*
 * Adds runAt to RuleItem's row and JSON forms. Each override calls the parent first and then
 * handles the "runat" field.
 */
package cn.zalnevik.bean;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * js 表的一个脚本：host 下与 pattern 相符的网页可执行地址为 url 的脚本资源。
 * runAt：0 页面开始加载时，1 加载完成后
 */
public class ScriptItem extends RuleItem {
    public int runAt;

    public ScriptItem(int appId) {
        super(appId);
    }

    @Override
    public void readRow(Cursor cursor) {
        super.readRow(cursor);
        runAt = cursor.getInt(cursor.getColumnIndex("runat"));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // put returns the same JSONObject, so the parent's object is extended and then returned.
        return super.toJson().put("runat", runAt);
    }

    @Override
    public void readJson(JSONObject object) throws JSONException {
        super.readJson(object);
        // A missing "runat" gives 0, which by the class note means the script runs when the page
        // starts loading.
        runAt = object.optInt("runat");
    }
}
