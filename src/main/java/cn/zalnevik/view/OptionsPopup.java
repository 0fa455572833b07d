/*
 * Popup menu built from parallel arrays: an optional row of equal-width top items above a vertical
 * list of rows, each with icon, text and check mark. The setters only store arrays. showItems
 * turns them into views and tags each with its index (top items first, list rows after them), and
 * onClick closes the popup and passes that tag to the listener. Colours come from
 * setColorsFromString, which must run before showItems because showItems chooses the item colours
 * from lightContent. The popup is then placed with showAsDropDown or showAtAnchor.
 */
package cn.zalnevik.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.zalnevik.browser.R;
import cn.zalnevik.io.BrightnessUtils;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.UrlSchemes;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.model.config.PointerPos;
import cn.zalnevik.model.config.ThemeSettings;
import cn.zalnevik.settings.HistorySettings;

/**
 * 选项菜单：可有一排顶部项，下面每项一行（图标、文字、勾选标记）。
 * 顶部项在前编号，列表项接着编号；点一项先关闭菜单，再把序号交给 ItemSelectListener。
 * 先设好各项，再 showItems，最后 showAsDropDown 或 showAtAnchor。
 */
public class OptionsPopup extends PopupWindow implements View.OnClickListener {

    public interface ItemSelectListener {
        void onItemSelected(int index);
    }

    /**
     * Fixed popup width, also the exact width used to measure the content in showAtAnchor.
     */
    private static final int WIDTH_DP = 200;

    private Context context;
    private LinearLayout topLayout;
    private LinearLayout listLayout;
    private ItemSelectListener listener;

    /**
     * Empty array rather than null, so showItems can read its length when no top items were set;
     * values starts empty the same way.
     */
    private String[] topItems = new String[0];
    /** 各项文字 */
    private String[] values = new String[0];
    /** 各项图标的 drawable id，0 为没有 */
    private int[] icons;
    /** 各项图标的地址（网页给出的菜单），由 MetaImageView 载入 */
    private String[] iconUrls;
    private boolean[] checked;
    private boolean multiSelect = true;
    /** 背景深，文字与图标用浅色 */
    private boolean lightContent;

