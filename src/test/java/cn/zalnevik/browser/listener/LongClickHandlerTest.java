/*
 * Builds a LongClickHandler on a plain activity with a mocked BrowserCallback, simulates long
 * presses on a spied BrowserWebView, and taps menu entries by their view tag. press sets the hit
 * type, returns IMAGE as the hit extra and LINK from the focus-node request. pick then idles the
 * main looper and clicks the entry, and each test verifies the callback call or started activity
 * that entry leads to.
 */
package cn.zalnevik.browser.listener;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Message;
import android.webkit.WebView.HitTestResult;

import cn.zalnevik.browser.activity.SettingActivity;
import cn.zalnevik.jsbridge.BrowserWebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Each long-press menu entry reaches the callback method it names. */
@RunWith(RobolectricTestRunner.class)
public class LongClickHandlerTest {
    private static final String LINK = "http://a.test/link", IMAGE = "http://a.test/i.png";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final BrowserCallback callback = mock(BrowserCallback.class);
    private final LongClickHandler handler = new LongClickHandler(activity, callback);

    private void press(int type, int entry) {
        BrowserWebView page = spy(new BrowserWebView(activity));
        HitTestResult hit = mock(HitTestResult.class);
        when(hit.getType()).thenReturn(type);
        when(hit.getExtra()).thenReturn(IMAGE);
        doReturn(hit).when(page).getHitTestResult();
        doReturn("http://a.test/").when(page).getShowUrl();
        // Answers requestFocusNodeHref the way WebView does, putting LINK under "url" in the
        // message and sending it, so the handler's link path receives LINK.
        doAnswer(call -> {
            Message message = call.getArgument(0);
            message.getData().putString("url", LINK);
            message.sendToTarget();
            return null;
        }).when(page).requestFocusNodeHref(any());
        handler.onLongClick(page);
        pick(entry);
    }

    private void pick(int entry) {
        // Runs the main-looper work due within 500 ms, so the popup exists before its entry is
        // looked up.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // An entry is found by a tag equal to its integer number.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewWithTag(entry).performClick();
    }

    @Test
    public void linkAndImageMenus() {
        press(HitTestResult.SRC_ANCHOR_TYPE, 1);
        verify(callback).openBackgroundTab(LINK);
        press(HitTestResult.IMAGE_TYPE, 1);
        verify(callback).saveImageFromArchive(IMAGE);
        // For an image inside a link, entry 4 opens the image URL, the hit extra, in a new tab.
        press(HitTestResult.SRC_IMAGE_ANCHOR_TYPE, 4);
        verify(callback).openNewTab(IMAGE);
        press(HitTestResult.SRC_IMAGE_ANCHOR_TYPE, 7);
        verify(callback).openUrlInCurrent("longclick:markimage?src=" + IMAGE);
    }

    @Test
    public void otherAreaAndPageMenus() {
        press(HitTestResult.UNKNOWN_TYPE, 1);
        // Entry 1 in the menu for other areas starts SettingActivity.
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        press(HitTestResult.UNKNOWN_TYPE, 2);
        verify(callback).openUrlInCurrent("longclick:markelement");
        // A one-item JSON menu: the entry tagged 0 is that item, and its callback text goes to
        // injectScript.
        handler.showJsonMenu(new BrowserWebView(activity), "[{\"text\":\"a\",\"callback\":\"f()\"}]");
        pick(0);
        verify(callback).injectScript("f()");
    }
}
