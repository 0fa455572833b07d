/*
 * Shows a dismissable bar above the toolbar that lists found links. setContent turns HTML into
 * text in which every link is replaced by a span that closes the overlay and then plays media or
 * opens the page. A static map, shared by every instance and guarded by the class lock, links page
 * addresses to the found media address. It is bounded in size, and setContent uses it when no HTML
 * is given.
 */
package cn.zalnevik.browser.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.io.AnimPresets;
import cn.zalnevik.io.BrightnessUtils;
import cn.zalnevik.io.FileUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 找到的内容：页面脚本或资源嗅探在当前页找到的媒体，显示为一组链接，点按媒体链接播放、其他链接打开。
 * 类上另有一份各页面找到的媒体地址（页面地址 → 媒体地址），嗅探、视频提取与文字提取写入，
 * 朗读结束、前进键与本栏读取
 */
@SuppressLint("ViewConstructor")
public class FindBar extends FrameLayout {

    /**
     * Once more than 64 pages are stored, the least recently used page is dropped on the next
     * insert.
     */
    private static final int MAX_CACHED = 64;
    /** 按访问顺序，超过上限时丢掉最久没用的页面 */
    private static final Map<String, String> CACHE = new LinkedHashMap<String, String>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_CACHED;
        }
    };

    private final BrowserCallback callback;
    private final TextView contentView;

    public FindBar(Context context, BrowserCallback callback) {
        super(context);
        this.callback = callback;
        LayoutInflater.from(context).inflate(R.layout.view_find_bar, this, true);
        // Taking clicks keeps taps on the bar from reaching views underneath.
        setClickable(true);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        // Placed at the toolbar height of 46dp plus one pixel, so the bar sits directly above the
        // toolbar.
        params.bottomMargin = BrightnessUtils.dpToPx(46.0F) + 1;
        setLayoutParams(params);
        setVisibility(GONE);

        contentView = (TextView) findViewById(R.id.found_content);
        // Needed so that the ClickableSpans set in setContent receive taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.found_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FindBar.this.callback.closeTopOverlay();
            }
        });
    }

    /**
     * 页面 url 找到的媒体地址，没有时为 null
     */
    public static synchronized String getCached(String url) {
        // A null address gives null without a map lookup.
        return url == null ? null : CACHE.get(url);
    }

    public static synchronized void putCached(String url, String found) {
        // Null addresses or results are ignored, so the map never holds null keys or values.
        if (url != null && found != null) {
            CACHE.put(url, found);
        }
    }

    /**
     * @param html 页面脚本列出的内容（HTML 链接）；为空时列出该页找到的媒体地址
     */
    public void setContent(String url, String html) {
        String text = html;
        if (TextUtils.isEmpty(text)) {
            String found = getCached(url);
            // The found address is HTML-escaped before it goes into the markup. For example, an &
            // in the address becomes &amp;, and Html.fromHtml restores it in the link. With
            // nothing cached, the text is empty.
            text = found == null ? "" : "<a href=\"" + TextUtils.htmlEncode(found) + "\">"
                    + TextUtils.htmlEncode(found) + "</a>";
        }
        Spanned spanned = Html.fromHtml(text);
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        // Each URLSpan is replaced by a ClickableSpan over the same range, so taps go through the
        // callback.
        for (URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
            final String link = span.getURL();
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            builder.removeSpan(span);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The overlay is closed first, then the link is played or opened.
                    callback.closeTopOverlay();
                    if (FileUtils.isMediaUrl(link)) {
                        callback.playVideo(link);
                    } else {
                        callback.openUrlInCurrent(link);
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        contentView.setText(builder);
    }

    public void show() {
        setVisibility(VISIBLE);
        startAnimation(AnimPresets.panelShow);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }
}
