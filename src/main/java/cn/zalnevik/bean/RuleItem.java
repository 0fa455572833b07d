/*
 * Page rule that moves between a database row, read by readRow, and a JSON object, written by
 * toJson and read by readJson. A new item gets a random id from WebApp.newId when it is built, and
 * readRow or readJson then replace it with the stored id. appId is set only by the constructor,
 * although toJson also writes it out.
 */
package cn.zalnevik.bean;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * html 表的一条规则：host 下与 pattern 相符的网页以地址为 url 的本地资源显示
 */
public class RuleItem {
    public int id;
    public int appId;
    public String name;
    public String pattern;
    public String host;
    public String url;
    public String note;

    public RuleItem(int appId) {
        id = WebApp.newId();
        this.appId = appId;
    }

    /**
     * 由表的一行填入（列名同字段名，appid 已在构造时给出）
     */
    public void readRow(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        pattern = cursor.getString(cursor.getColumnIndex("pattern"));
        host = cursor.getString(cursor.getColumnIndex("host"));
        url = cursor.getString(cursor.getColumnIndex("url"));
        note = cursor.getString(cursor.getColumnIndex("note"));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("appid", appId);
        object.put("name", name);
        object.put("pattern", pattern);
        object.put("host", host);
        object.put("url", url);
        object.put("note", note);
        return object;
    }

    /**
     * 由页面给出的 JSON 填入：id 与 url 必有，否则抛出 JSONException
     */
    public void readJson(JSONObject object) throws JSONException {
        // getInt and getString throw when id or url is missing, while the opt calls give "" for an
        // absent name, host or note.
        id = object.getInt("id");
        url = object.getString("url");
        name = object.optString("name");
        // A missing pattern defaults to ".*", which as a regular expression matches any text.
        pattern = object.optString("pattern", ".*");
        host = object.optString("host");
        note = object.optString("note");
    }
}
