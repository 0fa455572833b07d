/*
 * When confirmed, reads the signed-in username and password on the UI thread, then uploads the
 * plugin on a new thread so the network call stays off the UI thread, and shows a toast with the
 * outcome.
 */
package cn.zalnevik.browser.activity;

import cn.zalnevik.bean.WebApp;
import cn.zalnevik.helper.WebAppUploader;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.settings.AppConfig;
import cn.zalnevik.view.dialog.AlertBuilder;

/**
 * 确认上传：在后台把插件文件上传到共享插件列表（以登录的账号与密码），完成后提示结果
 */
class UploadConfirmListener implements AlertBuilder.OnConfirmListener {
    private final WebAppActivity activity;
    private final WebApp app;

    UploadConfirmListener(WebAppActivity activity, WebApp app) {
        this.activity = activity;
        this.app = app;
    }

    @Override
    public void onConfirm() {
        final String username = AppConfig.getInstance().getUsername();
        final String password = AppConfig.getInstance().getPassword();
        new Thread() {
            @Override
            public void run() {
                // One attempt only; a failed upload is reported, not retried.
                boolean uploaded = new WebAppUploader().uploadWebApp(app, username, password);
                ToastUtils.show(uploaded ? "上传成功" : "上传失败");
            }
        }.start();
    }
}
