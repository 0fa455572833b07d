package cn.zalnevik.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.StringRes;
import android.support.v4.content.FileProvider;

import cn.zalnevik.R;
import cn.zalnevik.settings.AppConfig;
import cn.zalnevik.io.AppFlags;
import cn.zalnevik.io.FileUtils;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.view.dialog.ListDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 分享工具类
 *
 * 显示分享列表
 */

public class ShareHelper {
  // 应用包名
  private final String qqPackage = "com.tencent.mobileqq";
  private final String wechatPackage = "com.tencent.mm";
  private final String weiboPackage = "com.sina.weibo";
  private final String coolapkPackage = "com.coolapk.market";
  private final String shoujiPackage = "cn.com.shouji.market";

  // 启动相关
  private final String qqJumpActivity = "com.tencent.mobileqq.activity.JumpActivity";
  private final String wechatShareActivity = "com.tencent.mm.ui.tools.ShareImgUI";

  private Context context;

  public ShareHelper(Context context){
    this.context = context;
  }

  /**
   * 显示分享对话框，可筛选模式
   */
  public void showShareDialog(@StringRes int title, String message, boolean flag){
    // Maps package name to the activity class that will receive the text.
    HashMap<String, String> shareApps = queryShareTargets();
    boolean hasRecommendApps = false;
    // The fifth recommended package is not checked here, so on its own it never brings up the
    // custom dialog.
    for (String pack: new String[]{qqPackage, wechatPackage, weiboPackage, coolapkPackage}) {
      if(shareApps.containsKey(pack)){
        hasRecommendApps = true;
        break;
      }
    }

    if(hasRecommendApps){
      showShareChooser(title, message, shareApps, flag);
    }else{
      shareTextDirectly(message);
    }
  }

  /**
   * 显示文本分享对话框
   * @param message 文本
   */
  public void shareTextWithDialog(String message){
    showShareDialog(R.string.dialog_title_share_message, message, true);
  }

