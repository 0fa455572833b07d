/*
 * Edits a cache file named by the "key" extra in a plain text editor and writes it back. onCreate
 * loads the file, or a bundled page template when a .html key has no file, and records the text's
 * hash in savedHash. saveContent writes on an explicit save, and onDestroy writes when the editor
 * text's hash differs from savedHash at teardown.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.io.CachePaths;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.view.setting.BarView;

public class CodeEditActivity extends BaseViewActivity {

    private LinearLayout container;
    private EditText editor;

    private String filePath;
    /**
     * Hash of the text last loaded or written. Texts with equal hashes count as unchanged.
     */
    private int savedHash;

    /**
     * Updates savedHash before writing, so a later onDestroy sees no change and doesn't write
     * again.
     */
    final void saveContent(){
        //将内容保存到文件
        String content = editor.getText().toString();
        savedHash = content.hashCode();
        FileUtils2.writeStringSafe(filePath,content);
        ToastUtils.show("保存成功");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_edit);

        container = (LinearLayout) findViewById(R.id.cev_container);
        toolbar = (BarView) findViewById(R.id.cev_bar);
        editor = (EditText) findViewById(R.id.cev_editor);

        container.setDividerDrawable(ResourceUtils.getDividerDrawable());

        setToolbarTitle(R.string.code_edit_title);
        toolbar.setActionButton(R.drawable.ic_save, new CodeSaveClickListener(this));

        Intent intent = getIntent();
        if (intent != null){
            String key = intent.getStringExtra("key");
            if (key != null){
                //获取位置
                filePath = CachePaths.getCachePath(key);

                //readonly ==> for .html
                boolean readonly = false, editable = true;
                //判断文件是否存在
                if (!FileUtils2.exists(filePath)) {
                    readonly = true;
                    editable = false;
                }

                // A missing .html file becomes editable again while readonly stays true, so the
                // page template is loaded in place of the file. An existing file is read and
                // edited. Any other missing file leaves editable false, and nothing is loaded.
                if (key.endsWith(".html")) {
                    editable = true;
                }

                //显示内容
                if (editable) {
                    String content;
                    if (readonly) {
                        content = FileUtils2.readRawResource(R.raw.web_app_page_template);//编辑网页离线文件
                    } else {
                        //读取文件
                        content = FileUtils2.readFileText(filePath);
                    }
                    // If reading gives null, savedHash keeps its earlier value.
                    if(content != null){
                        // A template that is never edited keeps this hash, so onDestroy writes
                        // nothing and the file stays missing.
                        savedHash = content.hashCode();
                    }
                    editor.setText(content);
                }

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String content = editor.getText().toString();
        //需要保存
        if(content.hashCode() != savedHash){
            saveContent();
        }
    }
}
