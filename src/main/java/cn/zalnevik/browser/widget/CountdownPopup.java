/*
 * Shows a bottom-centred, wrap-content popup with a message that closes itself after a countdown,
 * optionally with one action button. The setters return this so they can be chained, and they must
 * run before show. Show copies the text into the view, starts the timer and opens the window. The
 * action button, configured from a small JSON object, hands a script string to the
 * BrowserCallback. Every way of closing (timer end, action click, outside touch) goes through the
 * overridden dismiss, which cancels and clears the timer.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.io.BrightnessUtils;
import cn.zalnevik.io.NavigationBarUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CountdownPopup extends PopupWindow {

    private Context context;
    private View contentView;
    private TextView messageView;
    private TextView actionView;
    private BrowserCallback callback;
    private String text;
    /**
     * The countdown length in seconds, read only when show builds the timer; the default is 3.
     */
    private int seconds = 3;

    /**
     * Null until show runs, and reset to null by dismiss.
     */
    CountDownTimer timer;

    public CountdownPopup(Context context) {
        this.context = context;

        contentView = LayoutInflater.from(context).inflate(R.layout.popup_countdown, null);
        contentView.getBackground().mutate().setAlpha(159);

        messageView = (TextView) contentView.findViewById(R.id.countdown_message);
        actionView = (TextView) contentView.findViewById(R.id.action);

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable());
        setAnimationStyle(R.style.PopupAnimation);
    }

    public CountdownPopup setTextRes(int resId) {
        // The string is resolved at once. A later setText call overwrites it, and the last setter
        // called before show wins.
        this.text = context.getString(resId);
        return this;
    }

    public CountdownPopup setCallback(BrowserCallback callback) {
        this.callback = callback;
        return this;
    }

    public CountdownPopup setText(String text) {
        this.text = text;
        return this;
    }

    public void show(View parent) {
        // If no text setter was called, text is null and the TextView shows an empty string.
        messageView.setText(text);

        // The total time is seconds × 1000 ms with a 1000 ms tick; the default of 3 gives 3000 ms.
        // onTick does nothing, so only onFinish matters, and it closes the popup.
        timer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                dismiss();
            }
        };
        timer.start();

        // This uses the same bottom offset as the app-open popup: 64 dp plus the navigation bar
        // height.
        showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, BrightnessUtils.dpToPx(64.0F) + NavigationBarUtils.getNavigationBarHeight(context));
    }

    public CountdownPopup setSeconds(int seconds) {
        this.seconds = seconds;
        return this;
    }

    /**
     * A null argument leaves the action view in its layout state. The JSON must contain string
     * fields "text" and "callback". If either is missing, getString throws before the view is
     * touched, so the button stays unchanged and only a stack trace is printed.
     */
    public CountdownPopup setActionJson(String json) {
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String text = jsonObject.getString("text");
                final String callback = jsonObject.getString("callback");

                actionView.setVisibility(View.VISIBLE);
                actionView.setText(text);
                actionView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The local final String named callback shadows the field.
                        // CountdownPopup.this.callback is the BrowserCallback, and callback alone
                        // is the script string from the JSON.
                        if (CountdownPopup.this.callback != null) {
                            CountdownPopup.this.callback.injectScript(callback);
                        }
                        dismiss();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    @Override
    public void dismiss() {
        // The null check covers dismiss running before show or running twice. When onFinish
        // triggers dismiss, cancelling the already finished timer is harmless.
        super.dismiss();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
