/*
 * Reads text aloud through the platform TextToSpeech engine as a chain of chunks: start splits the
 * text, speakChunk speaks chunk index under a new numeric utterance id, and the engine's
 * completion callback, moved to the main thread, advances index and speaks the next. That id lets
 * callbacks from interrupted chunks be ignored after a pause, restart or stop. Speaking may be
 * requested before the engine has finished starting; onInit then speaks the current chunk. The
 * static speaking flag lets callers skip pause and stop intents when nothing is playing, and
 * finish resets all state, tells the listener and stops the service.
 */
package cn.zalnevik.tts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import cn.zalnevik.R;
import cn.zalnevik.io.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 朗读服务：用系统的 TextToSpeech 把页面正文分段念出，一段念完接着念下一段。
 * 以 action "startService"（extra "content" 正文、"speechButton" 调用方是否显示朗读栏）启动并绑定；
 * 暂停后再以同样正文启动，从暂停的那一段接着念。开始、暂停、继续、进度、结束经 {@link SpeechListener} 通知。
 */
public class SpeechService extends Service implements TextToSpeech.OnInitListener {

    public static final String ACTION_START = "startService";
    private static final String ACTION_PAUSE = "pauseService";
    private static final String ACTION_STOP = "stopService";

    /** 没有朗读：下次点按从头开始 */
    public static final int STATUS_IDLE = 0;
    /** 已暂停：下次点按（重新 start）接着念 */
    public static final int STATUS_PAUSED = 1;
    /** 正在念：下次点按暂停 */
    public static final int STATUS_SPEAKING = 2;

    /** 每段最多的字数；尽量在句末断开 */
    static final int MAX_CHUNK = 200;
    /**
     * Characters a chunk may end after: Chinese and ASCII sentence punctuation plus newline.
     */
    private static final String SENTENCE_ENDS = "。！？；!?;.\n";

    /** 有朗读在进行（含暂停中），结束或停止后为 false */
    public static boolean speaking;

    public interface SpeechListener {
        void onSpeechStart();

        void onSpeechEnd();

        void onSpeechPause();

        void onSpeechResume();

        /** 已念到的百分比 */
        void onSpeechProgress(int progress);

        /** 见 STATUS_* */
        void onSpeechStatus(int status);
    }

    public class LocalBinder extends Binder {
        public SpeechService getService() {
            return SpeechService.this;
        }
    }

    /**
     * Hands this same service object to clients in the same process.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Engine callbacks are posted here so they run on the main thread, the same thread as
     * onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextToSpeech tts;
    /**
     * Set once onInit reports success; until then speakChunk does nothing.
     */
    private boolean ready;
    private SpeechListener listener;
    private String content;
    private List<String> chunks = new ArrayList<>();
    /** 正在念（或暂停时停在）的段 */
    private int index;
    /** 每次 speak 加一，作为 utteranceId；被打断的旧段的回调由此认出 */
    private int utterance;
    private boolean paused;
    /** 本次朗读已有一段开始发声 */
    private boolean started;
    /** 暂停后接着念，下一段开始时报 onSpeechResume */
    private boolean resuming;
    /**
     * When false, the start, pause and resume callbacks are held back, while status, progress and
     * end are still sent.
     */
    private boolean showBar = true;

    /** 暂停当前朗读 */
    public static void pause(Context context) {
        if (speaking) {
            // The static flag avoids starting the service just to pause nothing; the intent
            // reaches onStartCommand of the running instance.
            context.startService(new Intent(context, SpeechService.class).setAction(ACTION_PAUSE));
        }
    }

