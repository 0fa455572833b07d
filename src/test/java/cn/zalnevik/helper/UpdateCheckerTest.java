/*
 * Runs the update check against a local UpdateServer that serves a chosen version code. The
 * update.url and deadline.url system properties point at that server for the length of one check.
 * The check helper pumps the main looper until a dialog appears or about three seconds pass. It
 * then asserts that each endpoint was hit exactly once and returns the latest dialog, or null.
 */
package cn.zalnevik.helper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.io.AppFlags;
import cn.zalnevik.settings.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check against its stand-in: a dialog for a newer version only; the deadline is refused. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private AlertDialog check(int served) throws Exception {
        UpdateServer server = new UpdateServer(served);
        String update = System.setProperty("update.url", server.getUpdateUrl());
        // setProperty returns the earlier value, or null when there was none; both are kept so
        // that finally can put them back.
        String deadline = System.setProperty("deadline.url", server.getDeadlineUrl());
        try {
            AppConfig.getInstance().setUsername("reader");
            new UpdateChecker(Robolectric.setupActivity(android.app.Activity.class)).checkUpdate(true);
            // Sixty rounds of 50 ms give the background check about three seconds, and idling the
            // main looper lets the dialog it posts be shown.
            for (int i = 0; i < 60 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, server.updateRequests.get());
            assertEquals(1, server.deadlineRequests.get());
            return ShadowAlertDialog.getLatestAlertDialog();
        } finally {
            // An empty string is written back instead of null, since System.setProperty refuses a
            // null value.
            System.setProperty("update.url", update == null ? "" : update);
            System.setProperty("deadline.url", deadline == null ? "" : deadline);
            server.stop();
        }
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() throws Exception {
        int next = AppFlags.getVersionCode() + 1;
        TextView message = (TextView) check(next).findViewById(R.id.dialog_message);
        assertEquals("版本 " + next + " 可以下载", message.getText().toString());
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        // The served code equals the installed one, so no dialog appears and the helper returns
        // null after its full wait.
        assertNull(check(AppFlags.getVersionCode()));
    }
}
