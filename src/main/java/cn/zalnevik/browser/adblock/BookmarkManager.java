/*
 * Manages bookmarks, bookmark folders and shortcuts as typed RecordDao records, and mirrors
 * bookmark and folder changes to ShortcutSync. The folder tree lives entirely in the icon field.
 * loadItems lists a folder by matching its title, renameFolder rewrites that title across the
 * children, and removeFolderItem deletes by it. Shortcuts keep no explicit position, so their
 * order comes only from their stored time. saveShortcuts and addDefaultShortcuts give consecutive
 * items times one millisecond apart, and getShortcuts sorts by time ascending, then hides
 * configured URLs and appends an add entry.
 */
package cn.zalnevik.browser.adblock;

import android.text.TextUtils;

import cn.zalnevik.R;
import cn.zalnevik.bean.SuggestItem;
import cn.zalnevik.constant.IconUrls;
import cn.zalnevik.data.ShortcutSync;
import cn.zalnevik.database.RecordDao;
import cn.zalnevik.settings.AppConfig;
import cn.zalnevik.data.settings.BrowserSettings;
import cn.zalnevik.io.AppFlags;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.UrlSchemes;
import cn.zalnevik.io.UrlUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Record types used here: 3 bookmark, 4 shortcut, 5 bookmark folder. Bookmark children store the
 * parent folder's title in their icon field.
 */
public class BookmarkManager {
    /**
     * Created lazily by getInstance; volatile so the double-checked lock there never hands out a
     * partly built object.
     */
    private static volatile BookmarkManager instance;
    private BookmarkManager(){

    }