    /** 停止朗读，调用方收到 onSpeechEnd */
    public static void stop(Context context) {
        if (speaking) {
            // Same check as pause: with nothing playing no intent is sent.
            context.startService(new Intent(context, SpeechService.class).setAction(ACTION_STOP));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Engine start-up is asynchronous; onInit is called later with the outcome.
        tts = new TextToSpeech(this, this);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            // 引擎在自己的线程上回调，转回主线程处理
            @Override
            public void onStart(final String utteranceId) {
                // Posted rather than handled here, because the engine calls back on its own
                // thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onChunkStart(utteranceId);
                    }
                });
            }

            @Override
            public void onDone(final String utteranceId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onChunkDone(utteranceId);
                    }
                });
            }

            @Override
            public void onError(final String utteranceId) {
                // 念不出的段跳过
                onDone(utteranceId);
            }
        });
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            ToastUtils.show(this, R.string.tts_unavailable);
            // finish tells any listener and stops the service.
            finish();
            return;
        }
        ready = true;
        // Speaks a start that arrived before the engine was ready, unless a pause came in
        // meanwhile.
        if (speaking && !paused) {
            speakChunk();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_START.equals(action)) {
            // A missing "speechButton" extra counts as true, so the bar callbacks are sent by
            // default.
            start(intent.getStringExtra("content"), intent.getBooleanExtra("speechButton", true));
        } else if (ACTION_PAUSE.equals(action)) {
            pauseSpeech();
        } else if (ACTION_STOP.equals(action)) {
            if (tts != null) {
                // Silences the engine before finish resets the state.
                tts.stop();
            }
            finish();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** 绑定时已在念，马上把当前状态告诉新的监听者 */
    public void setListener(SpeechListener listener) {
        this.listener = listener;
        // Only after a chunk has started; a listener set before that gets its start from
        // onChunkStart.
        if (listener != null && started) {
            if (showBar) {
                listener.onSpeechStart();
            }
            listener.onSpeechStatus(paused ? STATUS_PAUSED : STATUS_SPEAKING);
        }
    }

    private void start(String text, boolean showBar) {
        this.showBar = showBar;
        // Matches only while paused and with equal text; the paused chunk is spoken again from its
        // beginning, because speakChunk restarts the whole chunk at index.
        if (paused && text != null && text.equals(content)) {
            // 同一正文：从暂停的段接着念
            paused = false;
            resuming = true;
            speakChunk();
            return;
        }
        // Any other start replaces the current reading, including the same text while not paused,
        // which begins again at chunk 0.
        if (tts != null && speaking) {
            tts.stop();
        }
        content = text;
        chunks = split(text);
        index = 0;
        paused = false;
        started = false;
        resuming = false;
        // Set before the ready check so that onInit can pick up this reading.
        speaking = true;
        if (chunks.isEmpty()) {
            // Empty or whitespace-only text, e.g. "  \n ", gives no chunks, so the reading ends at
            // once with onSpeechEnd.
            finish();
        } else if (ready) {
            speakChunk();
        }
    }

    private void pauseSpeech() {
        if (!speaking || paused) {
            return;
        }
        // paused is set before tts.stop so any callback from the stopped chunk fails isCurrent.
        paused = true;
        if (tts != null) {
            tts.stop();
        }
        if (listener != null) {
            if (showBar) {
                listener.onSpeechPause();
            }
            listener.onSpeechStatus(STATUS_PAUSED);
        }
    }

    /** 念第 index 段 */
    private void speakChunk() {
        if (!ready || index >= chunks.size()) {
            return;
        }
        // A new id on every call makes callbacks of all earlier chunks stale, even of the same
        // index spoken before a pause.
        utterance++;
        // QUEUE_FLUSH drops anything still queued, so only this chunk plays.
        tts.speak(chunks.get(index), TextToSpeech.QUEUE_FLUSH, null, String.valueOf(utterance));
    }

    private void onChunkStart(String utteranceId) {
        if (!isCurrent(utteranceId)) {
            return;
        }
        // Both flags are read before being cleared, so only the first chunk after a start or a
        // resume reports it.
        boolean first = !started;
        boolean resumed = resuming;
        started = true;
        resuming = false;
        if (listener == null) {
            return;
        }
        if (first || resumed) {
            if (showBar) {
                if (first) {
                    listener.onSpeechStart();
                } else {
                    listener.onSpeechResume();
                }
            }
            listener.onSpeechStatus(STATUS_SPEAKING);
        }
        // Percent of chunks finished before this one, by integer division: index 1 of 3 gives 33
        // and index 0 gives 0; 100 is sent only when the last chunk is done.
        listener.onSpeechProgress(index * 100 / chunks.size());
    }

    private void onChunkDone(String utteranceId) {
        // 暂停或换了正文后，被打断的段的回调不再推进
        if (!isCurrent(utteranceId)) {
            return;
        }
        // Reached only for the current utterance, so each chunk is counted once.
        index++;
        if (index < chunks.size()) {
            speakChunk();
        } else {
            if (listener != null) {
                listener.onSpeechProgress(100);
            }
            finish();
        }
    }

    private boolean isCurrent(String utteranceId) {
        // All three are needed: a finished reading, a paused one, or an older id is ignored.
        return speaking && !paused && String.valueOf(utterance).equals(utteranceId);
    }

    /** 结束本次朗读，通知调用方后停下服务 */
    private void finish() {
        speaking = false;
        paused = false;
        started = false;
        resuming = false;
        content = null;
        // A fresh empty list, so a later speakChunk finds index >= size and stays silent.
        chunks = new ArrayList<>();
        if (listener != null) {
            // Status IDLE is reported before onSpeechEnd.
            listener.onSpeechStatus(STATUS_IDLE);
            listener.onSpeechEnd();
        }
        // The service is destroyed once no client is still bound to it.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Drops engine callbacks still waiting in the queue so none run after destruction.
        handler.removeCallbacksAndMessages(null);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        // Reset here because the static flag outlives this instance.
        speaking = false;
        listener = null;
        super.onDestroy();
    }

    /**
     * 把正文切成不超过 MAX_CHUNK 字的段：在段内最后一个句末标点后断开，没有标点时硬切；空白段丢掉
     */
    static List<String> split(String text) {
        List<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return result;
        }
        int length = text.length();
        int start = 0;
        while (start < length) {
            // A window of at most MAX_CHUNK chars from start; the last window is taken whole.
            int end = Math.min(start + MAX_CHUNK, length);
            if (end < length) {
                // Scans back from the window's last char; because i > start, a mark at start
                // itself is never chosen, and without a mark the cut stays at start + 200, so 450
                // chars with no marks give 200, 200 and 50.
                for (int i = end - 1; i > start; i--) {
                    if (SENTENCE_ENDS.indexOf(text.charAt(i)) >= 0) {
                        // Breaks after the mark: a '。' at index 150 in the first window gives
                        // chars 0..150, and the next chunk starts at 151.
                        end = i + 1;
                        break;
                    }
                }
            }
            // trim may shorten the chunk, but the next one still starts at end, so no text is
            // skipped or repeated.
            String chunk = text.substring(start, end).trim();
            if (!chunk.isEmpty()) {
                result.add(chunk);
            }
            start = end;
        }
        return result;
    }
}
