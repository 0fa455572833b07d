/*
 * Drives the web-app screens through Robolectric and checks what they save by reading it back
 * through the DAOs and the preloader. Each test resets the DAO and preloader singletons and points
 * the "webapp.server" property at a local WebAppServer. It then imports a .wa document, either
 * through BackupManager or through the list screen's file picker. Helpers tap the title bar's
 * action button, pick a popup row or confirm the latest dialog, idling the main looper so posted
 * work finishes before the asserts. The page helper reads what DataPreloader would serve for a
 * URL, so each assert sees the offline copy a browser page would get.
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
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import cn.zalnevik.App;
import cn.zalnevik.TestDb;
import cn.zalnevik.bean.RuleItem;
import cn.zalnevik.bean.ScriptItem;
import cn.zalnevik.bean.WebApp;
import cn.zalnevik.browser.R;
import cn.zalnevik.database.DataPreloader;
import cn.zalnevik.database.ResourceDao;
import cn.zalnevik.helper.WebAppServer;
import cn.zalnevik.helper.dao.ScriptRuleDao;
import cn.zalnevik.helper.dao.WebAppDao;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.StreamUtils;
import cn.zalnevik.jsbridge.CachedStream;
import cn.zalnevik.manager.BackupManager;
import cn.zalnevik.view.setting.TvEtView;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The web-app screens as a user runs them; what they save is served offline. */
@RunWith(RobolectricTestRunner.class)
public class WebAppTest {
    /**
     * Used both as the html entry's url and as resource 73's url, so a page matched by the html
     * entry is answered from that resource.
     */
    private static final String PAGE = "file:///meta_res/71.html";
    private WebAppServer server;
    private String serverUrl;

    @Before
    public void setUp() throws Exception {
        // Fresh singletons for each test, so apps imported or rules cached by one test never reach
        // the next.
        TestDb.resetSingletons(WebAppDao.class, ScriptRuleDao.class, DataPreloader.class, ResourceDao.class);
        server = new WebAppServer();
        // setProperty returns the earlier value, so serverUrl keeps the property as it was before
        // the test, not the server's address; tearDown puts that value back.
        serverUrl = System.setProperty("webapp.server", server.getServerUrl());
    }

    @After
    public void tearDown() {
        TestDb.restoreProperty("webapp.server", serverUrl);
        // The property is restored before the server is stopped.
        server.stop();
    }

    /** app 7: a.com pages shown from an html resource, a script, a css resource */
    private static String waFile() {
        // Holds a manifest, one html entry and one js entry for host a.com, and two resources.
        // Resource 73's data is "<p>1</p>" in Base64 with NO_WRAP, so no line break lands inside
        // the JSON string. Resource 74 has empty data and mime text/css.
        return "{\"manifest\":{\"id\":7,\"name\":\"阅读\",\"version\":1},\"html\":[{\"id\":71,\"appid\":7,\"host\":"
                + "\"a.com\",\"url\":\"" + PAGE + "\"}],\"js\":[{\"id\":72,\"appid\":7,\"host\":\"a.com\",\"url\":\"x.js\"}],"
                + "\"res\":[{\"id\":73,\"appid\":7,\"url\":\"" + PAGE + "\",\"mime\":\"text/html\",\"data\":\""
                + Base64.encodeToString("<p>1</p>".getBytes(), Base64.NO_WRAP) + "\"},{\"id\":74,\"appid\":7,\"url\":\"http://a.com/s"
                + ".css\",\"mime\":\"text/css\",\"data\":\"\"}]}";
    }

    private static String page(String url) {
        CachedStream stream = DataPreloader.getInstance().getPreloaded(url);
        // Returns null when nothing is preloaded for the URL, otherwise "mime body", e.g.
        // "text/html <p>1</p>" for a page on a.com after the import.
        return stream == null ? null : stream.mimeType + " " + StreamUtils.readTextWithNewlines(stream.stream);
    }

