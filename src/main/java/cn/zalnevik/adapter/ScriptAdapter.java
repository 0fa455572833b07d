/*
 * Shows scripts in the shared part list. The title is the script name, or its url when the name is
 * empty. The subtitle joins host and pattern with one space, for example "a.com .*".
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.view.View;

import cn.zalnevik.bean.ScriptItem;

import java.util.List;

/**
 * 插件的脚本：名称（无名称时为脚本地址）与适用的域名、网址
 */
public class ScriptAdapter extends WebAppPartAdapter<ScriptItem> {

    public ScriptAdapter(Context context, List<ScriptItem> items, View.OnClickListener listener) {
        super(context, items, listener);
    }

    @Override
    protected String getTitle(ScriptItem item) {
        return nameOr(item.name, item.url);
    }

    @Override
    protected String getSubtitle(ScriptItem item) {
        return item.host + " " + item.pattern;
    }
}
