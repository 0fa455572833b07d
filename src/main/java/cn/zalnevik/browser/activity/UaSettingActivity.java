/*
 * Lists the custom user agents from UserAgentDao and lets the user add, edit or delete them. The
 * items field and the adapter are replaced together in reload, and the row click reads items at
 * click time, so positions stay matched to the rows after every change. Adding from the toolbar
 * button and editing from a row tap share one dialog, which writes through the DAO and then
 * reloads.
 */
package cn.zalnevik.browser.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.adapter.LinkListAdapter;
import cn.zalnevik.browser.R;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.model.CustomItem;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.view.dialog.AlertBuilder;
import cn.zalnevik.view.setting.BarView;

import java.util.List;

/**
 * 自定义浏览器标识（UserAgentDao 类型 1 的项）：添加、点击编辑、删除。
 * 浏览器的标识选择（BrowserActions.showUaChooser）列出同样的数据
 */
public class UaSettingActivity extends BaseViewActivity implements LinkListAdapter.ItemClickListener {

    private ListView listView;
    /**
     * Current list shown by the adapter; both the row tap and the delete button index into it.
     */
    List<CustomItem> items;
    LinkListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ua_setting);
        toolbar = (BarView) findViewById(R.id.ua_setting_bar);
        listView = (ListView) findViewById(R.id.ua_setting_list);
        setToolbarTitle(R.string.action_ua_settings);
        toolbar.setActionButton(R.drawable.k_add, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditDialog(null);
            }
        });

        // false is passed here and in reload, so both load the same selection.
        items = UserAgentDao.getInstance().listAll(false);
        adapter = new LinkListAdapter(this, items);
        adapter.setClickListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showEditDialog(items.get(position));
            }
        });
    }

    private void reload() {
        items = UserAgentDao.getInstance().listAll(false);
        adapter.setItems(items);
    }

    /**
     * 行的删除按钮，tag 是行号
     */
    @Override
    public void onItemClick(View view) {
        CustomItem item = items.get((Integer) view.getTag());
        // Deletes by the row's id and reloads, so the next tap sees the shortened list.
        UserAgentDao.getInstance().deleteCustom(item.id);
        reload();
    }

    /**
     * 名称和标识两个输入框；item 为 null 时添加。标识不能为空，名称为空时用标识
     */
    void showEditDialog(final CustomItem item) {
        final AlertBuilder builder = new AlertBuilder(this);
        builder.setTitle(item == null ? R.string.ua_add : R.string.ua_edit);
        builder.setHint(R.string.ua_name_hint);
        builder.setSecondInputHint(getString(R.string.ua_value_hint));
        if (item != null) {
            builder.setInputText(item.title);
            builder.setSecondInputText(item.value);
        }
        builder.setOnConfirmListener(new AlertBuilder.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // Both inputs are trimmed first, so a value made only of spaces counts as empty
                // and is rejected.
                String title = builder.getInputText().trim();
                String value = builder.getSecondInputText().trim();
                if (TextUtils.isEmpty(value)) {
                    ToastUtils.show(UaSettingActivity.this, R.string.ua_empty);
                    return;
                }
                // Example: a blank name with the value abc saves an entry titled abc.
                if (TextUtils.isEmpty(title)) {
                    title = value;
                }
                // Saved before the old entry is removed. When the value is unchanged nothing is
                // deleted, so an edit of the name alone goes only through this call.
                UserAgentDao.getInstance().addCustom(value, title);
                // id 由标识算出，改了标识就是另一项：删掉旧的，正在用旧的就改用新的
                if (item != null && !item.value.equals(value)) {
                    UserAgentDao.getInstance().deleteCustom(item.id);
                    // Example: editing the entry in use from value a to b adds b, deletes a, and
                    // points the selected id at the id built from b, so the setting does not keep
                    // the deleted id.
                    if (AppSettings.getInstance().getUserAgentId() == item.id) {
                        AppSettings.getInstance().setUserAgentId(new CustomItem(item.type, value, title).id);
                    }
                }
                reload();
            }
        });
        builder.show();
    }
}