    private static <T extends Activity> T start(Class<T> screen, Serializable key) {
        // The extra "key" carries an app id, a resource URL or null; setup() takes the activity
        // through create, start and resume before it is returned.
        Intent intent = new Intent(App.getAppContext(), screen).putExtra("key", key);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the title bar's action button, then item index of its popup. */
    private static void bar(Activity activity, int id, int index) {
        ((ViewGroup) activity.findViewById(id)).getChildAt(3).performClick();
        // Child 3 of the bar is taken as its action button; a negative index stops after that tap,
        // for screens whose button saves directly instead of opening a popup.
        choose(index);
    }

    private static void choose(int index) {
        if (index >= 0) {
            // Rows are counted inside options_list of the most recent popup window.
            View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            ((ViewGroup) menu.findViewById(R.id.options_list)).getChildAt(index).performClick();
        }
    }

    private static void answer(int field, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A field of 0 means confirm without typing, as the upload dialog is used.
        if (field != 0) {
            ((EditText) dialog.findViewById(field)).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the OK handler posted, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void importFile(WebAppActivity activity, String content) {
        File file = new File(activity.getCacheDir(), "app.wa");
        // Writes the content to app.wa in the cache dir. Popup row 2 then starts a picker for
        // result, and the shadow delivers RESULT_OK with the file's URI, as a user choosing the
        // file would.
        FileUtils2.writeStringSafe(file.getPath(), content);
        bar(activity, R.id.wav_bar, 2);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void importedAppIsListedServedAndToggled() {
        WebAppActivity activity = start(WebAppActivity.class, null);
        importFile(activity, "not a web app");
        // A file that is not a web-app document adds no row.
        assertEquals(0, activity.adapter.getCount());
        importFile(activity, waFile());
        assertEquals(1, activity.adapter.getCount());
        assertEquals("text/html <p>1</p>", page("http://www.a.com/news"));
        assertNull(page("http://b.com/"));
        // Resource 74 is stored and opened with its mime type even though its data is empty.
        assertEquals("text/css", ResourceDao.getInstance().openResource("http://a.com/s.css").mimeType);

        ListView list = (ListView) activity.findViewById(R.id.wav_list);
        View state = list.getAdapter().getView(0, null, list).findViewById(R.id.web_app_item_state);
        // The state toggle on row 0 disables app 7: its pages, resources and scripts all stop
        // being served, and a second tap brings the page back.
        state.performClick();
        assertFalse(WebAppDao.getInstance().get(7).enabled);
        assertNull(page("http://a.com/"));
        assertNull(ResourceDao.getInstance().openResource("http://a.com/s.css"));
        assertTrue(ScriptRuleDao.getInstance().getScripts("http://a.com/").isEmpty());
        state.performClick();
        assertEquals("text/html <p>1</p>", page("http://a.com/"));
    }

    @Test
    public void nameRuleAndScriptEditsAreSaved() {
        BackupManager.getInstance().importData(waFile());
        WebAppEditActivity activity = start(WebAppEditActivity.class, 7);
        TvEtView name = (TvEtView) activity.findViewById(R.id.name_view);
        name.setText("");
        // Saving with an empty name leaves the stored name unchanged.
        bar(activity, R.id.title_bar, -1);
        assertEquals("阅读", WebAppDao.getInstance().get(7).name);
        name.setText("夜读");
        bar(activity, R.id.title_bar, -1);
        // Row 0 of the rule list and then of the script list opens an edit dialog; its host field
        // is set to b.com and confirmed.
        for (int id : new int[]{R.id.rule_list, R.id.script_list}) {
            ListView list = (ListView) activity.findViewById(id);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            answer(R.id.dialog_host, "b.com");
        }

        // A second screen for app 7 loads from storage, so what it shows proves the edits were
        // saved.
        WebAppEditActivity again = start(WebAppEditActivity.class, 7);
        assertEquals("夜读", ((TvEtView) again.findViewById(R.id.name_view)).getText());
        assertEquals("b.com", ((RuleItem) again.ruleItems.get(0)).host);
        assertEquals("b.com", ((ScriptItem) again.scriptItems.get(0)).host);
        // With the rule's host now b.com, pages of b.com get PAGE's resource.
        assertEquals("text/html <p>1</p>", page("http://b.com/"));
        // a priority that is no number: leaving does not crash and stores nothing
        ((TvEtView) again.findViewById(R.id.priority_view)).setText("x");
        again.finish();
        assertEquals("夜读", WebAppDao.getInstance().get(7).name);
    }

    @Test
    public void codeEditorWritesTheServedFile() {
        BackupManager.getInstance().importData(waFile());
        // The key is the resource URL; the editor opens with resource 73's decoded text.
        CodeEditActivity activity = start(CodeEditActivity.class, PAGE);
        EditText editor = (EditText) activity.findViewById(R.id.cev_editor);
        assertEquals("<p>1</p>", editor.getText().toString());
        editor.setText("<p>2</p>");
        // Saving with the bar's button rewrites the resource, so pages of a.com now get the new
        // body.
        bar(activity, R.id.cev_bar, -1);
        assertEquals("text/html <p>2</p>", page("http://a.com/"));
    }

    @Test
    public void savedUserScriptIsListedAndServed() {
        JsEditActivity activity = start(JsEditActivity.class, null);
        // Saving an empty script screen stores no app.
        bar(activity, R.id.jev_bar, -1);
        assertTrue(WebAppDao.getInstance().listAll().isEmpty());
        // closing with a script but no name keeps the screen and the script
        ((EditText) activity.findViewById(R.id.jev_editor)).setText("go()");
        activity.finish();
        assertFalse(activity.isFinishing());
        ((TvEtView) activity.findViewById(R.id.jev_name)).setText("夜间");
        ((TvEtView) activity.findViewById(R.id.jev_include)).setText("c.com, d.com");
        // The include field lists hosts separated by a comma and a space; both c.com and d.com are
        // matched below.
        bar(activity, R.id.jev_bar, -1);
        activity.finish();
        assertTrue(activity.isFinishing());
        assertEquals("夜间", ScriptRuleDao.getInstance().getScripts("http://d.com/").get(0).name);

        // A newly started list screen shows the saved script as a web app of the same name.
        assertEquals("夜间", ((WebApp) start(WebAppActivity.class, null).webApps.get(0)).name);
        List<ScriptItem> scripts = ScriptRuleDao.getInstance().getScripts("http://c.com/p");
        assertEquals("夜间", scripts.get(0).name);
        // The script item's url opens a stored resource that holds the editor's text with mime
        // text/javascript.
        CachedStream code = ResourceDao.getInstance().openResource(scripts.get(0).url);
        assertEquals("text/javascript", code.mimeType);
        assertEquals("go()", StreamUtils.readTextWithNewlines(code.stream));
    }

    /** W3: a script saved with 自动执行 runs when a page of its host finishes; one without it does not. */
    @Test
    public void autoRunScriptIsInjectedWhenItsPageFinishes() throws Exception {
        for (String name : new String[]{"auto", "manual"}) {
            JsEditActivity edit = start(JsEditActivity.class, null);
            ((TvEtView) edit.findViewById(R.id.jev_name)).setText(name);
            ((TvEtView) edit.findViewById(R.id.jev_include)).setText("recipes.pear-kitchen.test");
            ((EditText) edit.findViewById(R.id.jev_editor)).setText(name + "()");
            // Only the manual script's run switch is tapped; the auto script keeps the screen's
            // initial setting.
            if (name.equals("manual")) {
                edit.findViewById(R.id.jev_run_switch).performClick();
            }
            bar(edit, R.id.jev_bar, -1);
        }
        // Takes the current tab's WebView of a browser opened on a page of the scripts' host.
        WebView web = BrowserStart.start("http://recipes.pear-kitchen.test/a").get().tabList.currentWebView();
        // Getting the instance may start ResourceDao's background threads. Each thread whose class
        // is nested in ResourceDao is joined for up to 10 s, so its loading ends before pages
        // finish.
        ResourceDao.getInstance();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(ResourceDao.class.getName() + "$")) t.join(10000);
        }
        for (String url : new String[]{"http://recipes.pear-kitchen.test/a", "http://other.test/a"}) {
            web.loadUrl(url);
            // The page-finished callback is called directly on the client the browser installed,
            // because the shadow WebView loads nothing.
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            String last = shadowOf(web).getLastEvaluatedJavascript();
            // For the scripts' host the last evaluated script must be exactly "auto();\n"; for
            // other.test it must be something else, and the manual script runs on neither.
            assertEquals(url.contains("pear"), last.equals("auto();\n"));
            assertFalse(last.contains("manual()"));
        }
    }

    @Test
    public void uploadPostsTheExportedFile() throws Exception {
        BackupManager.getInstance().importData(waFile());
        WebAppActivity activity = start(WebAppActivity.class, null);
        ListView list = (ListView) activity.findViewById(R.id.wav_list);
        // Long-presses row 0 with id 7, picks popup row 1 and confirms the dialog, which sends the
        // app to the local server.
        list.getOnItemLongClickListener().onItemLongClick(list, list, 0, 7);
        choose(1);
        answer(0, null);
        // Polls up to 100 times at 50 ms, about 5 s, because the upload finishes on another
        // thread.
        for (int i = 0; i < 100 && !server.files.containsKey("7-1.wa"); i++) {
            Thread.sleep(50);
        }
        String exported = BackupManager.getInstance().exportWebApp(WebAppDao.getInstance().get(7));
        // The uploaded file must equal BackupManager's export of app 7, and the form field "name"
        // must carry the app's name.
        assertEquals(exported, new String(server.files.get("7-1.wa"), "UTF-8"));
        assertEquals("阅读", server.fields.get("name"));
    }
}
