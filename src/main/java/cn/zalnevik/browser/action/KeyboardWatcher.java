/*
 * Detects the soft keyboard opening or closing from a root view's layout changes: when the bottom
 * edge rises by more than a quarter of the display height the shown action runs, and when it drops
 * by that much the hidden action runs. Call attach, set the actions, then register; clear detaches
 * and drops both actions, and setEnabled(false) ignores changes without detaching.
 */
package cn.zalnevik.browser.action;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class KeyboardWatcher implements View.OnLayoutChangeListener
{
    private Activity activity;

    private View rootView;
    private Runnable onKeyboardShown;
    private Runnable onKeyboardHidden;
    private int screenHeight = 0;
    /**
     * A quarter of the display height read in attach; a 2000 px display gives 500.
     */
    private int keyboardThreshold = 0;
    private boolean enabled = true;

    public KeyboardWatcher(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Starts over: stops listening to the previous root view and drops both actions.
     */
    public void clear()
    {
        if (rootView != null)
            rootView.removeOnLayoutChangeListener(this);
        rootView = null;
        onKeyboardShown = null;
        onKeyboardHidden = null;
    }

    /**
     * Only stores the view and reads the display height once; listening starts in register.
     */
    public void attach(ViewGroup rootView)
    {
        this.rootView = rootView;
        this.screenHeight = activity.getWindowManager()
                .getDefaultDisplay().getHeight();
        this.keyboardThreshold = screenHeight / 4;
    }

    public void setOnKeyboardShown(Runnable onKeyboardShown)
    {
        this.onKeyboardShown = onKeyboardShown;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void register()
    {
        // attach must come first, or rootView is null.
        rootView.addOnLayoutChangeListener(this);
    }

    public void setOnKeyboardHidden(Runnable onKeyboardHidden)
    {
        this.onKeyboardHidden = onKeyboardHidden;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        if (!enabled) return;

        // Zero bottoms are ignored; example with threshold 500: bottom going from 2000 to 1200
        // moves 800 and runs the shown action.
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyboardThreshold))
        {
            if (onKeyboardShown != null)
                onKeyboardShown.run();
        }
        else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyboardThreshold))
        {
            if (onKeyboardHidden != null)
                onKeyboardHidden.run();
        }
    }
}