  /**
   * 直接调用系统分享弹窗
   * @param message 文本
   */
  public void shareTextDirectly(String message){
    // 纯文字分享
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_TEXT, message);
    intent.setType("text/*");
    String shareDialogTitle = ResourceUtils.getString(R.string.title_share_to);
    context.startActivity(Intent.createChooser(intent, shareDialogTitle));
  }

  /**
   * 查找出可处理分享的Intent及对应的重要属性
   */
  private HashMap<String, String> queryShareTargets() {
    // 遍历分享软件，建立HashMap
    // 查询接收intent的action为send的activity
    HashMap<String, String> shareApps = new HashMap<>();
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/*");
    PackageManager packageManager = context.getPackageManager();
    // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are the
    // ones an implicit startActivity can reach.
    List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

    // 分析组件
    for (ResolveInfo resolveInfo : resolveInfoList)
      shareApps.put(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);

    // Keeps one activity per package, the last one resolved. For two packages it is then replaced
    // by a fixed entry activity, whatever the query returned.
    if(shareApps.containsKey(qqPackage))
      shareApps.put(qqPackage, qqJumpActivity);
    if(shareApps.containsKey(wechatPackage))
      shareApps.put(wechatPackage, wechatShareActivity);

    return shareApps;
  }


  // 文字分享对象，包含伴随数据
  private class ShareTarget{
    int index;
    String label;
    /**
     * Stays null for rows that are not apps, such as the market and system chooser rows.
     */
    String packageName;
    int iconRes;

    ShareTarget(int index, int iconRes, String label) {
      this.index = index;
      this.iconRes = iconRes;
      this.label = label;
    }
  }

  /**
   * The icon and label arrays must be parallel. They start with one row per recommended package,
   * in the order of the packages array below, and end with the market row followed by the system
   * chooser row.
   */
  private void showShareChooser(@StringRes int title, final String text, final HashMap<String, String> shareApps, boolean flag) {
    // 数据准备
    int[] icons = ResourceUtils.getIntArray(R.array.resolve_info_icons);
    String[] labels = ResourceUtils.getStringArray(R.array.resolve_info_labels);
    // 对象建立
    final List<ShareTarget> targets = new ArrayList<>();
    for (int index = 0; index < icons.length; index++) {
      targets.add(new ShareTarget(index, icons[index], labels[index]));
    }
    // 设置包名
    String[] packages = {qqPackage, wechatPackage, weiboPackage, coolapkPackage, shoujiPackage};
    // Iterates backwards so removing a row does not shift rows still to be checked. For example,
    // with seven rows and only the second and fourth packages installed, rows 0, 2 and 4 go,
    // leaving two apps, market and chooser.
    for (int index = packages.length-1; index >= 0; index--) {
      String packageName = packages[index];
      if(!shareApps.containsKey(packageName)) targets.remove(index);
      else targets.get(index).packageName = packageName;
    }
    // 额外数据准备
    final int count = targets.size();
    final int[] iconArr = new int[count];
    final String[] labelArr = new String[count];
    for(int i=0; i<count; i++){
      ShareTarget target = targets.get(i);
      iconArr[i] = target.iconRes;
      labelArr[i] = target.label;
    }

    ListDialog dialog = new ListDialog(context);
    dialog.setTitle(title);
    dialog.setIcons(iconArr);
    dialog.setItems(labelArr, new ListDialog.OnItemClickListener() {
      @Override
      public void onItemClick(int index) {
        // Matched by position: the last row is the system chooser and the one before it the
        // market, so those two must stay last in the resource arrays.
        if(index == count-1){
          // 直接分享
          shareTextDirectly(text);
        }else if(index == count-2){
          // 安卓市场
          IntentUtil.openMarket(text);
        }else {
          // 指定组件
          ShareTarget target = targets.get(index);
          // The row index matches targets because the dialog lists iconArr and labelArr in targets
          // order.
          shareToApp(text, target.packageName, shareApps);
        }
      }
    });
    // flag decides whether back or an outside tap dismisses the dialog.
    dialog.setCancelable(flag);
    dialog.show();
  }

  private void shareToApp(String text, String packageName, HashMap<String, String> shareApps) {
    Intent shareIntent = new Intent(Intent.ACTION_SEND);

    // 指定package与classname
    // QQ, package: com.tencent.mobileqq, classname: com.tencent.mobileqq.activity.JumpActivity;
    // 微信, package: com.tencent.mm, classname: com.tencent.mm.ui.tools.ShareImgUI;
    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
    shareIntent.setType("text/*");
    shareIntent.setPackage(packageName);
    // Setting both package and class sends the text to exactly that activity with no chooser; the
    // class comes from the map built by queryShareTargets.
    shareIntent.setClassName(packageName, shareApps.get(packageName));
    // 开始分享
    context.startActivity(shareIntent);
  }

  /**
   * 显示软件信息分享弹窗
   * @param flag 弹窗是否可取消
   */
  public void shareAppInfo(boolean flag) {
    String versionName = AppFlags.getVersionName();
    // Builds marked by isPlay append "&play" to the version shown in the shared text.
    if(AppConfig.getInstance().isPlay()) versionName += "&play";
    String title = context.getString(R.string.share_app_title) + versionName;
    // The edition flags pick one of three intro texts, and the title with its version is appended
    // after it.
    @StringRes int intro = AppFlags.isEditionOne() ? R.string.share_app_intro_1 :
        AppFlags.isEditionTwo() ? R.string.share_app_intro_2 : R.string.share_app_intro_3;
    String content = context.getString(intro) + title;
    showShareDialog(R.string.dialog_title_share_app, content, flag);
  }

  /**
   * 分享软件
   */
  public void shareApp() {
    shareAppInfo(true);
  }

  public void shareFile(String upperPath) {
    // upperPath is turned into a local path for the URI, while the MIME type below is still
    // derived from upperPath itself.
    String filePath = FileUtils2.getLocalPath(upperPath);
    File file = new File(filePath);
    Intent intent = new Intent(Intent.ACTION_SEND);
    // The authority is the package name plus .fileprovider, so a provider with that authority must
    // be declared or FileProvider throws.
    Uri uri = FileProvider.getUriForFile(context,
        context.getPackageName() + ".fileprovider", file);
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    intent.setType(FileUtils.getMimeType(upperPath));
    // NEW_TASK allows starting from a non-activity context, and the read grant lets the receiving
    // app open the content URI.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    String title = ResourceUtils.getString(R.string.title_share_to);
    context.startActivity(Intent.createChooser(intent, title));
  }

  public void shareWithFormat(String mangaTitle) {
    String share_our_app = ResourceUtils.getString(R.string.share_manga);
    // share_manga is a format string whose first specifier receives mangaTitle.
    shareTextDirectly(String.format(share_our_app, mangaTitle));
  }
}
