/*
 * Shows the stored download and reader items as a list of item views, and adds new items from a
 * URL dialog or from incoming intents. It hands each new URL to a background check that follows
 * redirects, picks the item kind and fills in the name. shownIds is shared by addMetaView,
 * applyTheme and the item listener, and it keeps each id to one view. Drawer, search bar and
 * suggestion callbacks are routed into a few private actions. Setup must run in order: findViews,
 * then setupListeners, then loadMetaItems, because each step uses the views the one before it
 * found.
 */
package cn.zalnevik.reader.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.SplashActivity;
import cn.zalnevik.model.config.PointerPos;
import cn.zalnevik.model.config.ThemeSettings;
import cn.zalnevik.activity.StorageListActivity;
import cn.zalnevik.browser.adblock.PendingFlags;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.manager.SearchUrlBuilder;
import cn.zalnevik.database.TaskDao;
import cn.zalnevik.settings.AppConfig;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.SearchSettings;
import cn.zalnevik.helper.PermissionHelper;
import cn.zalnevik.helper.ShareHelper;
import cn.zalnevik.helper.UpdateChecker;
import cn.zalnevik.helper.DownloadHelper.DownloadStartListener;
import cn.zalnevik.io.ActivityUtil;
import cn.zalnevik.io.AppFlags;
import cn.zalnevik.io.BrightnessUtils;
import cn.zalnevik.io.FileUtils;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.browser.activity.SettingActivity;
import cn.zalnevik.meta.info.MetaInfo;
import cn.zalnevik.meta.view.DownloadItemView;
import cn.zalnevik.meta.view.LeftView;
import cn.zalnevik.meta.view.MetaHtmlView;
import cn.zalnevik.meta.view.MetaItemView;
import cn.zalnevik.meta.view.PendingItemView;
import cn.zalnevik.meta.view.TopView;
import cn.zalnevik.meta.view.TxtItemView;
import cn.zalnevik.reader.document.DocumentManager;
import cn.zalnevik.view.SuggestView;
import cn.zalnevik.view.dialog.InputDialog;
import cn.zalnevik.browser.activity.WebAppActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Lists stored download and reader items, one view per id (the MetaInfo id), and runs
 * drawer choices only after the drawer listener reports back.
 */
public class ReaderActivity extends AppCompatActivity
{
    private TopView				topView;
    private DrawerLayout		drawerLayout;
    private LeftView			leftView;
    private LinearLayout		metaContainer;
    private BroadcastReceiver	downloadReceiver;
    /**
     * Maps a DownloadManager id to the file path of a download started through downloadListener.
     * It is created lazily on the first start, so it stays null until then.
     */
    private HashMap<Long, String>	downloadNames;
    /**
     * Holds the id of every item added in this run. addMetaView uses it to skip duplicates,
     * applyTheme walks it, and metaListener.onRemove drops ids so the same item can be added
     * again.
     */
    private HashSet<Integer>	shownIds = new HashSet<Integer>();
    private TextView			emptyView;
    protected android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    private FrameLayout			maskView;
    private SuggestView			suggestView;
    private ImageView			addButton;
    protected PermissionHelper	permHelper = new PermissionHelper(this);
    protected Animation			fadeInAnim;
    protected Animation			fadeOutAnim;
    protected String			selectedName;
    /**
     * Holds the night mode value from the last applyTheme. onResume compares it with the current
     * setting and re-themes only on a change.
     */
    protected boolean			nightMode;
    // action chosen in the drawer, run once the drawer has closed
    protected int				pendingAction;
    /**
     * Codes stored in pendingAction.
     */
    private final int			actionNone = 0;
    private final int			actionOpenUrl = 1;
    private final int			actionSettings = 2;
    private final int			actionAddTxt = 3;
    private final int			actionTheme = 4;
    private final int			actionStorage = 5;
    private final int			actionWebApp = 6;
    /**
     * Set by finishApp; when true, onDestroy ends the whole process unless simple exit is on.
     */
    protected boolean			exitOnDestroy;
    /**
     * Time of the last back press that showed the exit hint. It starts at 0, so the first press
     * always shows the hint unless simple exit is on.
     */
    protected long				lastBackTime;
    