    public static BookmarkManager getInstance(){
        if(instance==null){
            synchronized (BookmarkManager.class){
                if(instance==null){
                    instance = new BookmarkManager();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the bookmark with the caller's time, then passes the same values to ShortcutSync.
     */
    private void addBookmarkItem(String url, String title, String icon, long time){
        RecordDao.getInstance().addRecordAt(3, url, title, icon, time);
        ShortcutSync.getInstance().addRecord(3, url, title, icon, time, true);
    }

    private void addFolderItem(String url, String title, String icon, long time){
        RecordDao.getInstance().addRecordAt(5, url, title, icon, time);
        ShortcutSync.getInstance().addRecord(5, url, title, icon, time, true);
    }

    /**
     * The record is fetched first so ShortcutSync receives the stored title, icon and time; an
     * unknown URL changes nothing.
     */
    private void removeBookmarkItem(String url){
        SuggestItem item = RecordDao.getInstance().getRecord(3, url);
        if(item!=null){
            RecordDao.getInstance().deleteRecord(3, url);
            ShortcutSync.getInstance().removeRecord(
                    3,
                    item.url, item.title, item.icon, item.time, false
            );
        }
    }

    private void clearShortcuts(){
        // 删除掉type为4的所有记录
        RecordDao.getInstance().deleteByType(4);
    }

    /**
     * Also deletes the records whose icon equals this folder's title, its direct children.
     */
    private void removeFolderItem(String url){
        SuggestItem item = RecordDao.getInstance().getRecord(5, url);
        if(item!=null){
            ShortcutSync.getInstance().removeByUrl(url);
            RecordDao.getInstance().deleteRecord(5, url);
            // The fetched record's title, not its URL, is the key children carry; a folder titled
            // "Work" removes the records deleteByIcon matches for "Work".
            String folder = item.getTitle();
            RecordDao.getInstance().deleteByIcon(folder);
        }
    }

    // 获取类型为3的记录
    public SuggestItem getBookmark(String url){
        return RecordDao.getInstance().getRecord(3, url);
    }

    // 删除item
    public void removeItem(int type, String url){
        // Works for any type, shortcuts included; ShortcutSync gets the stored fields, and an
        // unknown type/URL pair does nothing.
        SuggestItem obj = RecordDao.getInstance().getRecord(type, url);
        if(obj!=null){
            RecordDao.getInstance().deleteRecord(type, url);
            ShortcutSync.getInstance().removeRecord(
                    type, obj.url, obj.title, obj.icon, obj.time, false
            );
        }
    }

    // 添加记录，类型4为快捷方式
    public void addItem(int type, String url, String title, String icon){
        // Type 4 goes through insertShortcut with the current time, so a missing icon gets a
        // random colour; other types go to RecordDao.addRecord without a time and without
        // ShortcutSync.
        if(type==4) {
            if (TextUtils.isEmpty(icon)) {
                this.addShortcutWithoutIcon(url, title);
            } else {
                this.addShortcut(url, title, icon);
            }
        } else {
            RecordDao.getInstance().addRecord(type, url, title, icon);
        }
    }

    // 将原来的title改为新的
    public void renameFolder(String url, String title){
        SuggestItem item = RecordDao.getInstance().getRecord(5, url);
        if(item!=null){
            // Children are re-pointed first by swapping the old title for the new one in icon
            // fields. The folder record is then deleted and re-added under a URL built from the
            // new title, keeping its time and its own icon, which is its parent's title. Renaming
            // "A" to "B" stores "meta:bookmark/" plus UrlUtils.encodeUrl("B"), which loadItems
            // turns back into "B". ShortcutSync receives the record as it was before the rename.
            String oldTitle = item.getTitle();
            // 需要替换所有文本
            RecordDao.getInstance().replaceIcon(oldTitle, title);
            RecordDao.getInstance().deleteRecord(5, url);
            String meta = "meta:bookmark/"+UrlUtils.encodeUrl(title);
            long time = item.getTime();
            String parentId = item.getIcon();
            RecordDao.getInstance().addRecordAt(5, meta, title, parentId, time);
            ShortcutSync.getInstance().renameRecord(title, item);
        }
    }

    public void addShortcut(String url, String title, String icon){
        // A shortcut added singly takes the current time, which places it after earlier shortcuts
        // in getShortcuts.
        insertShortcut(url, title, icon, System.currentTimeMillis());
    }

    /**
     * isShortcut on the first argument decides between folder (5) and bookmark (3).
     */
    public void addRecord(String url, String title, String folder, long time){
        // The folder argument goes into the icon field, which is how the record joins that folder;
        // "" puts it at the root as loadItems reads it.
        if(UrlUtils.isShortcut(url)){
            this.addFolderItem(url, title, folder, time);
        } else {
            this.addBookmarkItem(url, title, folder, time);
        }
    }

    // 删除掉type为4的所有记录，然后插入这些记录
    public void saveShortcuts(List<SuggestItem> items){
        // Replaces the whole shortcut set: every type-4 row is cleared before any insert, so a
        // failure partway leaves only the items already inserted.
        this.clearShortcuts();
        long time = System.currentTimeMillis();
        for(int i=0; i<items.size(); i++){
            SuggestItem item = items.get(i);
            String url = item.getUrl();
            if(UrlSchemes.isMetaUrl(url)){
                continue;
            }
            // Each item gets time plus its index, so list order survives the time sort. With time
            // T, items [a, meta URL, c] store a at T and c at T+2, and the skipped entry leaves a
            // gap.
            this.insertShortcut(url, item.getTitle(), item.getIcon(), i+time);
        }
    }

    // 加载指定文件夹下的记录，类型3用书签图标，类型5用文件夹图标
    public List<SuggestItem> loadItems(String title){
        // Root requests (null, "" or the bare "meta:bookmark") become "", so root items are those
        // with an empty icon; "meta:bookmark/Work" is cut after the slash and passed to decodeUrl.
        if(TextUtils.isEmpty(title)||"meta:bookmark".equals(title)){
            title = "";
        } else if(title.startsWith("meta:bookmark")){
            title = UrlUtils.decodeUrl(title.substring("meta:bookmark".length()+1));
        }
        List<SuggestItem> items = RecordDao.getInstance().listByIcon(title);
        // On the returned objects the parent title in the icon field is replaced by a display
        // icon, so these objects should not be written back as they are.
        for(SuggestItem item : items){
            if(item.getType()==3){
                item.setIcon(IconUrls.bookmarkIcon);
            } else if(item.getType()==5){
                item.setIcon(IconUrls.folderIcon);
            }
        }
        return items;
    }

    // 清空类型为3和5的所有记录
    public void  clearAll(){
        // ShortcutSync is cleared before the local deletes; shortcuts (type 4) are left in place.
        ShortcutSync.getInstance().clearAll();

        RecordDao.getInstance().deleteByType(3);
        RecordDao.getInstance().deleteByType(5);

    }

    // 没有提供图标的情况
    public void addShortcutWithoutIcon(String url, String title){
        this.addShortcut(url, title, null);
    }

    // 插入一个快捷方式，如果没有图标，随机取个背景颜色
    public void insertShortcut(String url, String title, String icon, long time){
        // A missing icon becomes one of six colour strings, index floor(random × 6) in 0..5; a
        // supplied icon is stored unchanged.
        if(TextUtils.isEmpty(icon)){
            String[] colors = {
                    "#00A2E8", "#FF7F24", "#3F48CC", "#A349A4", "#22B14C", "#ED1C24"
            };
            icon = colors[(int)(Math.random()*colors.length)];
        }
        RecordDao.getInstance().addRecordAt(4, url, title, icon, time);
    }

    /**
     * 判断记录是否存在
     */
    public boolean containsItem(int type, String url){
        return RecordDao.getInstance().hasRecord(type, url);
    }

    /**
     * 返回类型为5的所有记录
     */
    public List<SuggestItem> getFolders(){
        return RecordDao.getInstance().listByType(5);
    }

    // 删除单个记录
    public void removeRecord(String url){
        // Uses the same UrlUtils.isShortcut test as addRecord, so a URL is removed as the kind it
        // was added as.
        if(UrlUtils.isShortcut(url)){
            removeFolderItem(url);
        } else {
            removeBookmarkItem(url);
        }
    }

    // 获取单个快捷方式
    public SuggestItem getShortcut(String url){
        return RecordDao.getInstance().getRecord(4, url);
    }

    /**
     * Builds the display list: type-4 records in ascending time, minus URLs hidden by the current
     * configuration, plus an optional add entry.
     */
    public List<SuggestItem> getShortcuts(){
        List<SuggestItem> items = RecordDao.getInstance().listByType(4);
        // 按时间升序排列
        Collections.sort(items, new Comparator(){
            @Override
            public int compare(Object o1, Object o2) {
                SuggestItem item1 = (SuggestItem) o1;
                SuggestItem item2 = (SuggestItem) o2;
                // Collections.sort is stable, so shortcuts with equal times keep the order
                // listByType returned.
                if(item1.getTime()>item2.getTime()){
                    return 1;
                } else if(item1.getTime()==item2.getTime()){
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        // 按配置隐藏资源列表中的页面
        if(AppConfig.getInstance().isAudit()){
            // Audit mode takes precedence over play mode, so at most one hide list applies. The
            // loop walks from the end so that items.remove(i) only shifts entries it has already
            // checked.
            String[] arr = ResourceUtils.getStringArray(R.array.bookmarks);
            HashSet<String> set = new HashSet<>(Arrays.asList(arr));
            for(int i=items.size()-1; i>=0; i--){
                String url = items.get(i).getUrl();
                if(set.contains(url)){
                    items.remove(i);
                }
            }
        } else if(AppConfig.getInstance().isPlay()){
            String[] arr = ResourceUtils.getStringArray(R.array.bookmarks0);
            HashSet<String> set = new HashSet<>(Arrays.asList(arr));
            for(int i=items.size()-1; i>=0; i--){
                String url = items.get(i).getUrl();
                if(set.contains(url)){
                    items.remove(i);
                }
            }
        }

        // 追加"添加快捷方式"入口
        if(BrowserSettings.getInstance().isShowAdd()){
            // Built after sorting and filtering, so the add entry is always last; it is not
            // stored, and its URL is the fixed "meta:add".
            SuggestItem item  = new SuggestItem();
            item.setUrl("meta:add");
            item.setTitle(ResourceUtils.getString(R.string.add_shortcut_title));
            item.setIcon(IconUrls.addIcon);
            item.setType(4);
            items.add(item);
        }
        return items;
    }

    public void addDefaultShortcuts(){
        String[] titles, urls, icons;
        // Lite and beta editions use their own arrays. The three arrays are read in parallel by
        // index, so urls and icons need at least as many entries as titles.
        if(AppFlags.isLiteEdition()||AppFlags.isBetaEdition()){
            titles = ResourceUtils.getStringArray(R.array.lite_shortcut_titles);
            urls = ResourceUtils.getStringArray(R.array.lite_shortcut_urls);
            icons = ResourceUtils.getStringArray(R.array.lite_shortcut_icons);
        } else {
            titles = ResourceUtils.getStringArray(R.array.shortcut_titles);
            urls = ResourceUtils.getStringArray(R.array.shortcut_urls);
            icons = ResourceUtils.getStringArray(R.array.shortcut_icons);
        }
        long baseTime = System.currentTimeMillis();
        // Each default gets baseTime + i (T, T+1, T+2, …), so getShortcuts shows them in resource
        // order.
        for(int i=0; i<titles.length; i++){
            this.insertShortcut(urls[i], titles[i], icons[i], baseTime);
            baseTime += 1;
        }
    }
}
