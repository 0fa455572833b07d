/*
 * Top bar with two states: a title that starts search, and a search state with an input box and a
 * close button. The searching flag, set by enterSearch and cleared by exitSearch, gates the
 * suggestion queries sent on text changes. Submitting trims the input, records it in history and
 * turns it into an address through SearchUrlBuilder, then asks the listener to hide suggestions
 * and open that address. Taps only notify the listener; switching state is left to whoever calls
 * enterSearch and exitSearch.
 */
package cn.zalnevik.meta.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.SearchHistory;
import cn.zalnevik.manager.SearchUrlBuilder;
import cn.zalnevik.model.config.ThemeSettings;

/**
 * 阅读主页的顶栏：菜单按钮打开抽屉，点搜索入口进入搜索状态（输入框与关闭按钮）。
 * 输入的文字交给 onTextChanged 查建议；提交时记入输入历史，网址直接打开，其余按选中的引擎搜索。
 */
public class TopView extends LinearLayout implements View.OnClickListener {

    public interface TopViewListener {
        void onHideSuggest();

        void onShowSuggest();

        void onOpenUrl(String url);

        void onSearchClick();

        void onTextChanged(String text);

        void onMenuClick();
    }

    private ImageView menuButton, closeButton;
    private TextView titleView;
    private EditText inputView;
    private TopViewListener listener;
    /**
     * True only between enterSearch and exitSearch.
     */
    private boolean searching;

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_meta_top, this, true);
        menuButton = (ImageView) findViewById(R.id.top_menu);
        titleView = (TextView) findViewById(R.id.top_title);
        inputView = (EditText) findViewById(R.id.top_input);
        closeButton = (ImageView) findViewById(R.id.top_close);
        menuButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 只在搜索状态查建议；退出时清空输入不算
                if (searching && listener != null) {
                    listener.onTextChanged(s.toString());
                }
            }
        });
        inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles the keyboard's search and go actions and a hardware Enter key; only the
                // key-down event submits, so one press doesn't submit twice.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submit();
                    return true;
                }
                return false;
            }
        });
    }

    public void setListener(TopViewListener listener) {
        this.listener = listener;
    }

    /**
     * 提交输入：空白时不做事；否则记入输入历史，关闭搜索状态，打开网址或搜索地址
     */
    private void submit() {
        String input = inputView.getText().toString().trim();
        // Whitespace-only input trims to empty, so nothing is recorded or opened.
        if (TextUtils.isEmpty(input)) {
            return;
        }
        SearchHistory.add(input);
        String url = SearchUrlBuilder.getInstance().build(true, input);
        listener.onHideSuggest();
        listener.onOpenUrl(url);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        if (v == menuButton) {
            listener.onMenuClick();
        } else if (v == titleView) {
            listener.onSearchClick();
        } else if (v == closeButton) {
            // Close only tells the listener to hide suggestions; leaving the search state is up to
            // the listener.
            listener.onHideSuggest();
        }
    }

    /** 进入搜索状态：显示输入框并弹出键盘，建议列表按当前输入刷新 */
    public void enterSearch() {
        searching = true;
        titleView.setVisibility(GONE);
        inputView.setVisibility(VISIBLE);
        closeButton.setVisibility(VISIBLE);
        // The box gets focus first because showSoftInput works on the focused view.
        inputView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
        }
        // 空输入时列出最近输入的词
        if (listener != null) {
            // Called directly because making the box visible doesn't change its text, so
            // afterTextChanged wouldn't fire for the current input.
            listener.onTextChanged(inputView.getText().toString());
        }
    }

    /** 退出搜索状态：清空输入、收起键盘，回到搜索入口 */
    public void exitSearch() {
        // Cleared before the box is emptied, so emptying it sends no suggestion query.
        searching = false;
        inputView.setText("");
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        }
        inputView.setVisibility(GONE);
        closeButton.setVisibility(GONE);
        titleView.setVisibility(VISIBLE);
    }

    /** 把建议填进输入框，光标放到最后 */
    public void setText(String text) {
        // While searching, this also fires afterTextChanged, so suggestions are queried again for
        // the filled-in text.
        inputView.setText(text);
        inputView.setSelection(inputView.length());
    }

    /**
     * Icons are tinted through a color filter; the title and hint take the theme color, and the
     * typed text takes the text color.
     */
    public void applyTheme() {
        boolean night = ThemeSettings.isNightMode();
        int iconColor = ResourceUtils.getIconColor(night);
        int textColor = ResourceUtils.getTextColor(night);
        menuButton.setColorFilter(iconColor);
        closeButton.setColorFilter(iconColor);
        titleView.setTextColor(ResourceUtils.getThemeColor(night));
        inputView.setTextColor(textColor);
        inputView.setHintTextColor(ResourceUtils.getThemeColor(night));
    }
}