    // follows redirects and picks the item kind from the content type
    private class UrlCheckTask extends AsyncTask<MetaInfo, Void, MetaInfo>
    {
        /**
         * Runs on a worker thread, updates the MetaInfo it was given and returns that same object.
         */
        protected MetaInfo doInBackground(MetaInfo... tasks)
        {
            MetaInfo task = tasks[0];
            String url = task.getUrl();
            String name = task.getName();
            String type;
            int kind;
            try
            {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Asks the server for an uncompressed response.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.connect();
                // The content type is lowercased so the checks below ignore case. If the server
                // sends no content type, the call fails and the catch below leaves the task as it
                // was.
                type = conn.getContentType().toLowerCase();
                // mpegurl is tested before html, so a type holding both becomes kind 2. For
                // example, "application/vnd.apple.mpegurl" gives kind 2, "text/html;
                // charset=utf-8" gives TYPE_PAGE, and "application/octet-stream" gives 1.
                if (type.contains("mpegurl"))
                    kind = 2;
                else if (type.contains("html"))
                    kind = DocumentManager.TYPE_PAGE;
                else kind = 1;
                task.setType(kind);
                // Read after connect, so this is the URL after any redirects that were followed;
                // it replaces the url.
                String newUrl = conn.getURL().toString();
                conn.disconnect();
                task.setUrl(newUrl);
                // A missing name is taken from the final URL, not from the URL that was typed in.
                if (TextUtils.isEmpty(name))
                    name = UrlUtils.getFileName(newUrl);
                // Kind 2 always gets ".ts" appended, so a name derived as "live" becomes
                // "live.ts".
                if (kind == 2) 
                    name += ".ts";
                task.setName(name);
            }
            catch (Exception e)
            {
            }
            // The task is returned even when the check threw. Any fields set before the failure
            // stay set, and onPostExecute decides from the type alone.
            return task;
        }

        /**
         * Runs on the UI thread with the task that doInBackground returned.
         */
        protected void onPostExecute(MetaInfo task)
        {
            // An HTML page whose id is not stored yet opens in the browser instead; a stored one,
            // or any other kind, becomes an item that starts at once and is saved. A check that
            // failed (no kind) adds nothing, so the URL can be added again.
            boolean openHtml = task.getType() == DocumentManager.TYPE_PAGE;
            if (task.getType() == 0)
            {
                ToastUtils.show(ReaderActivity.this, R.string.prompt_download_failed);
            }
            else if (openHtml && !TaskDao.getInstance().exists(task.getId()))
            {
                openUrl(task.getUrl());
            }
            else
            {
                addMetaView(task, true, true);
            }
        }
    }
    
    /**
     * Called with the id from a completion broadcast. Ids that are not in downloadNames, including
     * the -1 default, are ignored, so only downloads started through downloadListener get the
     * toast. The file opens only when FileUtils.canOpen accepts its path.
     */
    private void onDownloadComplete(long id)
    {
        if (downloadNames == null) return;
        String name = downloadNames.get(id);
        if(name == null) return;
        ToastUtils.show(this, R.string.reader_download_done);
        if (FileUtils.canOpen(name))
        {
            IntentUtil.openFile(this, permHelper, name);
        }
    }

    /**
     * One view per id. The id is recorded before the switch, so an unknown kind marks the
     * id but adds no view. autoStart starts kinds 1 to 3; kind 4 is never started. saveToDb saves
     * the task before the view is built.
     */
    private void addMetaView(MetaInfo item, boolean autoStart, boolean saveToDb)
    {
        int id = item.getId();
        if (shownIds.contains(id)) return;
        MetaItemView mv = null;
        shownIds.add(item.getId());
        // Saving happens before the view exists, so the task is stored even when its kind builds
        // no view.
        if (saveToDb)
            TaskDao.getInstance().saveTask(item);
        switch (item.getType())
        {
            case 1:
                mv = new DownloadItemView(this, item, metaListener);
                if (autoStart)
                    ((DownloadItemView) mv).resumeDownload();
                break;
            case 2: 
                mv = new PendingItemView(this, item, metaListener);
                if (autoStart)
                    ((PendingItemView) mv).resumeDownload();
                break;
            case DocumentManager.TYPE_PAGE: 
                mv = new MetaHtmlView(this, item, metaListener);
                if (autoStart)
                    ((MetaHtmlView) mv).resumeDownload();
                break;
            case DocumentManager.TYPE_TXT: 
                mv = new TxtItemView(this, item, metaListener);
                break;
        }
        // Views go in at index 0, so the newest item sits on top. A stored list A, B, C loaded by
        // loadMetaItems shows as C, B, A.
        if (mv != null && shownIds.contains(id))
            metaContainer.addView(mv, 0);
    }
    
