/*
 * Robolectric tests of the setting rows, the title bar and BaseViewActivity, checked through child
 * views by index: on TvSwView child 0 is the title, on TvTvView child 1 is the value, and on
 * BarView children 0 to 3 are the navigation button, the title, an extra view and the action
 * button. BarScreen puts a BarView in the inherited toolbar field so the screen and theme tests
 * can build it and read the bar back, and dayMode switches the static night mode off after every
 * test.
 */
package cn.zalnevik.view.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.zalnevik.App;
import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.R;
import cn.zalnevik.model.config.ThemeSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Setting rows, the title bar and the base screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingRowsTest {

    /** The smallest screen on BaseViewActivity: a bar with its title. */
    public static class BarScreen extends BaseViewActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Fills the toolbar field of BaseViewActivity; the title test expects setToolbarTitle
            // below to write into child 1 of this same BarView.
            toolbar = new BarView(this);
            setContentView(toolbar);
            setToolbarTitle(R.string.app_name);
        }

        /**
         * Package-level accessor so the tests can reach the inherited toolbar field.
         */
        BarView bar() {
            return toolbar;
        }
    }

    private static Context context() {
        return App.getAppContext();
    }

    /**
     * Runs after every test so night mode switched on by nightAndDayPickTheirTheme is not carried
     * into the activities built by the next one.
     */
    @After
    public void dayMode() {
        ThemeSettings.setNightMode(false);
    }

    @Test
    public void switchRowReportsEachStateToItsListener() {
        TvSwView row = new TvSwView(context());
        final List<Boolean> states = new ArrayList<>();
        final List<View> views = new ArrayList<>();
        row.setListener(new ViewToggleListener() {
            @Override
            public void onViewToggled(View view, boolean checked) {
                views.add(view);
                states.add(checked);
            }
        });
        // unchanged state is still reported (callers collapse sections with it)
        row.setup(R.string.app_name, false);
        // a tap on the row toggles the switch
        row.performClick();
        row.setChecked(false);
        // Trace: setup with false reports false though the switch was already off, the click flips
        // it to true, and setChecked(false) reports false again.
        assertEquals("[false, true, false]", states.toString());
        // Every report must carry the row itself as its view.
        for (View view : views) {
            assertSame(row, view);
        }
        assertEquals(context().getString(R.string.app_name),
                ((TextView) row.getChildAt(0)).getText().toString());
    }

    @Test
    public void valueRowsShowAndReturnTheirText() {
        TvTvView valueRow = new TvTvView(context());
        valueRow.setTitle(R.string.app_name);
        valueRow.setValue("12 条");
        assertEquals("12 条", ((TextView) valueRow.getChildAt(1)).getText().toString());

        TvEtView editRow = new TvEtView(context());
        // A null text must read back as an empty string, and the padded host below must come back
        // trimmed.
        editRow.setText(null);
        assertEquals("", editRow.getText());
        editRow.setText("  example.com  ");
        assertEquals("example.com", editRow.getText());
    }

    @Test
    public void barButtonsAppearWithTheirIconAndReachTheirListener() {
        BarView bar = new BarView(context());
        View navigation = bar.getChildAt(0);
        View extra = bar.getChildAt(2);
        View action = bar.getChildAt(3);
        // The action button starts hidden and setActionButton below is expected to show it, while
        // the extra view stays hidden throughout.
        assertEquals(View.GONE, action.getVisibility());

        final List<String> clicks = new ArrayList<>();
        bar.setActionButton(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // the button itself, the anchor of the popups the screens open
                clicks.add(view == bar.getChildAt(3) ? "action" : "other");
            }
        });
        bar.setNavigationIcon(R.drawable.back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clicks.add("navigation");
            }
        });
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals(View.GONE, extra.getVisibility());
        action.performClick();
        navigation.performClick();
        assertEquals("[action, navigation]", clicks.toString());
    }

    @Test
    public void screenOpensWithTitleAndBackIconFinishesIt() {
        // setup() drives the activity through create, start and resume, so onCreate and its title
        // have run before the bar is read.
        BarScreen screen = Robolectric.buildActivity(BarScreen.class).setup().get();
        BarView bar = screen.bar();
        assertEquals(screen.getString(R.string.app_name),
                ((TextView) bar.getChildAt(1)).getText().toString());
        assertFalse(screen.isFinishing());
        // Child 0 is the navigation button, which BaseViewActivity is expected to wire to
        // finish().
        bar.getChildAt(0).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void nightAndDayPickTheirTheme() {
        // Each mode is set before its activity is built because the theme is checked on the
        // freshly created screen.
        ThemeSettings.setNightMode(true);
        assertFalse(isLightTheme(Robolectric.buildActivity(BarScreen.class).setup().get()));
        ThemeSettings.setNightMode(false);
        assertTrue(isLightTheme(Robolectric.buildActivity(BarScreen.class).setup().get()));
    }

    private static boolean isLightTheme(BaseViewActivity activity) {
        // Reads isLightTheme from the activity's theme; an absent attribute counts as false, and
        // recycle in finally releases the array even if the read throws.
        TypedArray array = activity.getTheme().obtainStyledAttributes(new int[] {R.attr.isLightTheme});
        try {
            return array.getBoolean(0, false);
        } finally {
            array.recycle();
        }
    }
}
