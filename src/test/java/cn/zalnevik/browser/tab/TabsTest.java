/*
 * Robolectric tests that drive the tab model (TabList and Tab) the way the activity does, then
 * check the current page, the tab rows built by TabAdapter, saving and loading through
 * TabStateStore, address-bar input, and the BookmarkManager folder and shortcut store. The helpers
 * addTab and addPage repeat the activity's steps: each tab owns a ViewPager and a TabPagerAdapter
 * over one page list, and the tab's index points at its current page. The database-backed
 * singletons are reset before every test, so records written by one test never show up in another.
 */
package cn.zalnevik.browser.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.zalnevik.TestDb;
import cn.zalnevik.bean.SuggestItem;
import cn.zalnevik.browser.R;
import cn.zalnevik.browser.action.TabStateStore;
import cn.zalnevik.browser.adapter.TabAdapter;
import cn.zalnevik.browser.adapter.TabPagerAdapter;
import cn.zalnevik.browser.adblock.BookmarkManager;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.browser.view.AddressBar;
import cn.zalnevik.data.ShortcutSync;
import cn.zalnevik.database.RecordDao;
import cn.zalnevik.jsbridge.BrowserWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tab model, tab rows, saved tabs, address-bar input, bookmarks and shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * Built and set up once per test instance; every view here is created against this activity,
     * and calling setContentView on it attaches a view so a ViewPager fills itself.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Mocked callback that records calls; the tests check which callback methods the views invoke
     * and with which arguments.
     */
    private final BrowserCallback callback = mock(BrowserCallback.class);

    @Before
    public void reset() throws Exception {
        // RecordDao and ShortcutSync are singletons; resetting them lets each test start from
        // empty stores, which assertions such as getFolders().isEmpty() rely on.
        TestDb.resetSingletons(RecordDao.class, ShortcutSync.class);
    }

    /** BrowserActivity.addTab: an empty tab with its own pager */
    private Tab addTab(TabList list) {
        Tab tab = new Tab();
        // The same list goes to both the adapter and the tab, so pages later added through
        // tab.getPages() are what the pager shows after notifyDataSetChanged.
        List<BrowserWebView> pages = new ArrayList<>();
        TabPagerAdapter navigator = new TabPagerAdapter(pages);
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(navigator);
        // Index -1 means no current page yet; with it, currentWebView returns null and
        // currentPageIndex reports -1, as the first test asserts.
        tab.setIndex(-1);
        tab.setPages(pages);
        tab.setNavigator(navigator);
        tab.setView(pager);
        list.tabs.add(tab);
        return tab;
    }

    /** BrowserActivity.addPage: the page becomes the tab's current one */
    private BrowserWebView addPage(Tab tab, String url, String title) {
        BrowserWebView page = new BrowserWebView(activity);
        page.setShowUrl(url);
        page.setTitle(title);
        // The index is raised by one as the page is appended at the end, so it always names the
        // last position: -1 becomes 0 for the first page, 0 becomes 1 for the second.
        tab.setIndex(tab.getIndex() + 1);
        tab.getPages().add(page);
        ViewPager pager = (ViewPager) tab.getView();
        // Clears the pager's children before the adapter change is announced, as the activity
        // does, and then jumps to the last page without animation.
        pager.removeAllViews();
        tab.getNavigator().notifyDataSetChanged();
        pager.setCurrentItem(tab.getPages().size() - 1, false);
        return page;
    }

    /**
     * Measures and lays out a view at exactly 200 by 200 pixels so a ViewPager attaches the child
     * view of its current item, which the getParent and indexOfChild checks need.
     */
    private static void layout(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        view.layout(0, 0, 200, 200);
    }

    @Test
    public void tabModelAddsSwitchesAndRemoves() {
        TabList list = new TabList();
        ViewPager tabPager = new ViewPager(activity);
        tabPager.setAdapter(list.navigator);
        // a ViewPager fills itself only when attached
        activity.setContentView(tabPager);

        Tab first = addTab(list);
        assertNull(list.currentWebView());
        addPage(first, "http://a.test/", "A");
        BrowserWebView a2 = addPage(first, "http://a.test/2", "A2");
        Tab second = addTab(list);
        BrowserWebView b = addPage(second, "http://b.test/", "B");
        // list.current has not moved yet, so the current page is tab A's page at index 1, A2, even
        // though tab B was added later.
        assertSame(a2, list.currentWebView());
        assertEquals(1, list.currentPageIndex());

        // switchTab
        list.current = 1;
        list.reload();
        tabPager.setCurrentItem(1);
        layout(tabPager);
        assertSame(b, list.currentWebView());
        assertTrue(tabPager.indexOfChild(second.getView()) >= 0);
        layout(second.getView());
        assertSame(b.getParent(), second.getView());

        // closeTab of a tab before the current one
        list.removeTab(0);
        list.current--;
        list.reload();
        assertSame(b, list.currentWebView());
        // Once the last tab is gone there is no page, which shows up as a null view and page index
        // -1.
        list.removeCurrent();
        assertNull(list.currentWebView());
        assertEquals(-1, list.currentPageIndex());
    }

    @Test
    public void tabRowShowsPageAndCloseButtonClosesItsTab() {
        TabList list = new TabList();
        addPage(addTab(list), "http://a.test/", "A");
        addPage(addTab(list), "http://b.test/", "B");
        // Row 1 shows the title of tab B's current page.
        TabAdapter adapter = new TabAdapter(activity, list.tabs, callback);
        View row = adapter.getView(1, null, new FrameLayout(activity));
        assertEquals("B", ((TextView) row.findViewById(R.id.h_tab_item_title)).getText().toString());
        // The close button reports the row's tab position to the callback, not a page.
        row.findViewById(R.id.h_tab_item_close).performClick();
        verify(callback).closeTab(1);
        // the row recycled for a tab with no page yet shows nothing of tab B and closes its own tab
        addTab(list);
        // The row is passed back as convertView, so getView must clear B's title and rebind the
        // close button; verifying closeTab(2) catches a listener still bound to position 1.
        adapter.getView(2, row, new FrameLayout(activity));
        assertEquals("", ((TextView) row.findViewById(R.id.h_tab_item_title)).getText().toString());
        row.findViewById(R.id.h_tab_item_close).performClick();
        verify(callback).closeTab(2);
    }

    @Test
    public void savedTabsComeBackInANewStore() {
        TabList list = new TabList();
        Tab first = addTab(list);
        addPage(first, "http://a.test/", "A");
        addPage(first, "http://a.test/2", "A2");
        // Moves tab A back to its first page, so the saved state records page 0 as current while
        // keeping both entries.
        first.setIndex(0);
        addPage(addTab(list), "http://b.test/", "B");
        list.current = 1;
        new TabStateStore().saveState(list);

        // Loading with a fresh TabStateStore shows that the state lives outside the store object.
        TabGroup root = new TabStateStore().loadState();
        // root.index is the current tab and each group's index is that tab's current page; entries
        // keep the url as key and the title as value, in page order.
        assertEquals(1, root.index);
        assertEquals(2, root.items.size());
        ItemGroup group = root.items.get(0);
        assertEquals(0, group.index);
        assertEquals("http://a.test/2", group.entries.get(1).key);
        assertEquals("A2", group.entries.get(1).value);
        assertEquals("B", root.items.get(1).entries.get(0).value);
    }

    private void type(EditText input, String text) {
        // Sets the text and then sends only an Enter key-down, which is what submits the
        // address-bar input.
        input.setText(text);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void addressBarLoadsTypedUrlAndSearchesWordsWithChosenEngine() {
        AddressBar bar = new AddressBar(activity, callback, true);
        bar.setListener(mock(AddressBar.AddressBarListener.class));
        activity.setContentView(bar);
        // Edit mode is entered before typing so the input field is the one that handles Enter.
        bar.enterEditMode();
        EditText input = (EditText) bar.findViewById(R.id.address_url);

        // on the start page (no url) an address still loads as it is
        type(input, "example.test/a");
        verify(callback).openUrlInCurrent("http://example.test/a");

        // the engine menu: second entry
        bar.findViewById(R.id.back_btn).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView().findViewById(R.id.options_list)).getChildAt(1).performClick();
        // Words with a space are searched: the query is form-encoded with the space as a plus into
        // the chosen engine's URL, and the query is stored as a type-1 record.
        type(input, "hello world");
        verify(callback).openUrlInCurrent("https://www.sogou.com/web?query=hello+world");
        assertTrue(RecordDao.getInstance().hasRecord(1, "hello world"));
    }

    @Test
    public void bookmarksFoldersAndShortcutsRoundTrip() {
        BookmarkManager manager = BookmarkManager.getInstance();
        // A folder is a record whose url is meta:bookmark/ followed by its name; a bookmark names
        // its folder by title in the third argument.
        manager.addRecord("meta:bookmark/News", "News", "", 1);
        manager.addRecord("http://a.test/", "A", "News", 2);
        assertEquals("News", manager.getFolders().get(0).getTitle());
        assertEquals("A", manager.loadItems("meta:bookmark/News").get(0).getTitle());

        // renaming a folder keeps its bookmarks; removing it removes them
        manager.renameFolder("meta:bookmark/News", "Daily");
        assertEquals("A", manager.loadItems("meta:bookmark/Daily").get(0).getTitle());
        manager.removeRecord("meta:bookmark/Daily");
        assertTrue(manager.getFolders().isEmpty());
        assertNull(manager.getBookmark("http://a.test/"));

        manager.addDefaultShortcuts();
        assertEquals("百度", manager.getShortcut("https://m.baidu.com/").getTitle());
        List<SuggestItem> shortcuts = manager.getShortcuts();
        // The list from getShortcuts ends with a meta:add entry.
        assertEquals("meta:add", shortcuts.get(shortcuts.size() - 1).getUrl());
        String firstUrl = shortcuts.get(0).getUrl();
        // a new order is kept; the "add" entry is not stored
        Collections.reverse(shortcuts);
        manager.saveShortcuts(shortcuts);
        List<SuggestItem> saved = manager.getShortcuts();
        assertEquals(shortcuts.size(), saved.size());
        assertEquals(firstUrl, saved.get(saved.size() - 2).getUrl());
    }
}