    /**
     * Receives actions from the item views. onConfirm reloads the store; items already shown are
     * skipped through shownIds, so only new ones appear.
     */
    MetaItemView.ItemActionListener metaListener = new MetaItemView.ItemActionListener()
    {
        @Override
        public void onShare(String filePath)
        {
            ShareHelper shareHelper = new ShareHelper(ReaderActivity.this);
            shareHelper.shareFile(filePath);
        }
        
        @Override
        public void onExport(String url)
        {
            IntentUtil.openUrl(ReaderActivity.this, url);
        }

        @Override
        public void onRemove(int id)
        {
            // Removing the id lets addMetaView add this item again later, for example when the
            // same URL is entered again.
            shownIds.remove(id);
        }

        @Override
        public void onConfirm()
        {
            loadMetaItems();
        }

        @Override
        public void onOpen(String localPath)
        {
            IntentUtil.openFile(ReaderActivity.this, permHelper, localPath);
        }
    };
    
    /**
     * Each choice stores its action code and calls drawerLayout.closeDrawer; the listener added in
     * setupListeners runs the code in its onDrawerClosed callback.
     */
    LeftView.MetaLeftViewListener leftListener = new LeftView.MetaLeftViewListener()
    {
        @Override
        public void onWebAppClick()
        {
            pendingAction = actionWebApp;
            drawerLayout.closeDrawer(leftView);
        }
        
        @Override
        public void onStorageClick()
        {
            pendingAction = actionStorage;
            drawerLayout.closeDrawer(leftView);
        }
        
        @Override
        public void onItemClick(String filename)
        {
            selectedName = filename;
            pendingAction = actionOpenUrl;
            drawerLayout.closeDrawer(leftView);
        }

        @Override
        public void onAddTxtClick()
        {
            pendingAction = actionAddTxt;
            drawerLayout.closeDrawer(leftView);
        }
        
        @Override
        public void onThemeClick()
        {
            pendingAction = actionTheme;
            drawerLayout.closeDrawer(leftView);
        }
        
        @Override
        public void onSettingsClick()
        {
            pendingAction = actionSettings;
            drawerLayout.closeDrawer(leftView);
        }
    };
    
    /**
     * Drives the search bar. Showing suggestions also shows the mask with a fade-in, and
     * hideOverlay undoes both.
     */
    TopView.TopViewListener topListener = new TopView.TopViewListener()
    {
        @Override
        public void onHideSuggest()
        {
            hideOverlay();
        }

        @Override
        public void onShowSuggest()
        {
            suggestView.setVisibility(View.VISIBLE);
            maskView.setVisibility(View.VISIBLE);
            maskView.startAnimation(fadeInAnim);
        }

        @Override
        public void onOpenUrl(String url)
        {
            openUrl(url);
        }

        @Override
        public void onSearchClick()
        {
            // Search mode is entered before the overlay appears.
            topView.enterSearch();
            onShowSuggest();
        }

        @Override
        public void onTextChanged(String text)
        {
            suggestView.query(text);
        }

        @Override
        public void onMenuClick()
        {
            drawerLayout.openDrawer(leftView);
        }
    };
    
    /**
     * Fills the search box from a suggestion, or turns a chosen suggestion into a search URL.
     */
    SuggestView.SuggestListener suggestListener = new SuggestView.SuggestListener()
	{
		@Override
		public void onSuggestionFill(String prefix)
		{
			topView.setText(prefix);
		}
		
		@Override
		public void onSuggestionChosen(String keyword)
		{
			hideOverlay();
			// For every engine except the one whose icon is engine_bing, a fixed suffix word is
			// appended to the keyword before the search URL is built.
			if (SearchSettings.getInstance().getEngineRes() != R.drawable.engine_bing)
                keyword += " 小说";
			keyword = SearchUrlBuilder.getInstance().build(false, keyword);
			openUrl(keyword);
		}
	};
    
