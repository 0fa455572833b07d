/*
 * Creates or updates a user script from the name, include, match and exclude fields and the editor
 * text. saveScript stores a WebApp record and a WebAppResource whose file URL is built from the
 * resource id. It then stores one ScriptItem rule per included host and writes the code to the
 * cache path of that URL. finish saves first when the editor text changed, and stays open if the
 * save was refused. autoRun follows the run switch, which onCreate turns on.
 */
package cn.zalnevik.browser.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.bean.ScriptItem;
import cn.zalnevik.bean.WebApp;
import cn.zalnevik.browser.manager.AppRefresher;
import cn.zalnevik.database.ResourceDao;
import cn.zalnevik.helper.dao.ScriptRuleDao;
import cn.zalnevik.helper.dao.WebAppDao;
import cn.zalnevik.io.CachePaths;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.view.setting.BarView;
import cn.zalnevik.view.setting.TvEtView;
import cn.zalnevik.view.setting.TvSwView;
import cn.zalnevik.webapp.model.WebAppResource;

//用户脚本的编辑
public class JsEditActivity extends BaseViewActivity{

    private LinearLayout container;
    private TvSwView autoRunSwitch;

    TvEtView nameView;
    TvEtView includeView;
    TvEtView matchView;
    TvEtView excludeView;
    private EditText editor;

    //脚本信息
    private WebApp script;
    private WebAppResource resource;
    /**
     * Hash of the text at the last successful save; finish uses it to decide whether saving is
     * needed.
     */
    private int savedHash;
    //自动执行，由开关设定
    boolean autoRun = true;

    final void saveScript(){
        // Runs before the name check, so it happens even when the save is refused.
        AppRefresher.getInstance().refreshList();
        String name = nameView.getText();
        String include = includeView.getText();
        String match = matchView.getText();
        String exclude = excludeView.getText();
        //判断必填参数
        if(TextUtils.isEmpty(name)){
            ToastUtils.show("脚本名称不能为空");
        }else {
            // Created on the first save and kept, so later saves update the same record.
            if(script == null){
                script = new WebApp();
            }
            script.name = name;
            script.status = autoRun ? 1 : 0;// 状态
            script.include = include;
            script.url = "";
            script.match = match;
            script.note = "";
            script.exclude = exclude;
            // script.id is read after this save, so the resource, rules and file below use the id
            // the record holds once saved.
            WebAppDao.getInstance().save(script);
            //保存资源
            if(resource == null){
                resource = new WebAppResource(script.id);
            }
            // Built from resource.id and reused as every rule's url and, through CachePaths, as
            // the path the script text is written to.
            resource.url = "file:///meta_res/"+resource.id+".js";//位置
            resource.mime = "text/javascript";//类型
            resource.encoding = "utf-8";
            ResourceDao.getInstance().saveResource(resource);
            // Old rules for this script go first, so the rules left afterwards match the hosts in
            // the current include field.
            ScriptRuleDao.getInstance().deleteByScript(script.id);
            //兼容逗号分隔的域名列表
            for (String host :include.trim().split("\\s*,\\s*")) {
                // One rule per comma-separated host, so "a.com, b.com" gives two rules ("a.com" and
                // "b.com": spaces around the commas are dropped). An empty
                // include still gives one rule with an empty host, since split returns one empty
                // string.
                ScriptItem rule = new ScriptItem(script.id);
                // The id depends only on the host and the script id. Host "a.com" with id 7 hashes
                // "a.com7", so saving again gives the same ids.
                rule.id = (host+script.id).hashCode();
                rule.note = "";//描述
                rule.host = host;//域名
                rule.pattern = ".*";
                rule.url = resource.url;//资源地址
                rule.name = name;
                ScriptRuleDao.getInstance().save(rule);
            }
            //更新 js 文件
            String filePath = CachePaths.getCachePath(resource.url);
            String content = editor.getText().toString();
            savedHash = content.hashCode();
            FileUtils2.writeStringSafe(filePath,content);
            ToastUtils.show("保存成功");
        }
    }

    @Override
    public void finish() {
        // savedHash starts at 0 and is only set by a save, so any non-empty text on closing
        // triggers saveScript. When the save is refused for an empty name the screen stays open,
        // so the typed script is not lost.
        String content = editor.getText().toString();
        //需要保存
        if(content.hashCode() != savedHash){
            saveScript();
            // saveScript sets savedHash only on success, so an unchanged mismatch here means the
            // save was refused.
            if(content.hashCode() != savedHash){
                return;
            }
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_js_edit);

        container = (LinearLayout) findViewById(R.id.jev_container);
        toolbar = (BarView) findViewById(R.id.jev_bar);
        autoRunSwitch = (TvSwView) findViewById(R.id.jev_run_switch);
        nameView = (TvEtView) findViewById(R.id.jev_name);
        includeView = (TvEtView) findViewById(R.id.jev_include);
        matchView = (TvEtView) findViewById(R.id.jev_match);
        excludeView = (TvEtView) findViewById(R.id.jev_exclude);
        editor = (EditText) findViewById(R.id.jev_editor);

        container.setDividerDrawable(ResourceUtils.getDividerDrawable());

        setToolbarTitle(R.string.user_script_title);
        toolbar.setActionButton(R.drawable.ic_save,new ScriptSaveClickListener(this));

        nameView.setLabel(R.string.user_script_name);
        includeView.setTitleAndHint(R.string.user_script_include,R.string.user_script_include_hint);
        matchView.setLabel(R.string.user_script_match);
        excludeView.setLabel(R.string.user_script_exclude);
        // Attached before setup sets the initial state to on, which matches autoRun's default of
        // true.
        autoRunSwitch.setListener(new AutoRunSwitchListener(this));
        //默认自动执行
        autoRunSwitch.setup(R.string.user_script_auto_run,true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
