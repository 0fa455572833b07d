/*
 * Wraps Android runtime permissions for storage, phone state, coarse location and camera. A check
 * call returns true when the permission is already granted; otherwise it fires a request and
 * returns false, and the Activity must route its onRequestPermissionsResult through here to learn
 * the outcome. A static table, filled by the first instance, maps each permission to a title, an
 * explanation and a request code. A denial leads to an explanation dialog that asks again, or,
 * once the system stops prompting, to the app's settings page. A separate path handles
 * install-from-this-source permission on O and later.
 */
package cn.zalnevik.helper;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cn.zalnevik.R;
import cn.zalnevik.config.ApplicationAttributeManager;
import cn.zalnevik.io.ResourceUtils;
import cn.zalnevik.io.VersionChecker;
import cn.zalnevik.view.dialog.AlertBuilder;
import cn.zalnevik.view.dialog.AlertBuilder.OnConfirmListener;

import java.util.HashMap;
import java.util.List;

/**
 * 动态权限申请工具类
 * 用来申请存储、电话状态、位置信息和相机权限
 */
public class PermissionHelper {


	/**
	 * Used for checks, requests and dialogs; result callbacks arrive on this activity.
	 */
	private Activity activity;

	public PermissionHelper(Activity activity) {
		this.activity = activity;
		// The map is static, so only the first instance fills it and later instances reuse it.
		if (permissionInfoMap.size() == 0) {
			initPermissionInfo();
		}
	}

	public void onRequestResult(int requestCode) {

	}

	/**
	 * Grants read and write access to uri to every package whose activity can handle intent, so
	 * whichever target is chosen can open the content.
	 */
	public void grantUriPermissionsToApps(Uri uri, Intent intent) {
		List<ResolveInfo> resInfoList = activity.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resInfo : resInfoList) {
			String packageName = resInfo.activityInfo.packageName;
			activity.grantUriPermission(packageName, uri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
	}

	public boolean checkStoragePermission() {
		return checkPermission(WRITE_EXTERNAL_STORAGE);
	}

	public boolean checkPhoneStatePermission() {
		return checkPermission(READ_PHONE_STATE);
	}

	public boolean checkLocationPermission() {
		return checkPermission(ACCESS_COARSE_LOCATION);
	}

	public boolean checkCameraPermission() {
		return checkPermission(CAMERA);
	}

	/**
	 * Only the first permission and result are examined, matching the single-permission requests
	 * made here; requestCode is ignored. Returns true only when that permission is one of the four
	 * known ones and it was granted.
	 */
	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean result = false;
		if (permissions.length == 0 || grantResults.length == 0) return result;
		String permission = permissions[0];
		int grantResult = grantResults[0];
		if (permissionInfoMap.containsKey(permission)) {
			if (isGranted(grantResult)) {
				result = true;
			} else if (shouldShowRationale(permissions[0])) {
				showRationale(permissions);
			} else {
				showDeniedDialog(permissions);
			}
		}
		return result;
	}

	// region 私有方法，权限申请相关

	private boolean checkPermission(String permission) {
		// Before Android M permissions are granted at install time, so granted stays true and no
		// request is made.
		boolean granted = true;
		if (VersionChecker.isMarshmallowOrLater()) {
			int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
			granted = permissionCheck == PackageManager.PERMISSION_GRANTED;
		}
		if (!granted) {
			// The request is asynchronous; the false returned below means "not yet granted", not
			// that the user refused.
			requestPermission(permission);
		}
		return granted;
	}

	/**
	 * The permission must be in permissionInfoMap, or the request-code lookup fails on null.
	 */
	private void requestPermission(String permission) {
		ActivityCompat.requestPermissions(activity, new String[]{permission},
				permissionInfoMap.get(permission).requestCode);
	}


	private boolean isGranted(int grantResult) {
		return grantResult == PackageManager.PERMISSION_GRANTED;
	}

	private boolean shouldShowRationale(String permission) {
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}

