package cn.zalnevik.view.setting;

import android.view.View;

/**
 * 开关行（TvSwView）状态改变的回调
 */
public interface ViewToggleListener {

    /**
     * @param view    开关所在的行，其 id 区分是哪一行
     * @param checked 新的状态
     */
    void onViewToggled(View view, boolean checked);
}