    private void openUrl(String url)
    {
        IntentUtil.openUrl(this, url);
    }
    
    /**
     * Does nothing while storage permission is missing. On input, it reads the dialog's current
     * URL and name, so edits made in the dialog are what get added.
     */
    private void showEditDialog(final String url, String title)
    {
        if (!permHelper.checkStoragePermission()) return;
        final InputDialog addTask = new InputDialog(this);
        addTask.setUrl(url);
        addTask.setName(title);
        addTask.showUrlField();
        addTask.setListener(new InputDialog.InputDialogListener()
        {
            @Override
            public void onInput(int id, String tag)
            {
                addUrlItem(addTask.getUrl(), addTask.getName());
            }
        });
        addTask.show();
    }

    /**
     * Treats the name chosen in the drawer as a URL. It is opened only once storage permission is
     * granted.
     */
    private void openLocalUrl(String url)
    {
        if (!permHelper.checkStoragePermission()) return;
        IntentUtil.openUrl(this, url);
    }

    private void addUrlItem(String url, String title)
    {
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) return;
        MetaInfo mi = new MetaInfo();
        mi.setId(url.hashCode());
        mi.setUrl(url);
        mi.setName(title); 
        mi.setDone(false);
        mi.setDir(StoragePaths.storageDownloadDir);
        new UrlCheckTask().execute(mi);
    }
    
    /**
     * Colors the drawer, side view and suggestion list. The navigation bar is tinted only on
     * Lollipop or later, and only when ActivityUtil reports it is tinted.
     */
    private void applyBarColor(int color)
    {
        drawerLayout.setBackgroundColor(color);
        leftView.setBackgroundColor(color);
        suggestView.setBackgroundColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            if (ActivityUtil.isNavigationBarTinted()) 
                getWindow().setNavigationBarColor(color);
    }
    
    private void handleIntent(Intent intent)
    {
        // An id of 0 means no id extra was sent.
        if (intent == null) return;
        // An id extra shows a stored task; saveToDb is false because it is already in the store.
        // Failing the storage check returns before the data URL is looked at.
        int id = intent.getIntExtra("id", 0);
        if (id != 0)
        {
            if (!permHelper.checkStoragePermission()) return;
            MetaInfo mi = TaskDao.getInstance().findById(id);
            addMetaView(mi, true, false);
        }
        String url = intent.getDataString();
        if (!TextUtils.isEmpty(url))
        {
            if (!UrlUtils.isValidUrl(url)) return;
            String title = intent.getStringExtra("title");
            // A "name" extra is the fallback when there is no "title" extra.
            if (title == null)
                title = intent.getStringExtra("name");
            showEditDialog(url, title);
        }
    }
    
    /**
     * Stored items load before the intent is handled, so an item named by the intent lands on top
     * of them. The permission request and update check come last.
     */
    private void initViews()
    {
        setContentView(R.layout.activity_reader);
        findViews();
        setupListeners();
        loadMetaItems();
        handleIntent(getIntent());
        permHelper.checkStoragePermission();
        showStartupDialog();
    }
    
    /**
     * Used when the activity is recreated from saved state. It starts the splash screen and
     * finishes without ending the process.
     */
    private void restartToSplash()
    {
        startActivity(new Intent(this, SplashActivity.class));
        finishApp(false);
    }
    
    private void showStartupDialog()
    {
        // The update check is skipped only when this is a store build and the config reports Play;
        // any other combination runs it.
        if (AppFlags.isStoreBuild() && AppConfig.getInstance().isPlay()) return;
        UpdateChecker updateChecker = new UpdateChecker(this);
        updateChecker.setPermissions(permHelper);
        updateChecker.setDownloadListener(downloadListener);
        updateChecker.checkUpdate(true);
    }
    
    /**
     * Remembers each started download's path under its id. On the first start it registers one
     * completion receiver, and later starts reuse it.
     */
    private DownloadStartListener downloadListener = new DownloadStartListener()
    {
        @Override
        public void onDownloadStarted(long id, String path)
        {
            if (downloadNames == null)
            {
                downloadNames = new HashMap<Long, String>();
            }
            downloadNames.put(id, path);
            if (downloadReceiver == null)
            {
                downloadReceiver = new BroadcastReceiver()
                {
                    public void onReceive(Context context, Intent intent)
                    {
                        // A broadcast without an id yields -1, which matches no stored id.
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);                                                      
                        onDownloadComplete(downloadId);
                    }
                };   
                IntentFilter downFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                registerReceiver(downloadReceiver, downFilter);
            }
        }
    };
    
    /**
     * Must run before setupListeners and applyTheme, which dereference these fields.
     */
    public void findViews()
    {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftView = (LeftView) findViewById(R.id.left_view);
        topView = (TopView) findViewById(R.id.top_view);
        maskView = (FrameLayout) findViewById(R.id.mask_view);
        suggestView = (SuggestView) findViewById(R.id.suggest_view);
        metaContainer = (LinearLayout) findViewById(R.id.meta_container);
        addButton = (ImageView) findViewById(R.id.meta_add_button);
        emptyView = (TextView) findViewById(R.id.meta_empty_text);
        fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.mask_fade_in);
        fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.mask_fade_out);
    }
    
    public void setupListeners()
    {
        // The add button is made visible only when adding is enabled; otherwise it keeps its
        // layout visibility.
        if (AppFlags.isAddEnabled())
            addButton.setVisibility(View.VISIBLE);
        maskView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                hideOverlay();
            }
        });
        topView.setListener(topListener);
        leftView.setListener(leftListener);
        suggestView.setListener(suggestListener);
        suggestView.setBrowser(false);
        addButton.setColorFilter(ResourceUtils.getColor(R.color.theme_color_day));
        addButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            {
                showEditDialog(null, null);
            }
        });
        emptyView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                openAddTxt();
            }
        });
        // The toggle is built with 0 for both description resources. It only refreshes the options
        // menu when the drawer opens or closes.
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, 0, 0)
        {
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
            
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // A second drawer listener that carries out the action stored by leftListener.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener()
        {
            public void onDrawerStateChanged(int newState)
            {
            }

            public void onDrawerSlide(View drawerView, float slideOffset)
            {
            }

            public void onDrawerOpened(View drawerView)
            {
            }
            
            // The action runs after the close animation ends. Resetting to actionNone means each
            // choice runs once, and a plain swipe-close runs nothing.
            public void onDrawerClosed(View drawerView)
            {
                switch (pendingAction)
                {
                    case actionOpenUrl:
                        openLocalUrl(selectedName);
                        break;
                    case actionStorage:
                        openStorageSettings();
                        break;
                    case actionSettings:
                        openSettings();
                        break;
                    case actionAddTxt:
                        openAddTxt();
                        break;
                    case actionWebApp:
                        openWebApp();
                        break;
                    case actionTheme:
                        applyTheme();
                        break;
                }
                pendingAction = actionNone;
            }
        });
        ViewGroup.LayoutParams params = leftView.getLayoutParams();
        // The drawer is set to half the screen width in pixels; a 1080 px wide screen gives 540.
        params.width = getResources().getDisplayMetrics().widthPixels / 2;
        leftView.setLayoutParams(params);
        // The mask background is set to alpha 127 of 255, about half see-through. mutate() keeps
        // the change from reaching other users of the same drawable.
        maskView.getBackground().mutate().setAlpha(127);
        // Runs last because it themes views found and configured above.
        applyTheme();
    }
    
    /**
     * Opens the storage list with the extra "key" set to "keyword".
     */
    private void openStorageSettings()
    {
        Intent it = new Intent(this, StorageListActivity.class); 
        it.putExtra("key", "keyword");
        startActivity(it);
    }
    
    private void openWebApp()
    {
        startActivity(new Intent(this, WebAppActivity.class));
    }
    
    private void openSettings()
    {
        IntentUtil.startActivity(this, SettingActivity.class);
    }
    
    /**
     * Does nothing while storage permission is missing.
     */
    private void openAddTxt()
    {
        if (!permHelper.checkStoragePermission()) return;
        IntentUtil.startActivity(this, AddTxtActivity.class);
    }
    
    private void applyTheme()
    {
        // Recorded first so onResume can detect a later theme change.
        nightMode = ThemeSettings.isNightMode();
        // Night mode removes the list dividers; day mode uses meta_divider.
        metaContainer.setDividerDrawable(nightMode ? null : getResources().getDrawable(R.drawable.meta_divider));
        // Window brightness is 0.8 in night mode and full otherwise.
        BrightnessUtils.setBrightness(this, nightMode ? 0.8f : 1f);
        ActivityUtil.setStatusBarVisible(this, !AppSettings.getInstance().isFullscreen());
        // The status bar height is measured only while it is still the -1 marker.
        if (ActivityUtil.getStatusBarHeight() == -1)
            ActivityUtil.initStatusBarHeight(this);
        ActivityUtil.setStatusBarVisible(this, !AppSettings.getInstance().isFullscreen());
        ActivityUtil.setStatusBarDark(this, ThemeSettings.isNightMode());
        
        int color = ResourceUtils.getColor(ThemeSettings.isNightMode() ? R.color.theme_color_night : R.color.theme_color_day);
        applyBarColor(color);
        leftView.applyTheme();
        topView.applyTheme();
        suggestView.query("");
        // Re-themes each shown item by finding its view through a tag equal to its id. Ids with no
        // matching tagged view are skipped.
        for (int shownId : shownIds)
        {
            View prevView = metaContainer.findViewWithTag(shownId);
            if (prevView != null)
            {
                MetaItemView mv = (MetaItemView) prevView;
                mv.applyTheme();
            }
        }
    }
    
    /**
     * Acts only while the mask is visible, so calls made with the overlay already hidden leave
     * search mode untouched.
     */
    private void hideOverlay()
    {
        if (maskView.getVisibility() == View.VISIBLE)
        {
            topView.exitSearch();
            maskView.setVisibility(View.GONE);
            suggestView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Stores the coordinates of every touch-down in PointerPos before normal dispatch. The event
     * is still delivered as usual.
     */
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            PointerPos.setX(event.getX());
            PointerPos.setY(event.getY());
        }
        return super.dispatchTouchEvent(event);
    }
    
    /**
     * Shows the empty hint when the store holds no tasks and hides it otherwise. Items are added
     * without starting or saving them. Ids already shown are skipped, so this can be called
     * repeatedly from onConfirm and onResume.
     */
    public void loadMetaItems()
    {
        List<MetaInfo> taskList = TaskDao.getInstance().listAll();
        emptyView.setVisibility((taskList.size() == 0) ? View.VISIBLE : View.GONE);
        for (MetaInfo task : taskList)
            addMetaView(task, false, false);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results with request code 10005 go to permHelper; their result code and data are not
        // passed on.
        if (requestCode == 10005)
            permHelper.onRequestResult(requestCode);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Two presses within 2000 ms exit. With a first press at 10000 ms, a press at 11500 ms (1500
     * apart) finishes the app. A press at 12500 ms (2500 apart) shows the hint again and resets
     * the time.
     */
    public void handleBackPress()
    {
        if (AppFlags.isSimpleExit() || 
        (System.currentTimeMillis() - lastBackTime) <= 2000)
        {
            finishApp(true);
        }
        else
        {
            ToastUtils.show(getString(R.string.reader_exit_hint));
            lastBackTime = System.currentTimeMillis();
        }
    }

    /**
     * A fresh start builds the screen; a restored instance goes back to the splash screen instead.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            initViews();
        else
            restartToSplash();
    }
    
    public void onDestroy()
    {
        super.onDestroy();
        // The process is ended only after finishApp(true), and only when simple exit is off.
        if (!AppFlags.isSimpleExit() && exitOnDestroy)
            System.exit(0);
    }
    
    protected void finishApp(boolean exit)
    {
        exitOnDestroy = exit;
        finish();
    }

    /**
     * Back is always consumed here: it closes the search overlay first, and only otherwise counts
     * toward exit.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (maskView.getVisibility() == View.VISIBLE)
                hideOverlay();
            else
                handleBackPress();
        }
        else ret = super.onKeyDown(keyCode, event);
        return ret;
    }
    
    /**
     * An intent delivered to the running instance is handled the same way as the launching one.
     */
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
    
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    /**
     * Re-themes when the night setting changed while the activity was away. The save flag is
     * consumed, so a pending save reloads the list only once.
     */
    public void onResume()
    {
        super.onResume();
        if (nightMode != ThemeSettings.isNightMode())
            applyTheme();
        PendingFlags pf = PendingFlags.getInstance();
        boolean saved = pf.consumeSave();
        if (saved)
            loadMetaItems();
    }
}