	private void showRationale(final String[] permissions) {
		final String permission = permissions[0];
		AlertBuilder builder = new AlertBuilder(activity);
		builder.setTitle(R.string.dialog_title_permission_required);
		builder.setMessage(permissionInfoMap.get(permission).messageRes);
		builder.setOnConfirmListener(new OnConfirmListener() {
			@Override
			public void onConfirm() {
				// The dialog cannot be cancelled, so the only way out is confirming, which shows
				// the system prompt again.
				requestPermission(permission);
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	private void showDeniedDialog(String[] permissions) {
		final String permission = permissions[0];
		// The denied message is a format string that receives the permission's localized title.
		String titleString = ResourceUtils.getString(permissionInfoMap.get(permission).titleRes);
		String message = ResourceUtils.formatString(R.string.dialog_message_permission_denied, new Object[]{titleString});
		AlertBuilder builder = new AlertBuilder(activity);
		builder.setTitle(R.string.dialog_title_permission_required);
		builder.setMessage(message);
		builder.setOnConfirmListener(new OnConfirmListener() {
			@Override
			public void onConfirm() {
				// 10005 is the request code the activity gets back when the settings page closes.
				openAppSettings(10005);
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	private void openAppSettings(int requestCode) {
		// The package: URI opens this app's own details page.
		Uri packageUri = Uri.parse("package:" + activity.getPackageName());
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Static so the static map can hold instances without an outer object.
	 */
	private static class PermissionInfo {
		public int titleRes;
		public int messageRes;
		public int requestCode;

		public PermissionInfo(int titleRes, int messageRes, int requestCode) {
			this.titleRes = titleRes;
			this.messageRes = messageRes;
			this.requestCode = requestCode;
		}
	}

	/**
	 * Keyed by permission name; only permissions present here can be requested or handled in
	 * results.
	 */
	private static final HashMap<String, PermissionInfo>
			permissionInfoMap = new HashMap<>();

	/**
	 * Request codes 101, 102, 104 and 105 go to the four permissions; 103 and 10005 are used
	 * elsewhere in this class for settings screens, so no code is shared.
	 */
	private void initPermissionInfo() {
		String[] permissions = new String[]{
				WRITE_EXTERNAL_STORAGE,
				READ_PHONE_STATE,
				ACCESS_COARSE_LOCATION,
				CAMERA};

		for (String permission : permissions) {
			int titleRes = 0;
			int messageRes = 0;
			int requestCode = 0;

			switch (permission) {
				case WRITE_EXTERNAL_STORAGE: {
					titleRes = R.string.perm_title_write_storage;
					messageRes = R.string.perm_message_write_storage;
					requestCode = 102;
					break;
				}
				case READ_PHONE_STATE: {
					titleRes = R.string.perm_title_read_phone_state;
					messageRes = R.string.perm_message_read_phone_state;
					requestCode = 101;
					break;
				}
				case ACCESS_COARSE_LOCATION: {
					titleRes = R.string.perm_title_access_coarse_location;
					messageRes = R.string.perm_message_access_coarse_location;
					requestCode = 104;
					break;
				}
				case CAMERA: {
					titleRes = R.string.perm_title_camera;
					messageRes = R.string.perm_message_camera;
					requestCode = 105;
					break;
				}
			}
			// A permission without a case keeps titleRes 0 and is left out of the map.
			if (titleRes != 0) {
				permissionInfoMap.put(permission, new PermissionInfo(titleRes, messageRes, requestCode));
			}
		}
	}
	// endregion

	/**
	 * 检查应用外安装权限
	 */
	// region 从其他应用安装权限

	public boolean checkInstallPermission(String code) {
		// Before O there is no separate per-app install permission, so true is returned.
		if (VersionChecker.isOreoOrLater()) {
			PackageManager manager = activity.getPackageManager();
			boolean canRequestPackageInstalls = manager.canRequestPackageInstalls();
			if (!canRequestPackageInstalls) {
				showInstallSourceDialog(code);
				// false tells the caller not to proceed yet; the dialog leads the user to
				// settings.
				return false;
			}
		}
		return true;
	}

	private void showInstallSourceDialog(final String code) {
		AlertBuilder builder = new AlertBuilder(activity);
		builder.setTitle(R.string.dialog_title_hint);
		builder.setMessage(R.string.dialog_message_install_source);
		builder.setOnConfirmListener(new OnConfirmListener() {
			@Override
			public void onConfirm() {
				openUnknownSourcesSettings(code);
			}
		});
		builder.show();
	}

	private void openUnknownSourcesSettings(String code) {
		if (VersionChecker.isOreoOrLater()) {
			// The code is stored before leaving so it is still available when request 103 returns.
			ApplicationAttributeManager.getInstance().setInstallRequested(code);
			Uri packageUri = Uri.parse("package:" + activity.getPackageName());
			Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
			activity.startActivityForResult(intent, 103);
		}
	}
	// endregion

}
