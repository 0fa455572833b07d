/*
 * Acts on the resource picked from a row menu, looked up by the position captured when the menu
 * opened.
 */
package cn.zalnevik.browser.activity;

import cn.zalnevik.database.ResourceDao;
import cn.zalnevik.view.OptionsPopup;
import cn.zalnevik.webapp.model.WebAppResource;

/**
 * 资源菜单：编辑（保存后打开代码编辑）、编辑代码、复制地址、删除
 */
class StyleMenuListener implements OptionsPopup.ItemSelectListener {
    private final WebAppEditActivity activity;
    private final int position;

    StyleMenuListener(WebAppEditActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onItemSelected(int index) {
        WebAppResource item = activity.styleItems.get(position);
        switch (index) {
            case 0:
                // Opens the dialog as type 0, so confirming it saves the resource as text.
                WebAppEditActivity.showResourceDialog(activity, item, 0, null);
                break;
            case 1:
                WebAppEditActivity.startCodeEditor(activity, item.url);
                break;
            case 2:
                WebAppEditActivity.copyText(activity, item.url);
                break;
            case 3:
                // After the delete, the list is rebuilt through reloadStyleList so that positions
                // match activity.styleItems again.
                ResourceDao.getInstance().deleteById(item.id);
                activity.reloadStyleList();
                break;
        }
    }
}
