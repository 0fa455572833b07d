/*
 * ListView whose rows can be dragged sideways to remove them. The touch origin and the row under
 * it are recorded on every press. Once a move is clearly horizontal, the list claims the gesture
 * and shifts the row with the finger. On release it either passes the row to the RemoveListener or
 * animates it back. The finished slide is sent to ListView as a cancel, so it is never taken as a
 * click.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * 可横滑删除行的列表（标签面板）：把一行横向拖过行宽的三分之一后松手，
 * 交给 RemoveListener；拖得不够则弹回。竖向的滑动与点按照常交给 ListView
 */
public class SlideListView extends ListView {

    public interface RemoveListener {
        void onItemRemoved(SlideItem item, int position);
    }

    /**
     * 被滑走的一行
     */
    public static class SlideItem {
        public final View view;
        /**
         * The adapter's id for the slid row, read at its position when the slide ended.
         */
        public final long id;

        SlideItem(View view, long id) {
            this.view = view;
            this.id = id;
        }
    }

    private RemoveListener removeListener;
    private final int touchSlop;
    private float downX, downY;
    /**
     * Adapter position under the press, or INVALID_POSITION when the press missed every row.
     */
    private int slidePosition = INVALID_POSITION;
    private View slideView;
    /**
     * True from the first horizontal move until the slide finishes; it gates both dragging and
     * removal.
     */
    private boolean sliding = false;

    public SlideListView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 行内的关闭按钮会先接到按下；横滑一开始就由列表接管
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Recorded here as well, because a child inside the row may consume the press and
            // onTouchEvent would then never see it.
            startTracking(ev);
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && isHorizontalSlide(ev)) {
            // Returning true takes the gesture away from the row's child, so later moves arrive at
            // onTouchEvent.
            sliding = true;
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Covers presses that reached the list directly without being intercepted.
                if (!sliding && isHorizontalSlide(ev)) {
                    sliding = true;
                }
                if (sliding) {
                    // The row follows the finger by the raw horizontal distance, to the left or
                    // the right.
                    slideView.setTranslationX(ev.getX() - downX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (sliding) {
                    // A cancel passes distance 0, so the row always springs back.
                    finishSlide(ev.getAction() == MotionEvent.ACTION_UP ? ev.getX() - downX : 0);
                    // 松手时不算点按：取消 ListView 的按下
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startTracking(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        sliding = false;
        slidePosition = pointToPosition((int) downX, (int) downY);
        // getChildAt takes an index among the visible children, hence the offset by the first
        // visible position.
        slideView = slidePosition == INVALID_POSITION ? null
                : getChildAt(slidePosition - getFirstVisiblePosition());
    }

    private boolean isHorizontalSlide(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        // A move counts as horizontal when it is past the touch slop and more than twice the
        // vertical distance: dx 30 with dy 10 qualifies, but dx 30 with dy 20 does not.
        return slideView != null && dx > touchSlop && dx > dy * 2;
    }

    private void finishSlide(float distance) {
        View view = slideView;
        int position = slidePosition;
        // State is cleared before the listener runs, so a listener that rebuilds rows does not see
        // a slide still in progress.
        sliding = false;
        slideView = null;
        // A 900-pixel-wide row needs more than 300 pixels of drag in either direction; without a
        // listener every slide springs back.
        if (Math.abs(distance) > view.getWidth() / 3f && removeListener != null) {
            // 先放回原位：行会被复用给别的标签
            view.setTranslationX(0);
            removeListener.onItemRemoved(new SlideItem(view, getItemIdAtPosition(position)), position);
        } else {
            // Springs back to the resting position over 150 ms.
            view.animate().translationX(0).setDuration(150).start();
        }
    }
}
