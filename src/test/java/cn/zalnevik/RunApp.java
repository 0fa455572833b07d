/*
 * Runs the app under Robolectric the way a launcher would and saves a screenshot of each screen it
 * reaches. run starts from the manifest's launch intent and builds each activity. It drains the
 * main looper and saves the decor view as a PNG, then follows the intent that activity started,
 * for at most five screens. Before drawing, save calls placeWebViews to give zero-sized WebViews a
 * frame, and placeWebViews reads private ViewPager and View fields through field.
 */
package cn.zalnevik;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * 启动命令（不是测试）：mvn -B test -Dtest=RunApp [-Durl=https://example.org/]
 * 像桌面那样启动程序：应用由清单创建，打开 LAUNCHER 活动（可带网址作为 intent 的 data），
 * 跟着每个活动启动的下一个活动走，每个画面存成 target/screenshots/N-活动名.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest has no LAUNCHER activity, which
        // the next assert reports.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("清单里没有 LAUNCHER 活动", intent);
        String url = System.getProperty("url");
        if (!TextUtils.isEmpty(url)) {
            intent.setData(Uri.parse(url));
        }
        // The counter caps the chain at five activities, so two screens that start each other
        // cannot loop forever; a null intent ends the run when the last activity started nothing.
        for (int n = 1; intent != null && n <= 5; n++) {
            // The component's class is loaded by name, and asSubclass fails at once if it is not
            // an Activity.
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start and resume; idling the main looper
            // then runs posted work so the screenshot shows the settled layout.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            save(activity, n + "-" + type.getSimpleName() + ".png");
            System.out.println("[RunApp] " + type.getName() + " " + intent.getDataString());
            // 启动页 50 ms 后才启动下一个活动
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // getNextStartedActivity takes the first intent this activity started, so any later
            // ones are not followed.
            intent = shadowOf(activity).getNextStartedActivity();
            // An implicit intent has no component, so there is no class name to load on the next
            // pass.
            if (intent != null && intent.getComponent() == null) {
                // 交给其他应用的（分享、设置……）：不属于本程序，到此为止
                System.out.println("[RunApp] 其他应用：" + intent);
                break;
            }
        }
    }

    /**
     * Robolectric 的 WebView 把 setFrame 交给空的 provider，大小一直是 0，放在它里面的起始页就画不出来。
     * 按它量出的大小和在分页里的位置补上（只为截图）
     */
    private static void placeWebViews(View view) throws Exception {
        // Children are visited first so that WebViews nested anywhere in the tree, including pages
        // of a ViewPager, are placed.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                placeWebViews(((ViewGroup) view).getChildAt(i));
            }
        }
        // Views that are not WebViews, and WebViews that already have a width, are left untouched.
        if (!(view instanceof WebView) || view.getWidth() > 0) {
            return;
        }
        int left = 0;
        if (view.getParent() instanceof ViewPager) {
            ViewPager pager = (ViewPager) view.getParent();
            // Each item in ViewPager's private mItems pairs a page object with its offset in page
            // widths; for example, offset 1.0 in a 720 px pager puts the WebView's left edge at
            // 720.
            for (Object item : (List<?>) field(ViewPager.class, "mItems").get(pager)) {
                if (field(item.getClass(), "object").get(item) == view) {
                    left = (int) (pager.getWidth() * field(item.getClass(), "offset").getFloat(item));
                }
            }
        }
        // Writing mLeft, mRight and mBottom sets the frame that setFrame would have set; the top
        // stays as it is, so the bottom is top plus measured height.
        field(View.class, "mLeft").setInt(view, left);
        field(View.class, "mRight").setInt(view, left + view.getMeasuredWidth());
        field(View.class, "mBottom").setInt(view, view.getTop() + view.getMeasuredHeight());
    }

    /**
     * getDeclaredField sees only fields declared on that exact class, so callers pass the
     * declaring class, such as View.class, not a subclass.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so a root that has not been laid out is
        // reported here instead.
        assertTrue(root.getWidth() > 0 && root.getHeight() > 0);
        placeWebViews(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        // mkdirs returns false when the directory already exists, hence the isDirectory check
        // first.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality of 100 has no effect; compress returns false if
            // encoding fails.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
