/*
 * Robolectric tests for the popups and views used around the browser. Each test gets a fresh,
 * set-up Activity; anchor() gives it a laid-out root view so popups have a window to attach to.
 * The popup tests check the options list rows, callback and dismissal, clamping of the pointer
 * position, and the tip bar's window parameters. The view tests check that MetaImageView decodes a
 * local file and that SuggestView merges typed searches with visited pages.
 */
package cn.zalnevik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnevik.TestDb;
import cn.zalnevik.browser.R;
import cn.zalnevik.database.RecordDao;
import cn.zalnevik.io.SearchHistory;
import cn.zalnevik.model.config.PointerPos;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Option menus, the tip bar, URL images and the search suggestion list.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupsTest {

    /**
     * JUnit creates a new test-class instance for each test, so every test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private View anchor() {
        FrameLayout root = new FrameLayout(activity);
        // The root is set as the content view and the looper is idled, so the view is attached and
        // has a window token and size before a popup uses it.
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    private static WindowManager.LayoutParams windowParams(android.widget.PopupWindow popup) {
        // Once a popup is shown, its root view's LayoutParams are the window parameters, which
        // hold the final position, gravity and token.
        return (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
    }

    @Test
    public void optionsPopupRowsAndClickIndex() {
        View anchor = anchor();
        final int[] chosen = {-1};
        OptionsPopup popup = new OptionsPopup(activity);
        popup.setValues(new String[]{"a", "b", "c"});
        // A non-null URL makes that row's icon visible, and a null one hides it with GONE.
        popup.setIconUrls(new String[]{null, "file:///no/such.png", null});
        // single choice: only the first checked row is marked
        popup.setChecked(new boolean[]{false, true, true, true});
        popup.setMultiSelect(false);
        popup.showItems(index -> chosen[0] = index);
        popup.showAsDropDown(anchor);

        ViewGroup list = (ViewGroup) popup.getContentView().findViewById(R.id.options_list);
        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(1);
        // values are the texts, labels the icons
        assertEquals("b", ((TextView) row.findViewById(R.id.option_text)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.option_icon).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.option_icon).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.option_check).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.option_check).getVisibility());

        // Clicking a row reports its index and also dismisses the popup.
        list.getChildAt(2).performClick();
        assertEquals(2, chosen[0]);
        assertFalse(popup.isShowing());
    }

    @Test
    public void showAtAnchorStaysInsideTheWindow() {
        View anchor = anchor();
        OptionsPopup popup = new OptionsPopup(activity);
        popup.setValues(new String[]{"a"});
        popup.showItems(index -> { });
        // An X far beyond the window is clamped so the popup's right edge meets the window's right
        // edge. The Y of 7 is inside the window and is used as given.
        PointerPos.setX(100000);
        PointerPos.setY(7);
        popup.showAtAnchor(anchor);
        WindowManager.LayoutParams params = windowParams(popup);
        assertEquals(anchor.getRootView().getWidth() - popup.getWidth(), params.x);
        assertEquals(7, params.y);
    }

    @Test
    public void tipPopupShowsAtBottomOfAnchorWindow() {
        View anchor = anchor();
        // The constructor shows the tip itself, and no separate show call is made.
        TipPopup popup = new TipPopup(activity, R.string.donate_tip, anchor);
        assertTrue(popup.isShowing());
        TextView message = (TextView) popup.getContentView().findViewById(R.id.tip_message);
        assertEquals(activity.getString(R.string.donate_tip), message.getText().toString());
        WindowManager.LayoutParams params = windowParams(popup);
        // The window uses the anchor's token and sits at the bottom centre.
        assertSame(anchor.getWindowToken(), params.token);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
        // The click closes the tip only because the test attaches that listener.
        popup.getIconView().setOnClickListener(v -> popup.dismiss());
        popup.getIconView().performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void metaImageViewLoadsLocalFile() throws Exception {
        File file = new File(activity.getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 3x2 PNG gives a width no placeholder would share, so an intrinsic width of 3
            // proves the file was decoded.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MetaImageView view = new MetaImageView(activity, null);
        view.setImageUrl("file://" + file.getAbsolutePath());
        // Loading is asynchronous, so this polls up to 250 rounds of 20 ms, about five seconds,
        // and idles the looper so the result can be set on the view.
        for (int i = 0; i < 250 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(view.getDrawable());
        assertEquals(3, view.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void suggestionTapAndFill() throws Exception {
        TestDb.resetSingletons(RecordDao.class);
        // One typed search and one visited page are stored, both containing "java".
        SearchHistory.add("java tutorial");
        SearchHistory.record("http://example.com/j", "Java page");
        final List<String> chosen = new ArrayList<>();
        final List<String> filled = new ArrayList<>();
        SuggestView view = new SuggestView(activity, null);
        view.setListener(new SuggestView.SuggestListener() {
            @Override
            public void onSuggestionChosen(String suggestion) {
                chosen.add(suggestion);
            }

            @Override
            public void onSuggestionFill(String suggestion) {
                filled.add(suggestion);
            }
        });
        ListView list = (ListView) view.findViewById(R.id.suggest_list);

        // The query "JAVA" matches both entries regardless of case. Row 0 is the typed search and
        // row 1 the visited page, whose URL is what a click reports.
        view.query("JAVA");
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        assertEquals("http://example.com/j", chosen.get(0));
        View row = list.getAdapter().getView(0, null, list);
        // The row's action button fills in the typed text instead of choosing it.
        row.findViewById(R.id.suggest_action).performClick();
        assertEquals("java tutorial", filled.get(0));

        // the reader lists typed words only
        view.setBrowser(false);
        // With the browser flag off, visited pages are left out, so only the typed search remains.
        view.query("java");
        assertEquals(1, list.getAdapter().getCount());
    }
}
