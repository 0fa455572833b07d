/*
 * Opens each settings screen with its own intent and checks its effect the way a user reaches it:
 * tapping rows, answering input dialogs through answer(), and reading the stored result back from
 * the DAOs and settings singletons. setUp resets the DAOs and PendingFlags, so counts start from
 * the test's own records. Some checks span screens: leaving the block list must start the block
 * settings, and leaving the advanced settings must leave flags for the browser to consume.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import cn.zalnevik.App;
import cn.zalnevik.TestDb;
import cn.zalnevik.activity.HostSettingActivity;
import cn.zalnevik.bean.BlockRecord;
import cn.zalnevik.browser.R;
import cn.zalnevik.browser.adblock.PendingFlags;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.helper.dao.BlockRecordDao;
import cn.zalnevik.helper.dao.HostDao;
import cn.zalnevik.model.CustomItem;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.DisplaySettings;
import cn.zalnevik.storage.StorageDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screens started as the user starts them: rows clicked, dialogs answered.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts with empty tables and no pending flags, so the counts and consume
        // checks see only what it did.
        TestDb.resetSingletons(BlockRecordDao.class, HostDao.class, StorageDao.class,
                UserAgentDao.class, PendingFlags.class);
    }

    private static Intent open(Class<?> screen) {
        return new Intent(App.getAppContext(), screen);
    }

    /**
     * Fills the dialog's first input, and the second only when second is not null, then confirms
     * and drains the looper so the stored result is visible; the dialog is returned for further
     * checks.
     */
    private static AlertDialog answer(String first, String second) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input)).setText(first);
        if (second != null) {
            ((EditText) dialog.findViewById(R.id.dialog_second_input)).setText(second);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void blockListRemovesRecordsAndSettingScreenRefreshes() {
        BlockRecordDao dao = BlockRecordDao.getInstance();
        // Two records for a.com and one for b.com; the list opened for a.com shows only its two.
        dao.addRecord("a.com", "||ads.example^", 1);
        dao.addRecord("a.com", "/banner/", 1);
        dao.addRecord("b.com", "/banner/", 1);
        ActivityController<BlockListActivity> c = Robolectric.buildActivity(BlockListActivity.class,
                open(BlockListActivity.class).putExtra("key", "a.com")).setup();
        BlockListActivity list = c.get();
        ListView view = (ListView) list.findViewById(R.id.blv_list);
        assertEquals(2, view.getAdapter().getCount());

        // the row's delete button removes that one record
        int ads = ((BlockRecord) list.blockedItems.get(0)).getRule().startsWith("||") ? 0 : 1;
        view.getChildAt(ads).findViewById(R.id.block_remove).performClick();
        assertEquals("/banner/", dao.listByHost("a.com").get(0).getRule());

        // tapping the other asks; with its rule ticked it goes from every host
        shadowOf(view).populateItems();
        // populateItems has just laid the rows out again, so child 0 is the remaining /banner/
        // record; ticking dialog_choice widens removal to every host, taking b.com's record too,
        // so listAll ends empty.
        view.performItemClick(view.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.dialog_choice).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, view.getAdapter().getCount());
        assertEquals(0, dao.listAll().size());

        // a rotation recreates the list and opens nothing; leaving after it still reopens
        // the block settings with the extra they read
        c.recreate();
        assertNull(shadowOf(list).getNextStartedActivity());
        // Destroying the list starts BlockSettingActivity; that intent is reused both to build the
        // screen and for newIntent below.
        c.pause().stop().destroy();
        Intent next = shadowOf(list).getNextStartedActivity();
        ActivityController<BlockSettingActivity> s =
                Robolectric.buildActivity(BlockSettingActivity.class, next).setup();
        ListView groups = (ListView) s.get().findViewById(R.id.bsv_list);
        int before = groups.getAdapter().getCount();
        dao.addRecord("c.com", "/pop/", 1);
        // The record added after the screen was built appears only once newIntent refreshes the
        // groups, raising the count by one for c.com.
        s.newIntent(next);
        assertEquals(before + 1, groups.getAdapter().getCount());
    }

    @Test
    public void siteSettingsStoreForbidAppAndRule() {
        // The screen is opened for the host news.a.com, while the forbid flag is read back with a
        // full page URL on that host.
        HostSettingActivity host = Robolectric.buildActivity(HostSettingActivity.class,
                open(HostSettingActivity.class).putExtra("key", "news.a.com")).setup().get();
        // BrowserActivity asks with the page URL
        assertFalse(StorageDao.getInstance().contains("https://news.a.com/x", "forbid_app"));
        host.findViewById(R.id.hssv_forbid_app).performClick();
        assertTrue(StorageDao.getInstance().contains("https://news.a.com/x", "forbid_app"));

        // the rule list offers a new rule; it is kept for the site's domain
        host.findViewById(R.id.hssv_rule).performClick();
        // The first item offers a new rule; the rule entered is stored under a.com, the site's
        // domain, not under news.a.com.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answer("阅读", null);
        assertEquals("阅读", HostDao.getInstance().getRule("a.com"));

        host.findViewById(R.id.hssv_ua).performClick();
        // The user agent row must start UaSettingActivity.
        assertEquals(UaSettingActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userAgentAddedIsOfferedAndEditFollowsSelection() {
        UaSettingActivity ua = Robolectric.buildActivity(UaSettingActivity.class).setup().get();
        ViewGroup bar = (ViewGroup) ua.findViewById(R.id.ua_setting_bar);
        // The fourth child of the bar opens the add dialog; after the first answer the list holds
        // three entries, and the second add lands at index 3.
        bar.getChildAt(3).performClick();
        answer("平板", "");
        assertEquals(3, UserAgentDao.getInstance().listAll(true).size());
        bar.getChildAt(3).performClick();
        answer("平板", "Mozilla/5.0 (Tablet)");
        CustomItem added = UserAgentDao.getInstance().listAll(true).get(3);
        assertEquals("平板", added.title);

        // The added entry is made current before row 0 is clicked; the edit must change that
        // entry, so type 1 still holds one entry and the current user agent reads the new string.
        AppSettings.getInstance().setUserAgentId(added.id);
        ListView list = (ListView) ua.findViewById(R.id.ua_setting_list);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        answer("平板", "Mozilla/5.0 (Pad)");
        assertEquals(1, UserAgentDao.getInstance().listByType(1).size());
        assertEquals("Mozilla/5.0 (Pad)", AppSettings.getInstance().getUserAgent(null));
    }

    @Test
    public void advancedRowsAreReadBackAndLeavingAsksBrowserToUpdate() {
        ActivityController<AdvanceSettingActivity> c =
                Robolectric.buildActivity(AdvanceSettingActivity.class).setup();
        AdvanceSettingActivity adv = c.get();
        boolean fullscreen = AppSettings.getInstance().isFullscreen();
        adv.findViewById(R.id.enableFullscreen).performClick();
        // The row toggles the stored value, so it is read back as the opposite of what it was.
        assertEquals(!fullscreen, AppSettings.getInstance().isFullscreen());
        adv.findViewById(R.id.downloaderList).performClick();
        // The third item in the downloader list is stored as its package string.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("com.dv.adm.pay", DisplaySettings.getInstance().getDownloader());
        // Leaving the screen sets the pending flags; each consume must return true, so the browser
        // reloads and lays out again.
        c.pause().stop().destroy();
        assertTrue(PendingFlags.getInstance().consumeReload());
        assertTrue(PendingFlags.getInstance().consumeLayoutChanged());
    }

    @Test
    public void settingRowsStartTheirScreens() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // rows and screens are parallel arrays: the row at index i must start the screen at index
        // i.
        int[] rows = {R.id.setting_adb, R.id.setting_block, R.id.setting_ua, R.id.setting_advance};
        Class<?>[] screens = {AdbSettingActivity.class, BlockSettingActivity.class,
                UaSettingActivity.class, AdvanceSettingActivity.class};
        for (int i = 0; i < rows.length; i++) {
            View row = settings.findViewById(rows[i]);
            row.performClick();
            // getNextStartedActivity takes the intent off the queue, so each round sees only the
            // intent from its own click.
            assertEquals(screens[i].getName(),
                    shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
