/*
 * Acts on the plugin picked from a row menu, looked up by the position captured when the menu
 * opened; indexes outside 0 to 2 do nothing.
 */
package cn.zalnevik.browser.activity;

import cn.zalnevik.bean.WebApp;
import cn.zalnevik.helper.dao.WebAppDao;
import cn.zalnevik.view.OptionsPopup;

/**
 * 插件菜单：详情页、上传到共享列表、删除
 */
class WebAppMenuListener implements OptionsPopup.ItemSelectListener {
    private final WebAppActivity activity;
    private final int position;

    WebAppMenuListener(WebAppActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onItemSelected(int index) {
        WebApp app = activity.webApps.get(position);
        switch (index) {
            case 0:
                WebAppActivity.openDetails(activity, position);
                break;
            case 1:
                WebAppActivity.confirmUpload(activity, app);
                break;
            case 2:
                // Deletes by id and reloads, so activity.webApps and later positions match the
                // rows on screen.
                WebAppDao.getInstance().delete(app.id);
                activity.reloadWebApps();
                break;
        }
    }
}
