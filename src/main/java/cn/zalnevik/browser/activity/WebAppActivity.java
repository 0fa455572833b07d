/*
 * Shows the installed web apps from WebAppDao and lets the user toggle, update, import and upload
 * them. onCreate loads the list and wires the toolbar cloud and menu buttons and the item click
 * listeners. It then starts UpdateCheckTask with each app's id and version as strings. The static
 * helpers take the activity as a parameter and open details, menus and the upload dialog.
 * reloadWebApps rereads the DAO after an import, and again on resume when AppRefresher reports a
 * refresh.
 */
package cn.zalnevik.browser.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.bean.WebApp;
import cn.zalnevik.browser.adapter.WebAppAdapter;
import cn.zalnevik.browser.adapter.WebAppItemListener;
import cn.zalnevik.browser.manager.AppRefresher;
import cn.zalnevik.helper.WebAppImporter;
import cn.zalnevik.helper.WebAppUploader;
import cn.zalnevik.helper.dao.WebAppDao;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.view.OptionsPopup;
import cn.zalnevik.view.dialog.ChoiceDialog;
import cn.zalnevik.view.setting.BarView;

import java.util.HashMap;
import java.util.List;

public class WebAppActivity extends BaseViewActivity implements WebAppItemListener  {

    private ListView webAppListView;

    List<WebApp> webApps;
    WebAppAdapter adapter;

    /**
     * Opens the app's own url when it is set; otherwise it opens a details page built from the app
     * id.
     */
    static void openDetails(WebAppActivity activity, int position) {
        String detailUrl = "http://apps.example/webapp/details.html?id=" + activity.webApps.get(position).id;
        String url = activity.webApps.get(position).url;
        IntentUtil.openUrl(activity, TextUtils.isEmpty(url) ? detailUrl : url);
    }

    static void showMenu(WebAppActivity activity, View view) {
        OptionsPopup popup = new OptionsPopup(activity);
        popup.setIconsRes(R.array.web_app_menu_icons);
        popup.setValuesRes(R.array.web_app_menu);
        popup.showItems(new MenuItemListener(activity));
        popup.showAsDropDown(view);
    }

    /**
     * The position goes to WebAppMenuListener so the chosen action applies to that app.
     */
    static void showItemMenu(WebAppActivity activity, View view, int position) {
        OptionsPopup popup = new OptionsPopup(activity);
        popup.setValuesRes(R.array.web_app_item_menu);
        popup.showItems(new WebAppMenuListener(activity, position));
        popup.showAtAnchor(view);
    }

    static void confirmUpload(WebAppActivity activity, WebApp app) {
        ChoiceDialog dialog = new ChoiceDialog(activity);
        dialog.setTitle(R.string.web_app_upload_title);
        dialog.setMessage("\u786e\u5b9a\u5c06\u8be5\u63d2\u4ef6\u4e0a\u4f20\u5230\u5171\u4eab\u63d2\u4ef6\u5217\u8868\uff1f\uff08\u66f4\u65b0\u7248\u672c\u8bf7\u5728\u7f16\u8f91\u63d2\u4ef6\u754c\u9762\u64cd\u4f5c\uff09");
        dialog.setOnConfirmListener(new UploadConfirmListener(activity, app));
        dialog.show();
    }

    /**
     * Disables every app in the DAO and mirrors that on the objects in memory, so the list redraws
     * without a reload.
     */
    static void disableAll(WebAppActivity activity, boolean value) {
        WebAppDao.getInstance().setAllEnabled(false);
        for (WebApp app : activity.webApps) {
            app.enabled = false;
        }
        activity.adapter.notifyDataSetChanged();
    }

    @Override
    public final void toggleItem(int position) {
        //切换项目状态
        WebApp app = webApps.get(position);
        // There are three cases. An enabled app with an update clears hasUpdate and starts
        // downloading the new file while staying enabled. An enabled app without one is disabled
        // and saved. A disabled app is enabled and saved, whether or not it has an update.
        if(app.enabled){
            //启用的状态
            if(app.hasUpdate){
                //更新文件
                app.hasUpdate = false;
                // The store URL is followed by "id-version.wa", so id 12 and version 3 give
                // "12-3.wa". The cleared hasUpdate is not saved here.
                String url = String.format(WebAppUploader.getStoreUrl() + "%d-%d.wa",app.id,app.version);
                new WebAppDownloadTask(this).execute(url);
            }else{
                //改变状态
                app.enabled = false;
                WebAppDao.getInstance().save(app);
            }
        }else{
            app.enabled = true;
            WebAppDao.getInstance().save(app);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces webApps with a fresh list from the DAO and hands it to the adapter.
     */
    void reloadWebApps() {
        webApps = WebAppDao.getInstance().listAll();
        adapter.setItems(webApps);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //从文件导入
        if(data != null){
            // Only request 10002 with RESULT_OK is handled as a file import; other results go to
            // the superclass.
            if(requestCode == 10002 && resultCode == Activity.RESULT_OK){
                Uri uri = data.getData();
                WebAppImporter.getInstance().importFrom(uri);
                reloadWebApps();
            }else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_app);

        toolbar = (BarView) findViewById(R.id.wav_bar);
        webAppListView = (ListView) findViewById(R.id.wav_list);

        setToolbarTitle(R.string.web_app_title);

        toolbar.setExtraButton(R.drawable.ic_cloud, new CloudClickListener(this));
        toolbar.setActionButton(R.drawable.ic_menu_more, new MenuClickListener(this));

        webApps = WebAppDao.getInstance().listAll();
        adapter = new WebAppAdapter(this,webApps,this);
        webAppListView.setAdapter(adapter);

        webAppListView.setOnItemClickListener(new WebAppClickListener(this));
        webAppListView.setOnItemLongClickListener(new WebAppLongClickListener(this));

        //异步加载更新
        HashMap<String, String> versions = new HashMap<>();
        for (WebApp webApp : webApps) {
            versions.put(String.valueOf(webApp.id),String.valueOf(webApp.version));
        }
        new UpdateCheckTask(this).execute(versions);
    }

    @Override
    public void onResume() {
        super.onResume();
        //刷新
        if (AppRefresher.getInstance().needsRefresh() && webApps != null) {
            reloadWebApps();
        }
    }

}
