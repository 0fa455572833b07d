/*
 * Tests for the app's dialog helpers. AlertBuilder's callbacks are covered across repeated shows,
 * InputDialog cleans up the name it reports, and PermissionHelper asks for storage before
 * IntentUtil opens a file, asks again after a rationale, or sends the user to app settings after a
 * final denial. ShareHelper's share list is checked too. Every helper drives the newest dialog
 * from ShadowAlertDialog, and click() idles the main looper afterwards so callbacks posted on
 * dismissal run before the assertions.
 */
package cn.zalnevik.view.dialog;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.io.IntentUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void alertGivesTypedTextToConfirmAndBackIsNoCancel() {
        // Confirming with typed text reports both inputs. A second show reports "/", so the inputs
        // start empty on each show. Neutral and negative each report their own call before
        // dismiss. Cancelling with back gives dismiss only, never "cancel".
        final List<String> calls = new ArrayList<>();
        final AlertBuilder builder = new AlertBuilder(activity);
        builder.setHint("规则");
        builder.setSecondInputHint("密码");
        builder.setNeutralButton(R.string.dialogs_about);
        builder.setCallback(new AlertBuilder.DialogCallback() {
            @Override
            public void onConfirm() {
                calls.add(builder.getInputText() + "/" + builder.getSecondInputText());
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }

            @Override
            public void onNeutral() {
                calls.add("neutral");
            }

            @Override
            public void onDismiss() {
                calls.add("dismiss");
            }
        });
        builder.show();
        type(R.id.dialog_input, "ad.example");
        type(R.id.dialog_second_input, "pw");
        click(AlertDialog.BUTTON_POSITIVE);
        builder.show();
        click(AlertDialog.BUTTON_POSITIVE);
        builder.show();
        click(AlertDialog.BUTTON_NEUTRAL);
        builder.show();
        click(AlertDialog.BUTTON_NEGATIVE);
        builder.show();
        latest().cancel();
        // Dismissal after cancel() is posted, so it appears in calls only after idling.
        idle();
        assertEquals(Arrays.asList("ad.example/pw", "dismiss", "/", "dismiss", "neutral", "dismiss", "cancel",
                "dismiss", "dismiss"), calls);
    }

    @Test
    public void inputDialogGivesNameWithoutPathCharactersAndUrl() {
        final InputDialog dialog = new InputDialog(activity);
        dialog.setName("书");
        dialog.showUrlField();
        final String[] got = new String[1];
        dialog.setListener(new InputDialog.InputDialogListener() {
            @Override
            public void onInput(int code, String input) {
                got[0] = dialog.getUrl() + " " + input;
            }
        });
        dialog.show();
        type(R.id.dialog_url, "http://h.cn/1.txt");
        // The slash is removed from the name, so "第1/2章" comes back as "第12章".
        type(R.id.dialog_name, "第1/2章");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://h.cn/1.txt 第12章", got[0]);
    }

    @Test
    public void localFileWaitsForStorageAndRationaleAsksAgain() throws Exception {
        File file = new File(activity.getFilesDir(), "a.pdf");
        assertTrue(file.createNewFile());
        PermissionHelper helper = new PermissionHelper(activity);
        // Without storage permission, the only activity started is the permission request, with
        // code 102; the file is not opened yet.
        IntentUtil.openFile(activity, helper, file.getPath());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(102, request.requestCode);

        // With a rationale due, a denial shows the write-storage message. Its positive button
        // makes a new request, which becomes a different request object.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        assertFalse(helper.onRequestPermissionsResult(102, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PERMISSION_DENIED}));
        assertEquals(activity.getString(R.string.perm_message_write_storage), message());
        click(AlertDialog.BUTTON_POSITIVE);
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clearNextStartedActivities();
        // Once storage is granted, the same call opens the file with ACTION_VIEW straight away.
        IntentUtil.openFile(activity, helper, file.getPath());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void deniedForGoodOffersAppSettings() {
        PermissionHelper helper = new PermissionHelper(activity);
        // Empty arrays, as delivered for an interrupted request, are answered with false.
        assertFalse(helper.onRequestPermissionsResult(105, new String[0], new int[0])); // an interrupted request
        // No rationale is set for the camera, so a denial counts as final. The dialog names the
        // camera, and its positive button opens the app's details settings under request code
        // 10005.
        assertFalse(helper.onRequestPermissionsResult(105, new String[]{CAMERA}, new int[]{PERMISSION_DENIED}));
        assertTrue(message().contains(activity.getString(R.string.perm_title_camera)));
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10005, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
    }

    @Test
    public void shareListKeepsInstalledAppsThenMarketAndDirect() {
        ResolveInfo wechat = new ResolveInfo();
        wechat.activityInfo = new ActivityInfo();
        wechat.activityInfo.packageName = "com.tencent.mm";
        wechat.activityInfo.name = "com.tencent.mm.Share";
        // A single app answers text shares. The dialog lists three rows: that app first, then two
        // more.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/*"), wechat);
        new ShareHelper(activity).shareTextWithDialog("看这个");
        assertEquals(3, shadowOf(latest()).getAdapter().getCount());
        shadowOf(latest()).clickOnItem(0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The intent names a component class that differs from the resolved activity's name, so
        // the helper picks the target class for that package itself. The shared text is passed
        // unchanged.
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.getComponent().getClassName());
        assertEquals("看这个", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void type(int id, String text) {
        ((EditText) latest().findViewById(id)).setText(text);
    }

    private static String message() {
        // Appending "" turns the CharSequence into a String for comparison.
        return ((TextView) latest().findViewById(R.id.dialog_message)).getText() + "";
    }

    private static void click(int which) {
        // This acts on the newest dialog, so each click must follow the show it is meant for.
        latest().getButton(which).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
