/*
 * Adds a home-screen shortcut that reopens a URL in BrowserActivity. The first call only shows a
 * one-time dialog pointing to the app's settings. Later calls store url, title and context in
 * fields and start a background task that tries an icon for the page's host, then for its root
 * domain. Back on the main thread, that icon, or a generated coloured letter tile when both
 * downloads fail, is installed through the legacy launcher broadcast before Android O and through
 * a ShortcutManager pin request from O on.
 */
package cn.zalnevik.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.settings.LayoutSettings;
import cn.zalnevik.storage.StorageDao;
import cn.zalnevik.browser.activity.BrowserActivity;
import cn.zalnevik.io.BrightnessUtils;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.view.dialog.AlertBuilder;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网页快捷方式添加工具类
 *
 * 从网络下载图标图片
 * 无法获取则用文字代替
 */

public class ShortcutHelper {
  /**
   * These three fields are set by addShortcut just before the task starts and read when it runs; a
   * second call before the first task finishes overwrites them.
   */
  private Context context;
  private String title;
  private String url;

  // 获取网站图标
  private class IconFetchTask extends AsyncTask<Void, Void, Bitmap> {
    @Override
    protected Bitmap doInBackground(Void... params) {
      // Runs off the main thread because it performs up to two network downloads.
      return fetchIcon(params);
    }

    @Override
    protected void onPostExecute(Bitmap b) {
      // Runs on the main thread, where the fallback view can be built and the shortcut requested.
      onIconLoaded(b);
    }

    /**
     * The icon address is a template from the shortcut.icon.url system property, with a built-in
     * default. Its %s is filled first with the host and then with the root domain from UrlUtils;
     * null means neither gave a decodable image.
     */
    protected Bitmap fetchIcon(Void[] params) {
      String host = UrlUtils.getHost(url);
      String root = UrlUtils.getRootDomain(host);
      String iconHost = String.format(System.getProperty("shortcut.icon.url", "http://appsite.example/meta/home/%s.png"), host);
      String iconRoot = String.format(System.getProperty("shortcut.icon.url", "http://appsite.example/meta/home/%s.png"), root);
      Bitmap b = downloadIcon(iconHost);
      if(b == null) b = downloadIcon(iconRoot);
      return b;
    }

    protected void onIconLoaded(Bitmap bitmap) {
      // 创建快捷方式
      createShortcut(context, url, title, bitmap);
      ToastUtils.show(context, R.string.msg_shortcut_added);
    }
  }

  // 从网络下载图标
  private Bitmap downloadIcon(String iconURL) {
    // Any failure, such as a connection error or an HTTP error status, leaves null; decodeStream
    // also returns null for data that is not an image.
    Bitmap bitmap = null;
    try {
      URL url = new URL(iconURL);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      InputStream is = new BufferedInputStream(connection.getInputStream());
      bitmap = BitmapFactory.decodeStream(is);
      connection.disconnect();
      is.close();
    } catch (Exception e) {
      bitmap = null;
    }
    return bitmap;
  }

  /**
   * 添加快捷方式
   * @param url 网页地址
   */
  public void addShortcut(Context context, String url, String title) {
    // The stored key records that the explanation dialog was shown. On that first call no shortcut
    // is created, and the user must add it again.
    if(StorageDao.getInstance().contains(null, "guide_shortcut")){
      this.url = url;
      this.title = title;
      this.context = context;

      new IconFetchTask().execute();
    }else{
      // Written before the dialog shows, so dismissing it still counts as seen.
      StorageDao.getInstance().putBoolean(null, "guide_shortcut", true);
      // 显示权限说明弹窗
      AlertBuilder dialog = new AlertBuilder(context);
      dialog.setTitle(R.string.dialog_title_hint);
      dialog.setMessage("首次添加到桌面需要相关权限。请在新打开窗口的“权限管理”中,开启“桌面快捷方式”权限。（如已开启，则无需设置）");
      dialog.setOnConfirmListener(new AlertBuilder.OnConfirmListener() {
        @Override
        public void onConfirm() {
          Uri packageUri = Uri.parse("package:" + context.getPackageName());
          Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          context.startActivity(intent);
        }
      });
      dialog.show();
    }
  }

  /**
   * 创建桌面快捷方式
   * @param title 标题
   */
  private void createShortcut(Context context, String url, String title, Bitmap bitmap) {
    // The fallback is a 48dp square TextView showing the title's first character, which requires a
    // non-empty title.
    if(bitmap == null){
      int size = BrightnessUtils.dpToPx(48);
      TextView tv = new TextView(context);
      tv.setWidth(size);
      tv.setHeight(size);
      tv.setTextSize(24);
      tv.setGravity(Gravity.CENTER);
      tv.setTextColor(Color.WHITE);
      tv.setText(title.substring(0,1));
      // With the square-icon setting, the corner radius is the configured percentage of the side:
      // 20 on a 144 px tile gives 28.8 px. Otherwise it is half the side, which makes a circle.
      double v = LayoutSettings.getInstance().isSquareIcon() ? LayoutSettings.getInstance().getIconRadius() * 0.01 : 0.5;
      float round = (float)(size * v);
      GradientDrawable drawable = new GradientDrawable();
      drawable.setCornerRadius(round);
      String[] colors = {"#00A2E8",
        "#FF7F24",
        "#3F48CC",
        "#A349A4",
        "#22B14C",
        "#ED1C24"};
      // The colour is picked at random among six, so repeated shortcuts for one site may differ.
      drawable.setColor(Color.parseColor(colors[(int)(Math.random() * colors.length)]));
      tv.setBackground(drawable);
      // The view is never attached to a window, so it is measured and laid out by hand; otherwise
      // its size stays 0 and createBitmap would reject it.
      layoutView(tv, size, size);
      bitmap = Bitmap.createBitmap(tv.getWidth(), tv.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas cas = new Canvas(bitmap);
      tv.draw(cas);
    }

    Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
    shortcutIntent.setClass(context, BrowserActivity.class);
    // The "url" action extra and the data URI carry the page to BrowserActivity.
    shortcutIntent.putExtra("action", "url");
    shortcutIntent.setData(Uri.parse(url));
    shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
    shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
      intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
      // duplicate false asks the launcher not to add a second shortcut with the same name.
      intent.putExtra("duplicate", false);
      intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
      intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
      context.sendBroadcast(intent);
    } else {
      // From O on, the shortcut is a ShortcutInfo whose id is the title, so pages with the same
      // title share one id; the launcher shows the pin request for the user to confirm.
      shortcutIntent.setAction(Intent.ACTION_VIEW);
      // 8.0创建桌面快捷方式
      // ShortcutInfo创建
      // 唯一id
      // shortcutIntent添加到shortcutInfo
      ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, title)
          .setShortLabel(title)
          .setIcon(Icon.createWithBitmap(bitmap))
          .setIntent(shortcutIntent)
          .setLongLabel(title)
          .build();

      ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
      if (shortcutManager != null){
        // 不要添加结果的回调（原先的 PendingIntent 指向一个系统无法创建的私有接收器）
        shortcutManager.requestPinShortcut(shortcutInfo, null);
      }
    }
  }

  /**
   * Lays the view out once at the requested size, measures it with EXACTLY specs so the measured
   * size equals width and height, then lays it out again at that measured size.
   */
  public void layoutView(View v, int width, int height) {
    v.layout(0, 0, width, height);
    int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
    int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
    v.measure(widthSpec, heightSpec);
    v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
  }
}
