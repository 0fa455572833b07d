/*
 * Binds plugins to rows showing a name, an intro and a state button. The button's text and colour
 * are picked from the enabled and hasUpdate flags. A tap on the state button sends the row index
 * to the WebAppItemListener given to the constructor.
 */
package cn.zalnevik.browser.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalnevik.bean.WebApp;
import cn.zalnevik.browser.R;
import cn.zalnevik.io.ResourceUtils;

import java.util.List;

/**
 * 插件列表：名称、简介与状态按钮（已启用、已停用、有更新），按钮交给 WebAppItemListener
 */
public class WebAppAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    private List<WebApp> items;
    private WebAppItemListener listener;

    public WebAppAdapter(Context context, List<WebApp> items, WebAppItemListener listener) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
    }

    public void setItems(List<WebApp> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Unlike the other adapters, the row id is the plugin's own id, so it stays stable when
        // rows move.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // There is no view holder, so each bind looks up the three views again with findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_web_app, parent, false);
        }
        WebApp app = items.get(position);
        ((TextView) convertView.findViewById(R.id.web_app_item_name)).setText(app.name);
        ((TextView) convertView.findViewById(R.id.web_app_item_intro)).setText(app.intro);
        TextView state = (TextView) convertView.findViewById(R.id.web_app_item_state);
        int text;
        int color;
        // An update is only shown for an enabled plugin; a disabled plugin with an update still
        // shows the disabled state.
        if (app.enabled && app.hasUpdate) {
            text = R.string.web_app_state_update;
            color = R.color.web_app_state_update;
        } else if (app.enabled) {
            text = R.string.web_app_state_enabled;
            color = R.color.web_app_state_enabled;
        } else {
            text = R.string.web_app_state_disabled;
            color = R.color.web_app_state_disabled;
        }
        state.setText(text);
        state.setTextColor(ResourceUtils.getColor(color));
        // 每次绑定都重设位置，复用的行报告的是当前位置
        state.setTag(position);
        state.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag set in getView is an Integer, which is unboxed into the row index.
        listener.toggleItem((Integer) v.getTag());
    }
}
