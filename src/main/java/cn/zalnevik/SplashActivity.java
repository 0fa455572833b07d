/*
 * Launch screen that prepares global state and then forwards to the browser or the reader.
 * onCreate sets up the status bar, touches the ad filter singleton, preloads data and adds one to
 * the config's experience count, then posts a message delayed by 50 ms. The handler picks the
 * target activity from AppFlags, starts it with a fade and finishes itself.
 */
package cn.zalnevik;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import cn.zalnevik.browser.activity.BrowserActivity;
import cn.zalnevik.browser.adblock.AdFilter;
import cn.zalnevik.database.DataPreloader;
import cn.zalnevik.settings.AppConfig;
import cn.zalnevik.io.ActivityUtil;
import cn.zalnevik.io.AppFlags;
import cn.zalnevik.reader.activity.ReaderActivity;

/**
 * 启动中间件，判断使用什么启动页
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ActivityUtil.getStatusBarHeight() == -1) {
            ActivityUtil.initStatusBarHeight(this);
        }
        ActivityUtil.setStatusBarTransparent(this);
        ActivityUtil.setStatusBarDark(this, true);
        AdFilter.getInstance();
        DataPreloader.preload();
        AppConfig.getInstance().addExp(1);
        // 延迟跳转
        delayHandler.sendEmptyMessageDelayed(0, 50);
    }

    /**
     * Created with the no-argument constructor while the activity is being constructed on the main
     * thread, so its messages are handled on the main looper.
     */
    Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent intent;
            if (AppFlags.isBrowserStartup()) {
                intent = new Intent(SplashActivity.this, BrowserActivity.class);
                // 外部传来的网址（重启、链接）交给浏览器
                intent.setData(getIntent().getData());
                startActivity(intent);
            } else {
                intent = new Intent(SplashActivity.this, ReaderActivity.class);
                startActivity(intent);
            }
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Finishing removes the splash from the back stack, so pressing back in the target
            // activity does not return here.
            finish();
        }
    };
}
