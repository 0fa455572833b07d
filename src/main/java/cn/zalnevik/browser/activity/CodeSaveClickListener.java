/*
 * Passes the save button click to the code edit page's saveContent.
 */
package cn.zalnevik.browser.activity;

import android.view.View;

/**
 * 代码编辑页的保存按钮
 */
class CodeSaveClickListener implements View.OnClickListener {
    private final CodeEditActivity activity;

    CodeSaveClickListener(CodeEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.saveContent();
    }
}
