/*
 * Callback for a row's remove button; the clicked view carries the row position.
 */
package cn.zalnevik.listener;

import android.view.View;

/**
 * 列表行上的删除按钮；按钮的 tag 是该行的位置（Integer）
 */
public interface TagClickListener {
    void onRemoveClick(View view);
}
