/*
 * Drives SpeechService against Robolectric's shadow text-to-speech engine. start() builds the
 * service with text A + B + C, captures the shadow engine and registers a listener that records
 * every callback as a string in events. The tests then fire the engine's onInit and step the main
 * looper, checking the chunks handed to the engine and the order of callbacks through speaking,
 * pausing, resuming and stopping. Pause and stop are sent as service intents, which the tests pull
 * from the shadow application and pass to onStartCommand themselves. tearDown clears the static
 * speaking flag and the shadow engine so the next test starts with a fresh instance.
 */
package cn.zalnevik.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** 朗读服务：分段念、进度与结束的通知、暂停后从同一段接着念、停止 */
@RunWith(RobolectricTestRunner.class)
public class SpeechServiceTest {
    /**
     * A and B end with a full stop, so each is one chunk. C has no punctuation, so it is hard-cut
     * at 200 characters, leaving 50. That gives four chunks, and progress steps by 100 / 4 = 25 as
     * each chunk starts, then reaches 100 at the end.
     */
    private static final String A = repeat('甲', 120) + "。";
    private static final String B = repeat('乙', 120) + "。";
    private static final String C = repeat('丙', 250);

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private SpeechService service;
    private ShadowTextToSpeech tts;

    @After
    public void tearDown() {
        // The flag is static, so a test that stops mid-speech would otherwise leave it set for the
        // next test.
        SpeechService.speaking = false;
        ShadowTextToSpeech.reset();
    }

    @Test
    public void speaksChunksInOrderAndReportsProgressAndEnd() {
        start();
        assertEquals(0, tts.getSpokenTextList().size()); // 引擎就绪前不念
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();

        // 句末断开，无标点的长段硬切成 200 + 50
        assertEquals(Arrays.asList(A, B, C.substring(0, 200), C.substring(200)), tts.getSpokenTextList());
        assertEquals(Arrays.asList("start", "status2", "progress0", "progress25", "progress50", "progress75",
                "progress100", "status0", "end"), events);
        assertFalse(SpeechService.speaking);
    }

    @Test
    public void pauseResumesFromSameChunkAndStopEnds() {
        start();
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        runTwo(); // 第一段开始发声
        SpeechService.pause(app);
        // Robolectric records the service intent that pause() starts instead of delivering it, so
        // it is handed to the service here.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        idle(); // 被打断的第一段的 onDone 不能推进到下一段
        assertEquals(Arrays.asList(A), tts.getSpokenTextList());
        assertEquals(Arrays.asList("start", "status2", "progress0", "pause", "status1"), events);

        events.clear();
        // Resuming is another start intent. It speaks chunk A again from its beginning rather than
        // moving on to B.
        service.onStartCommand(startIntent(), 0, 3);
        assertEquals(Arrays.asList(A, A), tts.getSpokenTextList());
        runTwo();
        SpeechService.stop(app);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
        idle();
        // No new chunk is spoken after the stop.
        assertEquals(2, tts.getSpokenTextList().size());
        assertEquals(Arrays.asList("resume", "status2", "progress0", "status0", "end"), events);
        assertFalse(SpeechService.speaking);
    }

    private void start() {
        Intent intent = startIntent();
        service = Robolectric.buildService(SpeechService.class, intent).create().startCommand(0, 1).get();
        // The listener is set on the same service instance through its LocalBinder, so the
        // callbacks are recorded from the first one after onInit.
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        ((SpeechService.LocalBinder) service.onBind(intent)).getService().setListener(new SpeechService.SpeechListener() {
            public void onSpeechStart() { events.add("start"); }
            public void onSpeechEnd() { events.add("end"); }
            public void onSpeechPause() { events.add("pause"); }
            public void onSpeechResume() { events.add("resume"); }
            public void onSpeechProgress(int progress) { events.add("progress" + progress); }
            public void onSpeechStatus(int status) { events.add("status" + status); }
        });
    }

    private Intent startIntent() {
        // These extras ask for text A + B + C to be spoken.
        return new Intent(app, SpeechService.class).setAction("startService")
                .putExtra("speechButton", true).putExtra("content", A + B + C);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 引擎的 onStart，再是服务转回主线程的处理 */
    private static void runTwo() {
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private static String repeat(char c, int n) {
        // The new char array holds n NUL characters, each of which is then replaced by c.
        return new String(new char[n]).replace('\0', c);
    }
}
