/*
 * Asks whether to continue loading when a page's certificate check fails. The message shows the
 * failing URL and a reason taken from a string array by the primary error code. The proceed button
 * calls handler.proceed(). The callback's cancel path and the dialog's cancel listener both call
 * handler.cancel(), so leaving the dialog any other way still answers the handler.
 */
package cn.zalnevik.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import cn.zalnevik.browser.R;
import cn.zalnevik.view.dialog.AlertBuilder;

/**
 * 网页证书有误时询问用户：继续访问则 proceed，取消、返回键或点击外部则 cancel
 */
public class SslErrorDialog {

    private final Context context;

    public SslErrorDialog(Context context) {
        this.context = context;
    }

    public void show(WebView view, final SslErrorHandler handler, SslError error) {
        AlertBuilder builder = new AlertBuilder(context);
        builder.setTitle(R.string.ssl_error_title);
        builder.setMessage(context.getString(R.string.ssl_error_message, error.getUrl(), getReason(error)));
        builder.setPositiveButton(R.string.ssl_error_proceed);
        builder.setCallback(new AlertBuilder.DialogCallback() {
            @Override
            public void onConfirm() {
                handler.proceed();
            }

            @Override
            public void onCancel() {
                handler.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handler.cancel();
            }
        });
        builder.show();
    }

    /**
     * 主要错误的说明（证书尚未生效、已过期、域名不符、不受信任、日期无效、无效）
     */
    private String getReason(SslError error) {
        String[] reasons = context.getResources().getStringArray(R.array.ssl_error_reasons);
        int primary = error.getPrimaryError();
        // A code that is in range indexes the array directly, and any other code uses the last
        // entry. For example, with 6 reasons, code 9 or -1 gives reasons[5]. The array must not be
        // empty.
        return primary >= 0 && primary < reasons.length ? reasons[primary] : reasons[reasons.length - 1];
    }
}
