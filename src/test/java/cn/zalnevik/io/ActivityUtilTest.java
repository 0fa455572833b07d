/*
 * Checks the io helpers that act on an Activity window, on display density, on URL schemes and on
 * the active network, each test building what it needs under Robolectric. Window tests create a
 * bare Activity and, after each helper call, read back the decor view's system UI flags or the
 * window attributes. The status bar height is kept in a static cache. The first test resets that
 * cache by reflection, so the order in which tests run does not change its result.
 */
package cn.zalnevik.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.WindowManager;

import cn.zalnevik.App;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Status bar, brightness, dp, scheme and network rules of the io helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityUtilTest {

    /**
     * Only create() is run; that is enough for getWindow and its decor view.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).create().get();
    }

    @Test
    public void statusBarHeightIsMinusOneUntilMeasured() throws Exception {
        // statusBarHeight is a private static field, so it is forced back to -1 by reflection.
        // Otherwise a height cached by an earlier test would hide the unmeasured state.
        Field cache = ActivityUtil.class.getDeclaredField("statusBarHeight");
        cache.setAccessible(true);
        cache.setInt(null, -1);
        Activity a = activity();
        ActivityUtil.setStatusBarTransparent(a);
        // Making the bar transparent does not measure it; only initStatusBarHeight fills the
        // cache.
        assertEquals(-1, ActivityUtil.getStatusBarHeight());
        ActivityUtil.initStatusBarHeight(a);
        assertTrue(ActivityUtil.getStatusBarHeight() > 0);
    }

    @Test
    public void barStyleFlags() {
        Activity a = activity();
        View decor = a.getWindow().getDecorView();
        // Passing false sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR and passing true clears it, as the
        // asserts below show.
        ActivityUtil.setStatusBarDark(a, false);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        // transparent keeps the icon colour chosen before
        ActivityUtil.setStatusBarTransparent(a);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        ActivityUtil.setStatusBarDark(a, true);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Hiding the bar works through the window flag FLAG_FULLSCREEN, not the system UI flags,
        // so the window attributes are read here.
        int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        ActivityUtil.setStatusBarVisible(a, false);
        assertTrue((a.getWindow().getAttributes().flags & fullscreen) != 0);
        ActivityUtil.setStatusBarVisible(a, true);
        assertEquals(0, a.getWindow().getAttributes().flags & fullscreen);
    }

    /**
     * hdpi gives a density of 1.5. Each input is multiplied by 1.5 and rounded to the nearest
     * whole pixel, so 0.45 becomes 0 and 1.5 becomes 2.
     */
    @Test
    @Config(qualifiers = "hdpi")
    public void dpToPxRoundsToNearest() {
        assertEquals(2, BrightnessUtils.dpToPx(1));      // 1.5
        assertEquals(69, BrightnessUtils.dpToPx(46f));   // 69.0
        assertEquals(0, BrightnessUtils.dpToPx(0.3f));   // 0.45
    }

    @Test
    public void pageBrightnessFollowsWindowAndIgnoresLocale() {
        Locale old = Locale.getDefault();
        // The German locale writes decimals with a comma, so the expected "0.70" shows that
        // formatting does not follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity a = activity();
            BrightnessUtils.setBrightness(a, 0.7f);
            assertEquals(0.7f, a.getWindow().getAttributes().screenBrightness, 0.001f);
            // getBrightness, called without an Activity, returns the 0.7 that was just set on the
            // window.
            assertEquals("0.70", BrightnessUtils.formatBrightness(BrightnessUtils.getBrightness()));
            // -1 = follow the system: the page is not dimmed
            assertEquals("1.00", BrightnessUtils.formatBrightness(
                    WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE));
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    public void schemeClassification() {
        // The scheme is the text up to and including the first colon, so the colon in the path x:y
        // is ignored, and null gives an empty string.
        assertEquals("https:", UrlSchemes.normalizeScheme("https://a.example/x:y"));
        assertEquals("", UrlSchemes.normalizeScheme(null));
        // shouldOverrideUrlLoading: meta pages stay in the browser, web pages load, scripts are ignored,
        // anything else goes to another app
        assertTrue(UrlSchemes.isMetaScheme("picture:/sdcard/a"));
        assertTrue(UrlSchemes.isWebScheme("file:///sdcard/a.html"));
        assertTrue(UrlSchemes.isScriptScheme("javascript:void(0)"));
        // tel: falls into none of the three groups, which is the case that is handed to another
        // app.
        String tel = UrlSchemes.normalizeScheme("tel:123");
        assertFalse(UrlSchemes.isMetaScheme(tel) || UrlSchemes.isWebScheme(tel) || UrlSchemes.isScriptScheme(tel));
        // isReadScheme takes a full URL: catalog: counts as a read scheme, while meta: does not.
        assertTrue(UrlSchemes.isReadScheme("catalog:http://a.example/"));
        assertFalse(UrlSchemes.isReadScheme("meta:home"));
        assertTrue(UrlSchemes.isJavascriptUrl("javascript:alert(1)"));
        assertFalse(UrlSchemes.isJavascriptUrl("data:text/html,x"));
        assertFalse(UrlSchemes.isHttpUrl("ftp://a.example/"));
    }

    @Test
    public void wifiOnlyWhenActiveNetworkIsWifi() {
        Context context = App.getAppContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network counts as connected but not as Wi-Fi, and a null active
        // network counts as not connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isConnected(context));
        assertFalse(NetworkUtils.isWifi(context));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isWifi(context));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isConnected(context));
    }
}
