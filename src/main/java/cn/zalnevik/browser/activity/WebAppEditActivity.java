/*
 * Edits one web app together with its URL rules, scripts and stored resources, the last shown as
 * the style list. onCreate looks the app up through WebAppDao by the int extra "key", fills the
 * basic-info fields and loads three lists by the app's id from DataPreloader, ScriptRuleDao and
 * ResourceDao. The static helpers take the activity explicitly, so the listener classes built here
 * can open dialogs and menus. The save helpers write one item, re-read its whole list from the DAO
 * and hand it to the adapter. The app itself is validated and saved through save(activity,
 * needAlert), and again silently from finish().
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.adapter.RuleAdapter;
import cn.zalnevik.adapter.ScriptAdapter;
import cn.zalnevik.adapter.StyleAdapter;
import cn.zalnevik.bean.RuleItem;
import cn.zalnevik.bean.ScriptItem;
import cn.zalnevik.bean.WebApp;
import cn.zalnevik.browser.R;
import cn.zalnevik.browser.manager.AppRefresher;
import cn.zalnevik.database.DataPreloader;
import cn.zalnevik.database.ResourceDao;
import cn.zalnevik.helper.dao.ScriptRuleDao;
import cn.zalnevik.helper.dao.WebAppDao;
import cn.zalnevik.io.CachePaths;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.view.OptionsPopup;
import cn.zalnevik.view.dialog.ChoiceDialog;
import cn.zalnevik.view.dialog.ItemEditDialog;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.view.dialog.ResourceEditDialog;
import cn.zalnevik.view.setting.BarView;
import cn.zalnevik.view.setting.TvEtView;
import cn.zalnevik.view.setting.TvSwView;
import cn.zalnevik.view.setting.ViewToggleListener;
import cn.zalnevik.webapp.model.WebAppResource;

import java.io.File;
import java.util.List;

public class WebAppEditActivity extends BaseViewActivity implements ViewToggleListener {

	/**
	 * The app being edited, shared by every helper here; its id scopes all three lists, and
	 * onCreate guarantees it is non-null afterwards.
	 */
	WebApp webApp;
	/**
	 * Package-visible, like the adapters and switches below, because the static save helpers
	 * replace these lists after each save.
	 */
	List<RuleItem> ruleItems;
	RuleAdapter ruleAdapter;

	List<ScriptItem> scriptItems;
	ScriptAdapter scriptAdapter;

	List<WebAppResource> styleItems;
	StyleAdapter styleAdapter;

	/**
	 * Switches heading each section; the save helpers turn them on after adding an item.
	 */
	TvSwView ruleSwitch;
	TvSwView scriptSwitch;
	private TvSwView basicSwitch;
	private TvSwView styleSwitch;

	private LinearLayout container;
	private TvEtView nameView;
	private TvEtView matchView;
	private TvEtView pathView;
	private TvEtView authorView;
	private TvEtView remarkView;
	private ListView ruleList;
	private ListView scriptList;
	private ListView styleList;
	private TvEtView priorityView;
	private TvEtView introView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_app_edit);
		container = (LinearLayout) findViewById(R.id.container);
		toolbar = (BarView) findViewById(R.id.title_bar);

		basicSwitch = (TvSwView) findViewById(R.id.basic_switch);
		nameView = (TvEtView) findViewById(R.id.name_view);
		matchView = (TvEtView) findViewById(R.id.match_url_view);
		pathView = (TvEtView) findViewById(R.id.web_app_path_view);
		authorView = (TvEtView) findViewById(R.id.author_view);
		introView = (TvEtView) findViewById(R.id.intro_view);
		priorityView = (TvEtView) findViewById(R.id.priority_view);
		remarkView = (TvEtView) findViewById(R.id.remark_view);

		ruleSwitch = (TvSwView) findViewById(R.id.rule_switch);
		ruleList = (ListView) findViewById(R.id.rule_list);

		scriptSwitch = (TvSwView) findViewById(R.id.script_switch);
		scriptList = (ListView) findViewById(R.id.script_list);

		styleSwitch = (TvSwView) findViewById(R.id.style_switch);
		styleList = (ListView) findViewById(R.id.style_list);

		container.setDividerDrawable(ResourceUtils.getDividerDrawable());

		nameView.setLabel(R.string.web_app_name);
		matchView.setLabel(R.string.web_app_match);
		pathView.setLabel(R.string.web_app_path);
		authorView.setLabel(R.string.web_app_author);
		remarkView.setLabel(R.string.web_app_remark);
		priorityView.setLabel(R.string.web_app_priority);
		introView.setLabel(R.string.web_app_intro);

		// Listeners are attached before setup so this activity's onViewToggled handles every
		// toggle.
		basicSwitch.setListener(this);
		ruleSwitch.setListener(this);
		scriptSwitch.setListener(this);
		styleSwitch.setListener(this);

		// Every section starts unchecked and is switched on below only if it has something to
		// show.
		basicSwitch.setup(R.string.basic_info, false);
		ruleSwitch.setup(R.string.rule_need_confirm, false);
		scriptSwitch.setup(R.string.script_need_confirm, false);
		styleSwitch.setup(R.string.style_need_confirm, false);

		setToolbarTitle(R.string.edit_web_app);
		toolbar.setNavigationIcon(R.drawable.ic_back, new BackClickListener(this));
		toolbar.setActionButton(R.drawable.ic_save, new SaveClickListener(this));

		toolbar.setExtraButton(R.drawable.ic_help, new HelpClickListener(this));

		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra gives id 0, which is then looked up like any other id.
			int appId = intent.getIntExtra("key", 0);
			webApp = WebAppDao.getInstance().get(appId);
			if (webApp != null) {
				nameView.setText(webApp.name);
				matchView.setText(webApp.match);
				pathView.setText(webApp.path);
				authorView.setText(webApp.author);
				remarkView.setText(webApp.remark);
				priorityView.setText(String.valueOf(webApp.priority));
				introView.setText(webApp.intro);
			}
		}

		// No intent or no stored app: edit a fresh WebApp and open the basic section so its fields
		// can be filled in.
		if (webApp == null) {
			webApp = new WebApp();
			basicSwitch.setChecked(true);
		}

		// 显示规则内容
		ruleItems = DataPreloader.getInstance().listByApp(webApp.id);
		ruleAdapter = new RuleAdapter(this, ruleItems, new RuleAdapterListener(this));
		ruleList.setAdapter(ruleAdapter);
		ruleList.setOnItemClickListener(new RuleItemClickListener(this));
		ruleList.setOnItemLongClickListener(new RuleItemLongClickListener(this));

        // Open the rule section only when the app already has rules; the script and style sections
        // below follow the same rule.
        if(ruleItems.size() != 0){
            ruleSwitch.setChecked(true);
        }

		// 显示脚本内容
		scriptItems = ScriptRuleDao.getInstance().listByApp(webApp.id);
		scriptAdapter = new ScriptAdapter(this, scriptItems, new ScriptAdapterListener(this));
		scriptList.setAdapter(scriptAdapter);
		scriptList.setOnItemClickListener(new ScriptItemClickListener(this));
		scriptList.setOnItemLongClickListener(new ScriptItemLongClickListener(this));

        if(scriptItems.size() != 0){
            scriptSwitch.setChecked(true);
        }

		// 显示样式内容
		styleItems = ResourceDao.getInstance().listByAppId(webApp.id);
		styleAdapter = new StyleAdapter(this, styleItems, new StyleAdapterListener(this));
		styleList.setAdapter(styleAdapter);
		styleList.setOnItemClickListener(new StyleItemClickListener(this));
		styleList.setOnItemLongClickListener(new StyleItemLongClickListener(this));
        if(styleItems.size() != 0){
            styleSwitch.setChecked(true);
        }
	}

	/**
	 * Title by type: 0 is new text, 1 is from a file, 2 is from a URL, and 3 keeps the generic
	 * resource_info title but makes the dialog info-only; any other value also keeps
	 * resource_info.
	 */
	final void showItemDialog(WebAppResource item, int type, Uri uri){
        int titleStringResId = R.string.resource_info;

        ResourceEditDialog dialog = new ResourceEditDialog(this);
        switch (type) {
            case 0:
                titleStringResId = R.string.resource_new_text;
                break;

            case 1:
                titleStringResId = R.string.resource_from_file;
                break;

            case 2:
                titleStringResId = R.string.resource_from_url;
                break;

            case 3:
                dialog.setInfoOnly();
                break;
        }
        dialog.setTitle(titleStringResId);
        dialog.setName(item.name);
        dialog.setUrl(item.url);
        dialog.setMimeType(item.mime);
        dialog.setEncoding(item.encoding);

		// The listener receives the type and uri unchanged, so the confirmed values reach
		// saveResource, which uses them to choose how to store the resource.
		dialog.setOnConfirmListener(new ResourceOptionListener(this,dialog, item, type, uri));
		dialog.show();
	}

	private void openCodeEditor(String key){
		Intent intent = new Intent(this, CodeEditActivity.class);
		intent.putExtra("key", key);
		startActivity(intent);
	}

	// 保存web app
	private void saveWebApp(boolean needAlert) {
		// An app not yet in the DAO triggers a list refresh; this happens before validation, so it
		// runs even when the save is later refused.
		if (WebAppDao.getInstance().get(webApp.id) == null) {
			AppRefresher.getInstance().refreshList();
		}

		// 更新webApp
		webApp.name = nameView.getText();
		webApp.match = matchView.getText();
		// 类型：有脚本加1，有匹配地址或规则加2
		int scriptType = scriptItems.size() == 0 ? 0 : 1;
		int ruleType = TextUtils.isEmpty(webApp.match)&&ruleItems.size() == 0? 0 : 2;
		webApp.type = scriptType + ruleType;
		String priorityText = priorityView.getText();
		// A blank priority is stored as 0. Any other text must parse as an int, or the save is
		// refused like the checks below.
		try {
			// Example: "" gives 0 and "5" gives 5, while "abc" returns here. Name and match are
			// already copied into webApp at this point, but nothing is written to the DAO.
			webApp.priority = TextUtils.isEmpty(priorityText) ? 0 : Integer.parseInt(priorityText);
		} catch (NumberFormatException e) {
			if (needAlert) {
				ToastUtils.show("优先级必须是整数");
			}
			return;
		}
		webApp.path = pathView.getText();
		webApp.intro = introView.getText();
		webApp.author = authorView.getText();
		webApp.remark = remarkView.getText();

		// A one-character name such as "a" is refused as well as an empty one.
		if (TextUtils.isEmpty(webApp.name) || webApp.name.length() < 2) {
			if (needAlert) {
				ToastUtils.show("插件名称不能为空");
			}
			return;
		}

		// Counted in bytes of the platform default charset, UTF-8 on Android, so 86 CJK characters
		// (258 bytes) are refused even though they are under 256 characters.
		if (webApp.intro.getBytes().length > 256) {
			if (needAlert) {
				ToastUtils.show("简介不得超过256字节");
			}
			return;
		}

		// Reached only when every check passed; otherwise the return happens without a toast when
		// needAlert is false.
		WebAppDao.getInstance().save(webApp);

		if (needAlert) {
			ToastUtils.show("保存成功");
		}
	}

	static void showAddDialog(WebAppEditActivity activity) {
		ListDialog dialog = new ListDialog(activity);
		dialog.setItems(ResourceUtils.getStringArray(R.array.web_app_add_items), new AddMenuListener(activity));
		dialog.setIcons(ResourceUtils.getIntArray(R.array.web_app_add_icons));
		dialog.show();
	}

	static void showMenuPopup(WebAppEditActivity activity, View anchor) {
		OptionsPopup popup = new OptionsPopup(activity);
		popup.setValuesRes(R.array.web_app_edit_menu);
		popup.setIconsRes(R.array.web_app_edit_menu_icons);
		popup.showItems(new MenuPopupListener(activity));
		popup.showAsDropDown(anchor);
	}

	static void showRuleItemMenu(WebAppEditActivity activity, View anchor, int position) {
		OptionsPopup popup = new OptionsPopup(activity);
		popup.setValuesRes(R.array.web_app_part_menu);
		popup.showItems(new RuleMenuListener(activity, position));
		popup.showAtAnchor(anchor);
	}

	static void showRuleDialog(WebAppEditActivity activity, RuleItem item) {
		ItemEditDialog dialog = new ItemEditDialog(activity);
		dialog.setTitle(R.string.rule_edit_title);
		dialog.setTip(R.string.rule_edit_tip);
		dialog.setName(item.name);
		dialog.setPattern(item.pattern);
		dialog.setHost(item.host);
		dialog.setUrl(item.url);
		dialog.setNote(item.note);
		// New items arrive with a null pattern, and saveRule never stores a null or empty one, so
		// once an item is saved it always opens as existing.
		if (item.pattern != null) {
			dialog.markExisting();
		}
		dialog.setOnConfirmListener(new RuleEditListener(activity, dialog, item));
		dialog.show();
	}

	// 保存规则，未填地址时生成本地html资源并打开编辑
	static void saveRule(WebAppEditActivity activity, RuleItem item, String pattern, String host, String url,
			String name, String note) {
		// An empty pattern becomes the catch-all ".*".
		item.pattern = TextUtils.isEmpty(pattern) ? ".*" : pattern;
		item.name = name;
		// With no host given, it is derived from the raw pattern argument rather than from the
		// ".*" substitute.
		item.host = TextUtils.isEmpty(host) ? UrlUtils.getHost(pattern) : host;
		item.url = url;
		item.note = note;
		boolean defaultUrl = TextUtils.isEmpty(item.url);
		// The placeholder name is built from item.id as it is before DataPreloader saves the item.
		if (defaultUrl) {
			item.url = "file:///meta_res/" + item.id + ".html";
		}
		DataPreloader.getInstance().save(item);
		// The list is re-read from DataPreloader instead of patched, so order and ids follow the
		// stored data.
		activity.ruleItems = DataPreloader.getInstance().listByApp(activity.webApp.id);
		activity.ruleAdapter.setItems(activity.ruleItems);
		activity.ruleSwitch.setChecked(true);
		// The placeholder rule gets a matching empty HTML resource under the same URL, so the
		// editor opened next has something to load.
		if (defaultUrl) {
			WebAppResource resource = new WebAppResource(item.appId);
			resource.url = item.url;
			resource.name = item.name;
			resource.mime = "text/html";
			resource.encoding = "utf-8";
			ResourceDao.getInstance().saveResource(resource);
			activity.openCodeEditor(resource.url);
		}
	}

	static void showScriptDialog(WebAppEditActivity activity, ScriptItem item) {
		ItemEditDialog dialog = new ItemEditDialog(activity);
		dialog.setTitle(R.string.script_edit_title);
		dialog.setTip(R.string.script_edit_tip);
		dialog.setName(item.name);
		dialog.setPattern(item.pattern);
		dialog.setHost(item.host);
		dialog.setUrl(item.url);
		dialog.setNote(item.note);
		dialog.setRunAt(item.runAt);
		if (item.pattern != null) {
			dialog.markExisting();
		}
		dialog.setOnConfirmListener(new ScriptEditListener(activity, dialog, item));
		dialog.show();
	}

	// 保存脚本，未填地址时生成本地js资源并打开编辑
	static void saveScript(WebAppEditActivity activity, ScriptItem item, String pattern, String host, String url,
			String name, String note, int runAt) {
		// Same flow as saveRule, except that runAt is also stored, the placeholder ends in ".js"
		// and the resource is text/javascript.
		item.pattern = TextUtils.isEmpty(pattern) ? ".*" : pattern;
		item.name = name;
		item.host = TextUtils.isEmpty(host) ? UrlUtils.getHost(pattern) : host;
		item.url = url;
		item.note = note;
		item.runAt = runAt;
		boolean defaultUrl = TextUtils.isEmpty(item.url);
		if (defaultUrl) {
			item.url = "file:///meta_res/" + item.id + ".js";
		}
		ScriptRuleDao.getInstance().save(item);
		// The script list is re-read from ScriptRuleDao and handed to the adapter, as in saveRule.
		activity.scriptItems = ScriptRuleDao.getInstance().listByApp(activity.webApp.id);
		activity.scriptAdapter.setItems(activity.scriptItems);
		activity.scriptSwitch.setChecked(true);
		if (defaultUrl) {
			WebAppResource resource = new WebAppResource(item.appId);
			resource.url = item.url;
			resource.name = item.name;
			resource.mime = "text/javascript";
			resource.encoding = "utf-8";
			ResourceDao.getInstance().saveResource(resource);
			activity.openCodeEditor(resource.url);
		}
	}

	static void showResourceDialog(WebAppEditActivity activity, WebAppResource item, int type, Uri uri) {
		activity.showItemDialog(item, type, uri);
	}

	static void saveResource(WebAppEditActivity activity, WebAppResource item, int type, String url, String name,
			String mimeType, String encoding, Uri uri) {
		// 地址改变时，本地缓存文件随之改名
		if (item.url != null && !item.url.equals(url)) {
			// Rename the cached file before item.url is overwritten, since the old file name comes
			// from the old URL and cannot be rebuilt afterwards.
			new File(CachePaths.getCachePath(item.url)).renameTo(new File(CachePaths.getCachePath(url)));
		}
		// An empty URL gets a ".txt" placeholder built from item.id.
		item.url = TextUtils.isEmpty(url) ? "file:///meta_res/" + item.id + ".txt" : url;
		item.name = name;
		item.mime = mimeType;
		item.encoding = encoding;
		// Type 2 (from URL) passes the item to ResourceLoadTask instead of saving it here; every
		// other type saves it at once and reloads the style list.
		if (type == 2) {
			new ResourceLoadTask(activity, item).execute(new Void[0]);
		} else {
			ResourceDao.getInstance().saveResource(item);
			activity.reloadStyleList();
		}
		// This runs after item.url has its final value, so the copied file is named by the same
		// hash (CachePaths) that later lookups use.
		if (type == 1) {
			// A file pick without a uri still saves the resource entry, only without copying any
			// content.
			if (uri != null) {
				FileUtils2.copyUriToFile(CachePaths.getCachePath(item.url), uri);
			}
		} else if (type == 0) {
			// Type 0 opens the new text resource in the editor; types 2 and 3 open nothing.
			activity.openCodeEditor(item.url);
		}
	}

	static void startCodeEditor(WebAppEditActivity activity, String key) {
		activity.openCodeEditor(key);
	}

	/**
	 * Entry point used by the listener classes to run saveWebApp.
	 */
	static void save(WebAppEditActivity activity, boolean needAlert) {
		activity.saveWebApp(needAlert);
	}

	static void showScriptItemMenu(WebAppEditActivity activity, View anchor, int position) {
		OptionsPopup popup = new OptionsPopup(activity);
		popup.setValuesRes(R.array.web_app_part_menu);
		popup.showItems(new ScriptMenuListener(activity, position));
		popup.showAtAnchor(anchor);
	}

	static void copyText(WebAppEditActivity activity, String text) {
		IntentUtil.copyText(text);
	}

	static void showStyleItemMenu(WebAppEditActivity activity, View anchor, int position) {
		OptionsPopup popup = new OptionsPopup(activity);
		popup.setValuesRes(R.array.web_app_part_menu);
		popup.showItems(new StyleMenuListener(activity, position));
		popup.showAtAnchor(anchor);
	}

	// 重新载入资源列表
	final void reloadStyleList() {
		styleItems = ResourceDao.getInstance().listByAppId(webApp.id);
		styleAdapter.setItems(styleItems);
		styleSwitch.setChecked(true);
	}

	/**
	 * The confirmation dialog's listener receives both the activity and the dialog.
	 */
	static void showConfirmDialog(WebAppEditActivity activity) {
		ChoiceDialog dialog = new ChoiceDialog(activity);
		dialog.setTitle(R.string.web_app_confirm_title);
		dialog.setMessage(R.string.web_app_confirm_message);
		dialog.setPositiveButton(R.string.web_app_confirm_save);
		dialog.setOnConfirmListener(new ConfirmDialogListener(activity, dialog));
		dialog.show();
	}

	@Override
	public final void onViewToggled(View v, boolean expand) {
		// A switch being turned on shows its views and turning it off removes them from layout
		// entirely (GONE).
		int visibility = expand ? View.VISIBLE : View.GONE;
		switch (v.getId()) {
		// The basic switch covers all seven text fields together.
		case R.id.basic_switch:
			nameView.setVisibility(visibility);
			remarkView.setVisibility(visibility);
			matchView.setVisibility(visibility);
			pathView.setVisibility(visibility);
			authorView.setVisibility(visibility);
			introView.setVisibility(visibility);
			priorityView.setVisibility(visibility);
			break;
		case R.id.rule_switch:
			ruleList.setVisibility(visibility);
			break;
		case R.id.script_switch:
			scriptList.setVisibility(visibility);
			break;
		case R.id.style_switch:
			styleList.setVisibility(visibility);
			break;
		}
	}

	@Override
	public void finish() {
		super.finish();

		// This runs after super.finish(), so the fields are read while the views still exist but
		// the activity is already finishing.
		saveWebApp(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (data == null) {
            return;
        }
        switch (requestCode) {
            // A picked file with a uri opens the resource dialog as type 1 for a new resource
            // bound to this app's id; saveResource then copies the file into the cache.
            case 10001:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        showItemDialog(new WebAppResource(webApp.id), 1, uri);
                    }
                }
                break;
        }
    }

}
