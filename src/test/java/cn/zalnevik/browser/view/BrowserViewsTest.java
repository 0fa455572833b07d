/*
 * Robolectric tests of the browser screen layout and of the toolbar, bottom menu, find-in-page bar
 * and start page, each built with a mocked BrowserCallback. Each view is added to the inflated
 * browser_content container, clicks or text changes are driven on it, and the test checks which
 * callback methods ran with which arguments, or which settings and stores changed. screen() must
 * run before a view is added, because it sets the theme and the content view the views attach to.
 */
package cn.zalnevik.browser.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalnevik.TestDb;
import cn.zalnevik.bean.SuggestItem;
import cn.zalnevik.browser.R;
import cn.zalnevik.browser.activity.SettingActivity;
import cn.zalnevik.browser.adapter.OverlayHelper;
import cn.zalnevik.browser.adblock.BookmarkManager;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.browser.viewpager.TabViewPager;
import cn.zalnevik.browser.widget.AnimProgressBar;
import cn.zalnevik.browser.widget.MenuItemView;
import cn.zalnevik.browser.widget.SeekView;
import cn.zalnevik.database.RecordDao;
import cn.zalnevik.settings.AdvancedSettings;
import cn.zalnevik.view.SuggestView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The browser screen's layout and the views BrowserActivity builds, each with a mocked callback.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Mock that records every call the views make, so verify can check them.
     */
    private final BrowserCallback cb = mock(BrowserCallback.class);

    /** browser_content as BrowserActivity.setupBrowser sets it; returns ll_container_layout */
    private ContainerLayout screen() {
        // The theme is set before inflating so the layout's themed attributes resolve.
        activity.setTheme(R.style.AppTheme);
        activity.setContentView(LayoutInflater.from(activity).inflate(cn.zalnevik.R.layout.browser_content, null));
        return (ContainerLayout) activity.findViewById(R.id.ll_container_layout);
    }

    @Test
    public void browserContentHasTheIdsAndTypes() {
        ContainerLayout container = screen();
        // ContainerLayout must be a CoordinatorLayout subclass, with rl_content_layout as its
        // direct child.
        assertTrue(container instanceof CoordinatorLayout);
        View content = activity.findViewById(R.id.rl_content_layout);
        assertTrue(content instanceof RelativeLayout);
        assertSame(container, content.getParent());
        assertTrue(activity.findViewById(R.id.vp_tab_layout) instanceof TabViewPager);
        assertTrue(activity.findViewById(R.id.sv_layout) instanceof SeekView);
        assertTrue(activity.findViewById(R.id.iv_back_indicator) instanceof ImageView);
        assertTrue(activity.findViewById(R.id.iv_forward_indicator) instanceof ImageView);
        assertTrue(activity.findViewById(R.id.pb_progress) instanceof AnimProgressBar);
        View suggest = activity.findViewById(R.id.sv_suggest_layout);
        assertTrue(suggest instanceof SuggestView);
        // The suggest view sits inside a FrameLayout rather than directly in the container.
        assertTrue(suggest.getParent() instanceof FrameLayout);
        ShadowView shadow = (ShadowView) activity.findViewById(R.id.v_shadow_layout);
        // The shadow view gets its background from the layout but starts hidden.
        assertNotNull(shadow.getBackground());
        assertFalse(shadow.isShowing());
    }

    @Test
    public void toolbarButtonsReachTheCallback() {
        BrowserToolbar toolbar = new BrowserToolbar(activity, cb);
        screen().addView(toolbar);
        // Children are addressed by position; the verified calls show slot 0 as back, 1 as
        // forward, 3 as tabs and 4 as home.
        toolbar.getChildAt(0).performClick();
        // A plain back press passes false to goBack.
        verify(cb).goBack(false);
        toolbar.getChildAt(3).performClick();
        verify(cb).showTabPanel();
        toolbar.getChildAt(3).performLongClick();
        verify(cb).showTabSwitcher();

        // the forward slot does what the page reported
        toolbar.setForwardType(2);
        toolbar.getChildAt(1).performClick();
        verify(cb).openReader();

        // cancel ends the mark mode: buttons back to normal, page reloaded
        toolbar.setBackwardType(2);
        toolbar.getChildAt(0).performClick();
        verify(cb).setNavigationTypes(0, 0);
        verify(cb).reloadPage();

        // a page-defined button runs its script instead of its own job
        toolbar.handleNavigation("HOME", "{\"callback\":\"javascript:go()\"}");
        toolbar.getChildAt(4).performClick();
        verify(cb).injectScript("javascript:go()");
        verify(cb, never()).goHome();
    }

    /**
     * Walks the menu's rows, each a ViewGroup, for the MenuItemView whose text equals label, and
     * fails with the label when none matches, so a renamed string reports which entry is missing.
     */
    private static MenuItemView entry(ViewGroup menu, String label) {
        for (int r = 0; r < menu.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) menu.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View item = row.getChildAt(c);
                if (item instanceof MenuItemView && label.equals(
                        ((TextView) item.findViewById(R.id.item_popilst_text)).getText().toString())) {
                    return (MenuItemView) item;
                }
            }
        }
        throw new AssertionError(label);
    }

    @Test
    public void menuEntriesReachTheCallback() {
        BottomMenu menu = new BottomMenu(activity, cb);
        screen().addView(menu);
        menu.show();
        // Find first closes the top overlay and then shows the find bar.
        entry(menu, activity.getString(R.string.menu_find)).performClick();
        verify(cb).closeTopOverlay();
        verify(cb).showOverlayBar();

        // The current value is read first, so the test holds whichever way the setting starts; the
        // click must flip it and reload the page.
        boolean adBlock = AdvancedSettings.getInstance().isAdBlockEnabled();
        entry(menu, activity.getString(R.string.menu_adblock)).performClick();
        assertEquals(!adBlock, AdvancedSettings.getInstance().isAdBlockEnabled());
        verify(cb).reloadPage();

        // Settings hides the overlay, passing false, and starts SettingActivity, which Robolectric
        // records as the next started activity.
        entry(menu, activity.getString(R.string.menu_settings)).performClick();
        verify(cb).hideOverlay(false);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void findInPageBarReachesTheCallback() {
        OverlayBar bar = new OverlayBar(activity, cb);
        screen().addView(bar);
        bar.show();
        ((EditText) bar.findViewById(R.id.find_input)).setText("abc");
        verify(cb).findAll("abc");
        // findNext takes true for the next match and false for the previous one.
        bar.findViewById(R.id.find_next).performClick();
        verify(cb).findNext(true);
        bar.findViewById(R.id.find_previous).performClick();
        verify(cb).findNext(false);
        bar.findViewById(R.id.find_close).performClick();
        verify(cb).closeOverlayBar();
    }

    @Test
    public void startPageListsHomeShortcuts() throws Exception {
        // Resets the record store, the bookmark manager and StartPageView's state so only the two
        // shortcuts saved below are present.
        TestDb.resetSingletons(RecordDao.class, BookmarkManager.class);
        StartPageView.reset();
        List<SuggestItem> saved = new ArrayList<>();
        for (String name : new String[]{"one", "two"}) {
            SuggestItem item = new SuggestItem();
            item.setUrl("http://" + name + ".test/");
            item.setTitle(name);
            saved.add(item);
        }
        BookmarkManager.getInstance().saveShortcuts(saved);
        // The list is read back because it carries the trailing meta:add entry, so the grid count
        // is compared with this list rather than with two.
        List<SuggestItem> shortcuts = BookmarkManager.getInstance().getShortcuts();

        StartPageView page = new StartPageView(activity, cb);
        GridView grid = (GridView) page.getChildAt(0);
        assertEquals(shortcuts.size(), grid.getAdapter().getCount());
        for (int i = 0; i < shortcuts.size(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            assertEquals(shortcuts.get(i).getTitle(),
                    ((TextView) cell.findViewById(R.id.app_title)).getText().toString());
        }
        // Tapping cell 0 opens its url in the current tab.
        grid.performItemClick(null, 0, 0);
        verify(cb).openUrlInCurrent("http://one.test/");

        // long press opens editing; a tap then removes the shortcut instead of opening it
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        grid.performItemClick(null, 1, 1);
        verify(cb, never()).openUrlInCurrent("http://two.test/");
        assertEquals(shortcuts.size() - 1, BookmarkManager.getInstance().getShortcuts().size());
        OverlayHelper.reset();
    }
}
