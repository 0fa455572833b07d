package cn.zalnevik.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 阅读区：显示一页文字（页长出屏幕时可滚动）。轻点左三分之一翻到上一页，右三分之一翻到下一页，
 * 中间显示或收起菜单；滑动只滚动。
 */
public class ReadView extends ScrollView {

    public interface ReadListener {
        /** 当前页的文字 */
        CharSequence getPageText();

        void onPageTurn(boolean next);

        void onCenterTap();
    }

    private final TextView textView;
    private ReadListener listener;
    private float downX;
    private float downY;
    private final int touchSlop;

    public ReadView(Context context) {
        this(context, null);
    }

    public ReadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setLineSpacing(0, 1.3f);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad, pad, pad);
        addView(textView);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setListener(ReadListener listener) {
        this.listener = listener;
    }

    /**
     * 重新取当前页的文字；keepScroll 为 false 时回到页首
     */
    public void refresh(boolean keepScroll) {
        if (listener == null) return;
        textView.setText(listener.getPageText());
        if (!keepScroll) scrollTo(0, 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && listener != null
                && Math.abs(event.getX() - downX) < touchSlop && Math.abs(event.getY() - downY) < touchSlop) {
            // 没有移动的一点是翻页或菜单，不是滚动
            int third = getWidth() / 3;
            if (event.getX() < third) listener.onPageTurn(false);
            else if (event.getX() > getWidth() - third) listener.onPageTurn(true);
            else listener.onCenterTap();
        }
        return super.dispatchTouchEvent(event);
    }
}
