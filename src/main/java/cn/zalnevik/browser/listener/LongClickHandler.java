/*
 * Builds the long-press menu for a BrowserWebView page. onLongClick reads the WebView hit test,
 * maps it to one of its own hit codes and, for links and images, asks the WebView for the focused
 * node's href. HitHandler receives that reply, fills linkUrl and linkTitle and calls showHitMenu.
 * showHitMenu either shows a native OptionsPopup whose rows run BrowserCallback actions, or sends
 * a longclick: address for the page to handle when the page session sets OVERRIDE_LONG_CLICK_MENU.
 * Menu rows read the hit fields when chosen, so they act on the latest press.
 */
package cn.zalnevik.browser.listener;

import android.app.Instrumentation;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import cn.zalnevik.R;
import cn.zalnevik.browser.activity.SettingActivity;
import cn.zalnevik.model.config.PointerPos;
import cn.zalnevik.model.config.ThemeSettings;
import cn.zalnevik.manager.script.ScriptManager;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.jsbridge.BrowserWebView;
import cn.zalnevik.settings.LayoutSettings;
import cn.zalnevik.view.OptionsPopup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LongClickHandler implements View.OnLongClickListener {
    private Context context;
    private BrowserCallback callback;

    /**
     * Static, so every handler instance shares it. requestHitElement sets it, and the next
     * onLongClick or ResetClickTask clears it. It lets one long press pass without a menu.
     */
    private static boolean suppressLongClick = false;

    /**
     * Created with the handler, and Handler() binds to the Looper of that thread, so handleMessage
     * runs there.
     */
    private HitHandler messageHandler = new HitHandler();

    private BrowserWebView webView;
    /**
     * Holds the hit test extra from the last press, which is the link address for anchor hits. It
     * stands in for linkUrl when the focus-node reply has no url.
     */
    private String imageUrl;
    private String linkUrl;
    private String linkTitle;
    private String pageUrl;
    private String pageTitle;

    /**
     * Internal hit codes set in onLongClick. hitNone means no menu, and hitUnknown is set only by
     * the delayed check for UNKNOWN_TYPE hits.
     */
    private final int hitNone = 0;
    private final int hitAnchor = 7;
    private final int hitImage = 8;
    private final int hitImageAnchor = 9;
    private final int hitUnknown = 10;
    private int hitType;

    public LongClickHandler(Context context, BrowserCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    private void markElement() {
        callback.openUrlInCurrent("longclick:markelement");
    }

    /**
     * Replays a touch at (x, y): down, a one-pixel move, a pause, then up, all with the same down
     * and event times. sendPointerSync waits for each event to be handled and cannot be called
     * from the main thread, which is why ResetClickTask calls this from doInBackground.
     */
    private void simulateLongPress(int x, int y) {
        Instrumentation touch = new Instrumentation();
        try {
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis();

            MotionEvent downEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0);
            downEvent.setSource(InputDevice.SOURCE_TOUCHSCREEN);

            MotionEvent moveEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, x, y + 1, 0);
            moveEvent.setSource(InputDevice.SOURCE_TOUCHSCREEN);

            MotionEvent upEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, 0);
            upEvent.setSource(InputDevice.SOURCE_TOUCHSCREEN);

            touch.sendPointerSync(downEvent);
            touch.sendPointerSync(moveEvent);

            try {
                // The pause sits between move and up so the press lasts longer than the default
                // long-press timeout.
                Thread.sleep(650);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            touch.sendPointerSync(upEvent);

        } catch (NullPointerException exc) {
            exc.printStackTrace();
        }
    }

    private void showUnknownMenu(OptionsPopup optionsPopup) {
        // Row indices follow the order of the array resource, here and in every menu below;
        // reordering a resource changes which action each row runs.
        optionsPopup.setValuesRes(R.array.longclick_unknown);
        optionsPopup.showItems(new OptionsPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
                switch (index) {

                    case 0:
                        callback.openNewTab(LayoutSettings.getInstance().getHomepage());
                        break;
                    case 1:
                        IntentUtil.startActivity(context, SettingActivity.class);
                        break;
                    case 2:
                        markElement();
                        break;
                }
            }
        });
    }

    /**
     * Row i shows texts[i] and runs callbacks[i] as script in the page, so both arrays must have
     * the same length.
     */
    private void showTextMenu(OptionsPopup optionsPopup, final String[] texts, final String[] callbacks) {
        optionsPopup.setValues(texts);
        optionsPopup.showItems(new OptionsPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
                callback.injectScript(callbacks[index]);
            }
        });
    }

    private void markAnchor(String url) {
        callback.openUrlInCurrent(String.format("longclick:markanchor?href=%s", url));
    }

    private void showAnchorMenu(OptionsPopup optionsPopup) {
        // Rows: 0 new tab, 1 background tab, 2 IntentUtil.openLink, 3 rerun the hit script, 4 mark
        // the link.
        optionsPopup.setValuesRes(R.array.longclick_anchor);
        optionsPopup.showItems(new OptionsPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
                switch (index) {

                    case 0:
                        callback.openNewTab(linkUrl);
                        break;
                    case 1:
                        callback.openBackgroundTab(linkUrl);
                        break;
                    case 2:
                        IntentUtil.openLink(context, linkUrl);
                        break;
                    case 3:
                        requestHitElement();
                        break;
                    case 4:
                        markAnchor(linkUrl);
                        break;
                }
            }
        });
    }

    private void markImage(String url) {
        callback.openUrlInCurrent(String.format("longclick:markimage?src=%s", url));
    }

    /**
     * False when no long press has set webView yet; otherwise the page session's
     * OVERRIDE_LONG_CLICK_MENU flag, default false, decides.
     */
    private boolean isMenuOverridden() {
        return webView != null &&
                webView.getSession().getBoolean("OVERRIDE_LONG_CLICK_MENU", false);
    }

    /**
     * In override mode the hit goes back to the page as an address instead of a popup. For
     * example, an image inside a link becomes longclick:showimageanchor?href=<encoded
     * link>&src=<encoded image>. hitNone leaves message null, so nothing is sent.
     */
    private void showHitMenu() {
        if (isMenuOverridden()) {
            String message = null;
            switch (hitType) {
                case hitAnchor:
                    message = String.format("longclick:showanchor?href=%s", linkUrl);
                    break;
                case hitImage:
                    message = String.format("longclick:showimage?src=%s", imageUrl);
                    break;
                case hitImageAnchor:
                    message = String.format("longclick:showimageanchor?href=%s&src=%s",
                            UrlUtils.encodeUrl(linkUrl), UrlUtils.encodeUrl(imageUrl));
                    break;
                case hitUnknown:
                    message = "longclick:showunknown";
                    break;
            }

            if (message != null) {
                callback.openUrlInCurrent(message);
            }
        } else {
            showMenu();
        }
    }

    private void showImageMenu(OptionsPopup optionsPopup) {
        // Rows: 0 new tab, 1 save from the page archive, 2 IntentUtil.openLink, 3 mark the image.
        optionsPopup.setValuesRes(R.array.longclick_image);
        optionsPopup.showItems(new OptionsPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
                switch (index) {
                    case 0:
                        callback.openNewTab(imageUrl);
                        break;
                    case 1:
                        callback.saveImageFromArchive(imageUrl);
                        break;
                    case 2:
                        IntentUtil.openLink(context, imageUrl);
                        break;
                    case 3:
                        markImage(imageUrl);
                        break;
                }
            }
        });
    }

    /**
     * The popup takes its colors from the page address and is anchored to the WebView of the last
     * long press.
     */
    private void showMenu() {
        OptionsPopup optionsPopup = new OptionsPopup(context);
        optionsPopup.setColorsFromString(pageUrl);
        buildMenu(optionsPopup);
        optionsPopup.showAtAnchor(webView);
    }

    private void showImageAnchorMenu(OptionsPopup optionsPopup) {
        // Rows 0 to 3 act on the link as in the anchor menu, and rows 4 to 7 act on the image as
        // in the image menu.
        optionsPopup.setValuesRes(R.array.longclick_image_anchor);
        optionsPopup.showItems(new OptionsPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
                switch (index) {
                    case 0:
                        callback.openNewTab(linkUrl);
                        break;
                    case 1:
                        callback.openBackgroundTab(linkUrl);
                        break;
                    case 2:
                        IntentUtil.openLink(context, linkUrl);
                        break;
                    case 3:
                        requestHitElement();
                        break;
                    case 4:
                        callback.openNewTab(imageUrl);
                        break;
                    case 5:
                        callback.saveImageFromArchive(imageUrl);
                        break;
                    case 6:
                        IntentUtil.openLink(context, imageUrl);
                        break;
                    case 7:
                        markImage(imageUrl);
                        break;
                }
            }
        });
    }

    /**
     * Sets the shared suppress flag, then runs the hit script and ignores its result. Once the
     * script reports back, it starts ResetClickTask, which presses again at the last pointer
     * position and then runs the reset script. If that synthetic press reaches onLongClick, the
     * flag makes it return without a menu.
     */
    private void requestHitElement() {

        suppressLongClick = true;

        ScriptManager scriptManager = ScriptManager.getInstance();
        webView.evaluateScript(scriptManager.getHitScript(), new ValueCallback() {
            public void onScriptDone(String result) {
                new ResetClickTask().execute();
            }

            @Override
            public void onReceiveValue(Object value) {
                onScriptDone((String) value);
            }
        });

    }

    /**
     * Picks the row set for the current hitType; hitNone matches no case and adds no rows.
     */
    private void buildMenu(OptionsPopup optionsPopup) {
        switch (hitType) {
            case hitAnchor:
                showAnchorMenu(optionsPopup);
                break;
            case hitImage:
                showImageMenu(optionsPopup);
                break;
            case hitImageAnchor:
                showImageAnchorMenu(optionsPopup);
                break;
            case hitUnknown:
                showUnknownMenu(optionsPopup);
                break;
        }
    }

    /**
     * Shows a menu described by the page: json is an array of objects with text and callback keys,
     * and a missing key gives an empty string. For example,
     * [{"text":"Copy","callback":"javascript:copy()"}] gives one row, Copy. A null or unparsable
     * json falls back to the built-in menu for the last hit. The popup anchors to the webView
     * argument, while its colors come from pageUrl of the last long press.
     */
    public void showJsonMenu(BrowserWebView webView, String json) {
        OptionsPopup optionsPopup = new OptionsPopup(context);
        optionsPopup.setColorsFromString(pageUrl);
        if (json == null) {
            buildMenu(optionsPopup);
        } else {
            try {
                JSONArray array = new JSONArray(json);
                final int size = array.length();
                String[] texts = new String[size];
                String[] callbacks = new String[size];

                for (int i = 0; i < size; i++) {
                    JSONObject item = array.getJSONObject(i);
                    texts[i] = item.has("text") ? item.getString("text") : "";
                    callbacks[i] = item.has("callback") ? item.getString("callback") : "";
                }

                showTextMenu(optionsPopup, texts, callbacks);
            } catch (JSONException e) {
                buildMenu(optionsPopup);
            }
        }
        optionsPopup.showAtAnchor(webView);
    }

    /**
     * Always returns false, so the event is not consumed and the WebView's own long-click handling
     * still runs.
     */
    @Override
    public boolean onLongClick(View view) {
        webView = (BrowserWebView) view;

        if (ThemeSettings.isBlocked()) {
            return false;
        }

        // One-shot: a suppressed press clears the flag, so only the next press is skipped.
        if (suppressLongClick) {
            suppressLongClick = false;
            return false;
        }

        hitType = hitNone;
        ThemeSettings.setBlocked(false);
        WebView.HitTestResult hitTestResult = webView.getHitTestResult();
        imageUrl = hitTestResult.getExtra();
        pageUrl = webView.getShowUrl();
        pageTitle = webView.getTitle();

        // Other hit types, such as editable text, keep hitNone and get no menu.
        switch (hitTestResult.getType()) {

            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                hitType = hitAnchor;
                break;
            case WebView.HitTestResult.IMAGE_TYPE:
                hitType = hitImage;
                break;
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                hitType = hitImageAnchor;
                break;

            case WebView.HitTestResult.UNKNOWN_TYPE:
                // For UNKNOWN_TYPE on a valid page address, the menu waits 400 ms and appears only
                // if the page is not busy by then. hitType stays hitNone until that point, so no
                // href request is made below.
                if (UrlUtils.isValidUrl(pageUrl)) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!ThemeSettings.isPageBusy()) {
                                hitType = hitUnknown;
                                showHitMenu();
                            }
                        }
                    }, 400);
                }
                break;
        }

        // For link and image hits, requestFocusNodeHref fills the message data with url, title and
        // src and sends it to messageHandler, which then shows the menu.
        if (hitType != hitNone && hitType != hitUnknown) {
            Message message = messageHandler.obtainMessage();

            if (message != null) {
                message.setTarget(messageHandler);
                ((WebView) view).requestFocusNodeHref(message);
            }
        }

        return false;
    }

    /**
     * Finishes a link or image long press. For an image link, url is the link href, so linkUrl is
     * that href. If url is null, linkUrl falls back to imageUrl, and a null title becomes an empty
     * string.
     */
    private class HitHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            linkUrl = msg.getData().getString("url") == null ? imageUrl : msg.getData().getString("url");
            linkTitle = msg.getData().getString("title") == null ? "" : msg.getData().getString("title");
            showHitMenu();
        }
    }


    /**
     * doInBackground presses at the position PointerPos last recorded; onPostExecute then resets
     * the page and re-enables long-press menus.
     */
    private class ResetClickTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            simulateLongPress(PointerPos.getX(), PointerPos.getY());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onResetDone(aVoid);
        }

        protected void onResetDone(Void aVoid) {
            ScriptManager scriptManager = ScriptManager.getInstance();
            webView.evaluateScript(scriptManager.getResetScript(), null);

            suppressLongClick = false;
        }
    }
}
