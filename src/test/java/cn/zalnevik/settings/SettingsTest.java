/*
 * Tests that the settings singletons persist through shared preference storage and derive some
 * values on each call. restart() drops every singleton and gives App a new PrefsStore through
 * reflection, so values read after it can only come from what was stored. The tests cover
 * persistence of each setting, the edition chosen from the installer package, the user agent
 * chosen from stored custom entries, and values read back from ApplicationAttributeManager and
 * BrowserPrefs.
 */
package cn.zalnevik.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.WebSettings;

import cn.zalnevik.App;
import cn.zalnevik.TestDb;
import cn.zalnevik.config.ApplicationAttributeManager;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.helper.PrefsStore;
import cn.zalnevik.model.CustomItem;
import cn.zalnevik.model.config.ThemeSettings;
import cn.zalnevik.web.prefs.BrowserPrefs;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** 新的设置单例与 PrefsStore，读同一份偏好设置，如同重启应用 */
    private static void restart() throws Exception {
        // UserAgentDao is reset too, so custom user agents must also be read back from storage
        // after a restart.
        TestDb.resetSingletons(AppSettings.class, AdvancedSettings.class, AppConfig.class,
                DisplaySettings.class, HistorySettings.class, LayoutSettings.class, UserAgentDao.class);
        setStatic(App.class, "configManager", new PrefsStore());
        // The cached night-mode value is cleared as well, so the assertion after restart cannot
        // pass on a value still held in memory.
        setStatic(ThemeSettings.class, "nightMode", null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // The field is looked up by name and set with a null target, as is done for statics.
        // Renaming the field makes this throw NoSuchFieldException.
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void settingsSurviveRestart() throws Exception {
        restart();
        // 菜单与高级设置页写的是读取方读的同一个值
        AppSettings.getInstance().setFullscreen(true);
        AdvancedSettings.getInstance().setAdBlockEnabled(false);
        // AdvancedSettings is the only one written with an explicit save(). The other setters are
        // expected to persist without one.
        AdvancedSettings.getInstance().save();
        HistorySettings.getInstance().setHistoryEnabled(false);
        ThemeSettings.setNightMode(true);
        DisplaySettings.getInstance().setDownloader("");
        DisplaySettings.getInstance().setProxyPackage("x.y");
        // Setting "x.y" and then null checks that null replaces the stored value rather than
        // leaving "x.y" behind.
        DisplaySettings.getInstance().setProxyPackage(null);
        AppConfig.getInstance().addExp(1);
        // Experience accumulates across calls: 1 + 4 gives the 5 checked after restart.
        AppConfig.getInstance().addExp(4);
        AppConfig.getInstance().setUsername("u1");

        restart();
        assertTrue(AppSettings.getInstance().isFullscreen());
        assertFalse(AdvancedSettings.getInstance().isAdBlockEnabled());
        assertFalse(HistorySettings.getInstance().isHistoryEnabled());
        assertTrue(ThemeSettings.isNightMode());
        // "" 是系统下载，null 是应用内下载：两者都要原样留下
        assertEquals("", DisplaySettings.getInstance().getDownloader());
        assertNull(DisplaySettings.getInstance().getProxyPackage());
        assertEquals(5, AppConfig.getInstance().getExp());
        assertEquals("u1", AppConfig.getInstance().getUsername());
        // The homepage is never set, so this is the default reader value.
        assertEquals("meta:home", LayoutSettings.getInstance().getHomepage());
    }

    @Test
    public void editionFollowsInstaller() throws Exception {
        restart();
        Context context = App.getAppContext();
        String pkg = context.getPackageName();
        // The same AppConfig instance gives different answers as the installer changes, so the
        // edition is worked out on each call. No installer means official, "com.android.vending"
        // means Play, and any other installer means audit.
        context.getPackageManager().setInstallerPackageName(pkg, null);
        AppConfig config = AppConfig.getInstance();
        assertTrue(config.isOfficial());
        assertFalse(config.isAudit() || config.isPlay());

        context.getPackageManager().setInstallerPackageName(pkg, "com.android.vending");
        assertTrue(config.isPlay());
        assertFalse(config.isAudit() || config.isOfficial());

        context.getPackageManager().setInstallerPackageName(pkg, "com.example.store");
        assertTrue(config.isAudit());
        assertFalse(config.isPlay() || config.isOfficial());
    }

    @Test
    public void userAgentFollowsChoice() throws Exception {
        restart();
        String defaultUa = WebSettings.getDefaultUserAgent(App.getAppContext());
        // When no user agent has been chosen, the system WebView default is returned.
        assertEquals(defaultUa, AppSettings.getInstance().getUserAgent("http://a.example/"));

        UserAgentDao.getInstance().addCustom("TestUA/1.0", "测试");
        // The id is rebuilt from an item with the same agent string, so it matches the id the DAO
        // gave the added entry.
        int id = new CustomItem(1, "TestUA/1.0", null).id;
        AppSettings.getInstance().setUserAgentId(id);
        restart();
        assertEquals("TestUA/1.0", AppSettings.getInstance().getUserAgent("http://a.example/"));

        // 选中的自定义标识被删除后回到默认
        UserAgentDao.getInstance().deleteCustom(id);
        assertEquals(defaultUa, AppSettings.getInstance().getUserAgent("http://a.example/"));
    }

    @Test
    public void pageValuesReachTheirReaders() {
        // meta.putApplicationAttribute 写入的控制台开关就是 isDebugMode
        ApplicationAttributeManager attrs = ApplicationAttributeManager.getInstance();
        // Values arrive as text with a type name, so "true" under "BOOLEAN" has to be parsed to
        // switch on debug mode.
        attrs.putValue("CONSOLE_ENABLED", "BOOLEAN", "true");
        assertTrue(attrs.isDebugMode());
        attrs.setInstallRequested("/sdcard/a.apk");
        assertEquals("/sdcard/a.apk", attrs.getInstallRequested());

        // meta.putSessionStorage 存的是文本，布尔读取要解析；没有时给出默认（可为 null）
        BrowserPrefs session = new BrowserPrefs();
        // The cast picks the overload that takes a Boolean default, so a missing key can come back
        // as null instead of false.
        assertNull(session.getBoolean("TOP_NESTED_SCROLLING_ENABLED", (Boolean) null));
        assertFalse(session.isRestricted());
        session.put("TOP_NESTED_SCROLLING_ENABLED", "false", "app1");
        session.put("RESTRICTED", "true", "app1");
        assertFalse(session.getBoolean("TOP_NESTED_SCROLLING_ENABLED", (Boolean) null));
        assertTrue(session.isRestricted());
        // Putting null for the key turns the restriction off again.
        session.put("RESTRICTED", null, "app1");
        assertFalse(session.isRestricted());
    }
}
