/*
 * Drawer view that inflates its own layout, wires five entries and a list of files in the download
 * folder, and hands every tap to one listener. fileUrls and the adapter are filled in step, with
 * URL and display name at the same index, so a tapped row maps back to its URL by position. The
 * list is rebuilt whenever the window becomes visible, and applyTheme recolors the entries and
 * rows after a mode change.
 */
package cn.zalnevik.meta.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnevik.bean.SuggestItem;
import cn.zalnevik.browser.R;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.model.config.ThemeSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读主页的左侧抽屉：添加TXT、网页插件、本地存储、日夜间切换、设置，下面列出下载目录里的文件
 * （新的在前），点一个文件把它的 file: 网址交给 onItemClick。各项只通知监听器，由它关抽屉后执行。
 */
public class LeftView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    public interface MetaLeftViewListener {
        void onWebAppClick();

        void onStorageClick();

        void onItemClick(String filename);

        void onAddTxtClick();

        void onThemeClick();

        void onSettingsClick();
    }

    private TextView addTxtView, webAppView, storageView, themeView, settingsView, filesTitle;
    private ListView fileList;
    /**
     * Index i here is the URL for display name i in the adapter; refreshFiles clears and fills
     * both together.
     */
    private final List<String> fileUrls = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private MetaLeftViewListener listener;
    /**
     * Read by each list row when it is drawn; it stays 0, a transparent color, until applyTheme
     * runs.
     */
    private int textColor;

    public LeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_meta_left, this, true);
        addTxtView = (TextView) findViewById(R.id.left_add_txt);
        webAppView = (TextView) findViewById(R.id.left_web_app);
        storageView = (TextView) findViewById(R.id.left_storage);
        themeView = (TextView) findViewById(R.id.left_theme);
        settingsView = (TextView) findViewById(R.id.left_settings);
        filesTitle = (TextView) findViewById(R.id.left_files_title);
        fileList = (ListView) findViewById(R.id.left_file_list);
        for (View v : new View[]{addTxtView, webAppView, storageView, themeView, settingsView}) {
            v.setOnClickListener(this);
        }
        // getView is overridden only to apply textColor, so rows follow the theme without a custom
        // layout.
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(textColor);
                return view;
            }
        };
        fileList.setAdapter(adapter);
        fileList.setOnItemClickListener(this);
    }

    public void setListener(MetaLeftViewListener listener) {
        this.listener = listener;
    }

    /** 重新列出下载目录里的文件（不含文件夹） */
    public void refreshFiles() {
        fileUrls.clear();
        adapter.clear();
        for (SuggestItem file : FileUtils2.listFiles(StoragePaths.storageDownloadDir, "", "", false)) {
            // Only entries tagged 1 are listed; all others are left out of both lists.
            if (file.tag == 1) {
                fileUrls.add(file.getUrl());
                adapter.add(file.name);
            }
        }
        // The heading hides when nothing is listed, for example with an empty download folder.
        filesTitle.setVisibility(fileUrls.isEmpty() ? GONE : VISIBLE);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // 回到主页时文件可能已变
        if (visibility == VISIBLE) {
            refreshFiles();
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener every tap is ignored, so the theme entry doesn't flip the mode either.
        if (listener == null) {
            return;
        }
        if (v == addTxtView) {
            listener.onAddTxtClick();
        } else if (v == webAppView) {
            listener.onWebAppClick();
        } else if (v == storageView) {
            listener.onStorageClick();
        } else if (v == themeView) {
            // 切换并保存日夜间，主页关抽屉后按新的模式重新配色
            ThemeSettings.setNightMode(!ThemeSettings.isNightMode());
            listener.onThemeClick();
        } else if (v == settingsView) {
            listener.onSettingsClick();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // position indexes fileUrls directly, which works as long as fileUrls and the adapter
            // stay the same length and order.
            listener.onItemClick(fileUrls.get(position));
        }
    }

    /** 按日夜间配色；切换项显示要切到的模式 */
    public void applyTheme() {
        boolean night = ThemeSettings.isNightMode();
        // Stored before notifyDataSetChanged so redrawn rows pick up the new color.
        textColor = ResourceUtils.getTextColor(night);
        for (TextView v : new TextView[]{addTxtView, webAppView, storageView, themeView, settingsView}) {
            v.setTextColor(textColor);
        }
        filesTitle.setTextColor(ResourceUtils.getThemeColor(night));
        // Labels the target mode: in night mode it shows the day label, and the other way round.
        themeView.setText(night ? R.string.reader_day : R.string.reader_night);
        adapter.notifyDataSetChanged();
    }
}
