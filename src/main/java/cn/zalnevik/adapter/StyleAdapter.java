/*
 * Shows plugin resources in the shared part list. The title is the resource name, or its url when
 * the name is empty. The subtitle is the resource's mime field.
 */
package cn.zalnevik.adapter;

import android.content.Context;
import android.view.View;

import cn.zalnevik.webapp.model.WebAppResource;

import java.util.List;

/**
 * 插件的资源：名称（无名称时为地址）与 MIME 类型
 */
public class StyleAdapter extends WebAppPartAdapter<WebAppResource> {

    public StyleAdapter(Context context, List<WebAppResource> items, View.OnClickListener listener) {
        super(context, items, listener);
    }

    @Override
    protected String getTitle(WebAppResource item) {
        return nameOr(item.name, item.url);
    }

    @Override
    protected String getSubtitle(WebAppResource item) {
        return item.mime;
    }
}