    public OptionsPopup(Context context) {
        this.context = context;
        View content = LayoutInflater.from(context).inflate(R.layout.popup_options, null);
        topLayout = (LinearLayout) content.findViewById(R.id.options_top);
        listLayout = (LinearLayout) content.findViewById(R.id.options_list);
        setContentView(content);
        setWidth(BrightnessUtils.dpToPx(WIDTH_DP));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.PopupAnimation);
        setColorsFromString(null);
    }

    /**
     * 按菜单所在页面（地址或标题）配色，与随页面变色的各栏相同：日间的阅读页用阅读背景色，其余用主题色
     */
    public void setColorsFromString(String page) {
        boolean reader = !ThemeSettings.isNightMode() && (UrlSchemes.isReadScheme(page) || UrlUtils.isReadTitle(page));
        int background = reader ? Color.parseColor(HistorySettings.getInstance().getReaderColor())
                : ThemeSettings.getThemeColor();
        // Relative luminance below one half counts as a dark background; e.g. pure black (0) gives
        // light content, pure white (1) does not.
        lightContent = ColorUtils.calculateLuminance(background) < 0.5;
        setBackgroundDrawable(new ColorDrawable(background));
    }

    /** 各项图标，数组项为 drawable */
    public void setIconsRes(int arrayRes) {
        icons = ResourceUtils.getIntArray(arrayRes);
    }

    public void setIcons(int[] icons) {
        this.icons = icons;
    }

    /** 各项图标的地址 */
    public void setIconUrls(String[] iconUrls) {
        this.iconUrls = iconUrls;
    }

    /** 各项文字 */
    public void setValuesRes(int arrayRes) {
        values = context.getResources().getStringArray(arrayRes);
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    /** 列表上方横排的项 */
    public void setTopItems(int arrayRes) {
        topItems = context.getResources().getStringArray(arrayRes);
    }

    /** 各列表项是否打勾，数组可比项多 */
    public void setChecked(boolean[] checked) {
        this.checked = checked;
    }

    /** false 时为单选：只勾第一个勾选的项 */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * 按已设的文字、图标与勾选生成各项，并记下点击的接收者
     */
    public void showItems(ItemSelectListener listener) {
        this.listener = listener;
        int itemColor = ResourceUtils.getThemeColor(lightContent);
        int padding = BrightnessUtils.dpToPx(12);

        // Both containers are cleared first, so calling showItems again after changing the arrays
        // rebuilds the menu instead of appending to it.
        topLayout.removeAllViews();
        topLayout.setVisibility(topItems.length > 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < topItems.length; i++) {
            TextView item = new TextView(context);
            item.setText(topItems[i]);
            item.setTextColor(itemColor);
            item.setGravity(Gravity.CENTER);
            item.setPadding(padding, padding, padding, padding);
            // Width 0 with weight 1 shares the row equally among the top items.
            addItem(topLayout, item, i, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        listLayout.removeAllViews();
        boolean marked = false;
        for (int i = 0; i < values.length; i++) {
            View row = inflater.inflate(R.layout.item_options, listLayout, false);
            MetaImageView icon = (MetaImageView) row.findViewById(R.id.option_icon);
            TextView text = (TextView) row.findViewById(R.id.option_text);
            ImageView check = (ImageView) row.findViewById(R.id.option_check);

            // In single-select mode marked turns true at the first checked row and blocks all
            // later ones; e.g. checked {false, true, true} with multiSelect false ticks only row
            // 1. A checked array shorter than values leaves the remaining rows unticked.
            boolean isChecked = checked != null && i < checked.length && checked[i] && (multiSelect || !marked);
            marked |= isChecked;

            // A drawable id wins over an address. Only drawable icons are tinted with the item
            // colour; icons loaded by address keep their own colours, and rows with neither hide
            // the icon.
            if (icons != null && i < icons.length && icons[i] != 0) {
                icon.setImageResource(icons[i]);
                icon.setColorFilter(ResourceUtils.getItemColor(isChecked, lightContent));
            } else if (iconUrls != null && i < iconUrls.length && !TextUtils.isEmpty(iconUrls[i])) {
                icon.setImageUrl(iconUrls[i]);
            } else {
                icon.setVisibility(View.GONE);
            }
            text.setText(values[i]);
            text.setTextColor(ResourceUtils.getItemColor(isChecked, lightContent));
            // INVISIBLE keeps the mark's space in the row whether or not it is ticked.
            check.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            // List rows are numbered after the top items: with 2 top items, row 0 reports index 2.
            addItem(listLayout, row, topItems.length + i, row.getLayoutParams());
        }
    }

    private void addItem(LinearLayout parent, View item, int index, ViewGroup.LayoutParams params) {
        item.setTag(index);
        item.setOnClickListener(this);
        parent.addView(item, params);
    }

    @Override
    public void onClick(View view) {
        // The menu is closed before the listener is told, whatever the listener then does.
        dismiss();
        if (listener != null) {
            listener.onItemSelected((Integer) view.getTag());
        }
    }

    /**
     * 在最近一次按下的位置（PointerPos，窗口坐标）弹出，超出窗口时往回移
     */
    public void showAtAnchor(View anchor) {
        View content = getContentView();
        // The content is measured at the exact popup width and unconstrained height to learn its
        // height before it is shown, which the clamp below needs.
        content.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        View root = anchor.getRootView();
        // Keeps the popup inside the root view; e.g. root width 1080, popup width 600 and touch x
        // 900 give min(900, 480) = 480. A popup wider than the root is placed at 0.
        int x = Math.max(0, Math.min(PointerPos.getX(), root.getWidth() - getWidth()));
        int y = Math.max(0, Math.min(PointerPos.getY(), root.getHeight() - content.getMeasuredHeight()));
        showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, x, y);
    }
}
