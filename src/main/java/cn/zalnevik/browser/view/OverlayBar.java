/*
 * Find-in-page bar laid over the top of the address bar. Typing sends the whole query to
 * callback.findAll, and the arrow buttons and the keyboard's search key call findNext. The close
 * button hands control back through callback.closeOverlayBar. The bar starts GONE; show clears the
 * query, makes the bar visible and raises the keyboard, and the text watcher only searches while
 * the bar is visible. The light flag picks icon and text colours through ResourceUtils and is
 * reapplied only when it changes.
 */
package cn.zalnevik.browser.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.io.BrightnessUtils;
import cn.zalnevik.io.ResourceUtils;

/**
 * 页内查找栏：盖在地址栏上。输入即查找全部（findAll），上一个、下一个（findNext），
 * 关闭时 closeOverlayBar 收起本栏并清掉网页上的标记
 */
@SuppressLint("ViewConstructor")
public class OverlayBar extends FrameLayout implements View.OnClickListener {

    private final BrowserCallback callback;
    private final EditText input;
    private final ImageView previousButton, nextButton, closeButton;
    /**
     * Starts false, so the constructor's applyColors paints the dark-text palette until
     * setLight(true) is called.
     */
    private boolean light = false;

    public OverlayBar(Context context, BrowserCallback callback) {
        super(context);
        this.callback = callback;
        LayoutInflater.from(context).inflate(R.layout.view_overlay_bar, this, true);
        setClickable(true);
        // Full width, 46 dp plus one pixel tall, pinned to the top of the CoordinatorLayout.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, BrightnessUtils.dpToPx(46.0F) + 1);
        params.gravity = Gravity.TOP;
        setLayoutParams(params);
        // 地址栏（AppBarLayout）有 elevation：本栏要高过它，才画在它上面并先收到点按
        setElevation(BrightnessUtils.dpToPx(8.0F));
        // Hidden until show is called; while the bar is GONE the text watcher below ignores edits.
        setVisibility(GONE);

        input = (EditText) findViewById(R.id.find_input);
        previousButton = (ImageView) findViewById(R.id.find_previous);
        nextButton = (ImageView) findViewById(R.id.find_next);
        closeButton = (ImageView) findViewById(R.id.find_close);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // show calls setText("") before making the bar visible, so that reset reaches here
                // while the bar is still hidden and does not search for the empty string.
                if (isShowing()) {
                    OverlayBar.this.callback.findAll(s.toString());
                }
            }
        });
        // 输入法的搜索键跳到下一个
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    OverlayBar.this.callback.findNext(true);
                    return true;
                }
                // Other editor actions fall through to the default handling.
                return false;
            }
        });
        applyColors();
    }

    @Override
    public void onClick(View v) {
        if (v == previousButton) {
            callback.findNext(false);
        } else if (v == nextButton) {
            callback.findNext(true);
        } else if (v == closeButton) {
            callback.closeOverlayBar();
        }
    }

    public void show() {
        // Cleared first, while still GONE, so the old query does not linger and does not trigger
        // findAll.
        input.setText("");
        setVisibility(VISIBLE);
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null; the bar is still shown, only without the keyboard.
        if (imm != null) {
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hide() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flag 0 asks for no special hiding behaviour.
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void setLight(boolean light) {
        // Repaints only on a real change, so repeated calls with the same value do nothing.
        if (this.light != light) {
            this.light = light;
            applyColors();
        }
    }

    private void applyColors() {
        // All three icons share one tint, and the text colour is chosen from the same flag.
        int icon = ResourceUtils.getIconColor(light);
        previousButton.setColorFilter(icon);
        nextButton.setColorFilter(icon);
        closeButton.setColorFilter(icon);
        input.setTextColor(ResourceUtils.getTextColor(light));
    }
}
