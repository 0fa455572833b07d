/*
 * Robolectric tests that write through each DAO singleton and read back from the same database
 * behind App.getDatabase(), checking the rules each store keeps. These cover the enabled flag and
 * de-duplication of ad rules, the reading position and cascading delete of books, history
 * filtering and folder lookup in records, and required ids on resource import. They also cover
 * insertion order and JSON export of tasks, built-in user agents, and host-keyed storage. Every
 * singleton is reset before each test, so rows never carry over.
 */
package cn.zalnevik.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.zalnevik.App;
import cn.zalnevik.TestDb;
import cn.zalnevik.bean.Book;
import cn.zalnevik.bean.SuggestItem;
import cn.zalnevik.browser.tab.AdRule;
import cn.zalnevik.meta.info.MetaInfo;
import cn.zalnevik.model.CustomItem;
import cn.zalnevik.reader.bean.Chapter;
import cn.zalnevik.storage.StorageDao;
import cn.zalnevik.webapp.model.WebAppResource;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each DAO's write-then-read round trip through App.getDatabase(), with the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    @Before
    public void setUp() throws Exception {
        // Fresh instances of every DAO over an empty database for each test.
        TestDb.resetSingletons(AdRuleDao.class, BookDao.class, CatalogDao.class, RecordDao.class,
                ResourceDao.class, TaskDao.class, UserAgentDao.class, StorageDao.class);
    }

    @Test
    public void adbRulesEnableAndDisable() {
        AdRuleDao dao = AdRuleDao.getInstance();
        dao.insert("url-intercepted", "a.com", "||ads.a.com^", "user");
        dao.insert("css-selector", "b.com", "b.com##.ad", "user");
        // Rules are disabled by their content, not by host, and getEnabledRules returns only the
        // contents of enabled rules.
        dao.setEnabled("||ads.a.com^", false);
        assertEquals(Arrays.asList("b.com##.ad"), dao.getEnabledRules());
        AdRule rule = dao.queryWhere("host", "a.com").get(0);
        assertEquals("||ads.a.com^", rule.content);
        assertFalse(rule.enabled);
        // inserting the same rule again enables it and keeps one row
        dao.insert("url-intercepted", "a.com", "||ads.a.com^", "user");
        assertEquals(2, dao.getAll().size());
        assertTrue(dao.getEnabledRules().contains("||ads.a.com^"));
        // deleteWhere takes a column name and a value, while exists looks a rule up by its
        // content.
        dao.deleteWhere("host", "b.com");
        assertFalse(dao.exists("b.com##.ad"));
    }

    @Test
    public void bookKeepsChapterAndPositionAndCascadesCatalog() throws Exception {
        Book book = new Book();
        book.setUrl("file:///sdcard/a.txt");
        book.setName("A");
        BookDao.getInstance().saveBook(book);
        // The book id is the hash of its url, and catalog rows and lookups use that id.
        int id = "file:///sdcard/a.txt".hashCode();
        Chapter one = new Chapter();
        one.setTitle("第一章");
        one.setPosition(0);
        Chapter two = new Chapter();
        two.setTitle("第二章");
        two.setPosition(1);
        CatalogDao.getInstance().replaceCatalog(id, Arrays.asList(one, two));

        // the reader saves (chapter, offset); a later saveBook must keep both where they were
        BookDao.getInstance().updatePosition(1, 250, id);
        Book read = BookDao.getInstance().getById(id);
        assertEquals(1, read.getChapterIndex());
        assertEquals(250, read.getPosition());
        assertEquals("A", read.getName());
        assertEquals("file:///sdcard/a.txt", read.getNext());
        // Saving the loaded book again must keep chapter 1 and offset 250 rather than reset them.
        BookDao.getInstance().saveBook(read);
        read = BookDao.getInstance().getById(id);
        assertEquals(1, read.getChapterIndex());
        assertEquals(250, read.getPosition());

        assertEquals("第二章", CatalogDao.getInstance().getTitle(id, 1));
        // The catalog is looked up by url, turned into a string and parsed back to count its two
        // chapters.
        JSONArray json = new JSONArray(CatalogDao.getInstance().getCatalogJson("file:///sdcard/a.txt", null).toString());
        assertEquals(2, json.length());
        // Deleting the book also removes its catalog rows.
        BookDao.getInstance().deleteById(id);
        assertNull(BookDao.getInstance().getById(id));
        assertTrue(CatalogDao.getInstance().getByBook(id).isEmpty());
    }

    @Test
    public void recordsPurgeOldHistoryAndDecodeBookmarkFolders() {
        // A timestamp eight days back: 8 × 24 × 3600 × 1000 = 691,200,000 ms; listByType(2) must
        // leave this row out and keep the current one.
        long old = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
        App.getDatabase().execSQL("insert into record(id,time,type,url,title,icon) values(1,?,2,'u','t','')", new Object[]{old});
        App.getDatabase().execSQL("insert into record(id,time,type,url,title,icon) values(2,?,2,'v','t','')", new Object[]{System.currentTimeMillis()});
        RecordDao dao = RecordDao.getInstance();
        assertEquals(1, dao.listByType(2).size());

        // Two bookmarks in a folder whose name has a space and non-ASCII characters; the second
        // one has an empty title.
        dao.addRecordAt(3, "https://a.com/", "A", "新 文件夹", 10);
        dao.addRecordAt(3, "https://b.com/", "", "新 文件夹", 11);
        // The lookup uses meta:bookmark/ plus the folder name in percent-encoded form with a
        // trailing slash, and only the a.com row comes back.
        List<SuggestItem> items = dao.listByIcon("meta:bookmark/" + "%E6%96%B0%20%E6%96%87%E4%BB%B6%E5%A4%B9" + "/");
        assertEquals(1, items.size());
        assertEquals("https://a.com/", items.get(0).getUrl());
        assertEquals("A", dao.getRecord(3, "https://a.com/").getTitle());
    }

    @Test
    public void resourcesRoundTripAndImportNeedsIds() throws Exception {
        ResourceDao dao = ResourceDao.getInstance();
        dao.saveResource(new WebAppResource(7, 3, "https://a.com/a.js", "a.js", "text/javascript", "utf-8", true));
        assertEquals(1, dao.listByAppId(3).size());
        // The export is a JSON array string with the MIME type under the key mime.
        JSONObject exported = new JSONArray(dao.exportJsonByAppId(3)).getJSONObject(0);
        assertEquals("text/javascript", exported.getString("mime"));
        // An import without an id is refused with false; one with id and appid is stored, giving
        // app 3 a second resource.
        assertFalse(dao.importJson("{\"url\":\"x\"}"));
        assertTrue(dao.importJson("{\"id\":8,\"appid\":3,\"url\":\"https://a.com/b.css\"}"));
        assertEquals(2, dao.listByAppId(3).size());
        dao.deleteByAppId(3);
        assertTrue(dao.listByAppId(3).isEmpty());
    }

    @Test
    public void tasksListOldestFirstAndExportFileAndHls() throws Exception {
        TaskDao dao = TaskDao.getInstance();
        dao.saveTask(task("https://a.com/a.zip", "a.zip", 1));
        // The short sleeps give each task a distinct save time, so listAll can return them oldest
        // first.
        Thread.sleep(5);
        dao.saveTask(task("https://a.com/v.m3u8", "v.mp4", 2));
        Thread.sleep(5);
        dao.saveTask(task("https://a.com/page", "page", 3));
        List<MetaInfo> all = dao.listAll();
        assertEquals("https://a.com/a.zip", all.get(0).getUrl());
        assertEquals(1, dao.listByType(2).size());
        // Task ids are the hash of the url.
        MetaInfo found = dao.findById("https://a.com/a.zip".hashCode());
        assertEquals("a.zip", found.getName());
        assertEquals(3, found.getThread());
        // Only two of the three tasks are exported: type 1 as FILE with dir plus name as its path,
        // and type 2 as HLS; the type-3 task is left out.
        JSONArray json = new JSONArray(dao.toJson());
        assertEquals(2, json.length());
        assertEquals("FILE", json.getJSONObject(0).getString("type"));
        assertEquals("/d/a.zip", json.getJSONObject(0).getString("path"));
        assertEquals("HLS", json.getJSONObject(1).getString("type"));
        dao.deleteByUrl("https://a.com/a.zip");
        assertFalse(dao.exists("https://a.com/a.zip".hashCode()));
    }

    private static MetaInfo task(String url, String name, int type) {
        // Every task saves into /d with three threads; only the url, name and type differ.
        MetaInfo info = new MetaInfo();
        info.setUrl(url);
        info.setName(name);
        info.setType(type);
        info.setDir("/d");
        info.setThread(3);
        return info;
    }

    @Test
    public void userAgentsByTypeWithBuiltIns() {
        UserAgentDao dao = UserAgentDao.getInstance();
        dao.saveCustom(1, "UA-1", "One");
        dao.saveCustom(2, "UA-2", "Two");
        dao.saveCustom(1, "a.com", "Site");
        List<CustomItem> ones = dao.listByType(1);
        assertEquals(2, ones.size());
        // A custom entry's id is the hash of the type number followed by the value, here "1" +
        // "UA-1".
        assertEquals(("1" + "UA-1").hashCode(), ones.get(0).id);
        // listAll(true) returns two built-in entries beyond the three custom rows, five in all.
        assertEquals(5, dao.listAll(true).size());
        assertEquals("Site", dao.getTitleFor("a.com"));
        // A host with no custom entry gets the global user-agent title.
        assertEquals(App.getAppContext().getString(cn.zalnevik.browser.R.string.global_ua), dao.getTitleFor("b.com"));
        dao.deleteCustom(ones.get(0).id);
        assertEquals(1, dao.listByType(1).size());
    }

    @Test
    public void storageByHostAndKey() {
        StorageDao dao = StorageDao.getInstance();
        // put accepts a full url and keys it by host, so lookups by a.com find it; getInt also
        // accepts a url.
        dao.put("https://a.com/page", "forbid_app", "true");
        assertTrue(dao.contains("a.com", "forbid_app"));
        dao.putInt("a.com", "zoom", 120);
        assertEquals(120, dao.getInt("https://a.com/x", "zoom"));
        // Both keys are stored as separate rows under host a.com.
        assertEquals(2, dao.queryByColumn("host", "a.com").size());
        dao.putBoolean("a.com", "forbid_app", false);
        // After putBoolean stores false, contains reports false.
        assertFalse(dao.contains("a.com", "forbid_app"));
        // A key never stored reads as 0.
        assertEquals(0, dao.getInt("b.com", "zoom"));
    }
}
