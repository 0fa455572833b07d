/*
 * Turns a URL into a confirmed download. startDownload first offers the URL to an external
 * downloader app. Failing that, it builds a MetaInfo and, when the length is unknown (-1), probes
 * the server on a background task before showing a name-and-size dialog. Confirming the dialog
 * picks one sink: a reader task in audit mode, the in-app DownloadManager2 queue when no
 * downloader is configured, or the system DownloadManager otherwise. Type codes are 0 for
 * undetermined, 1 for a plain file and 2 for an HLS playlist, and setPermissions must be called
 * before the system-manager path runs.
 */
package cn.zalnevik.helper;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.zalnevik.R;
import cn.zalnevik.browser.adblock.DownloadManager2;
import cn.zalnevik.constant.StoragePaths;
import cn.zalnevik.database.TaskDao;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.DisplaySettings;
import cn.zalnevik.io.AppFlags;
import cn.zalnevik.io.FileUtils;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.io.UrlSchemes;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.meta.info.MetaInfo;
import cn.zalnevik.view.dialog.InputDialog;
import cn.zalnevik.view.dialog.InputDialog.InputDialogListener;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 应用内下载工具类
 */
public class DownloadHelper {


	private Context context;
	/**
	 * Injected by setPermissions and dereferenced without a null check in enqueueDownloadManager.
	 */
	private PermissionHelper permissions;
	/**
	 * Optional; when set, it is told an id and destination path for every download that starts.
	 */
	private DownloadStartListener listener;

	public DownloadHelper(Context context) {
		this.context = context;
	}

	// region 工作内容

	/**
	 * 获得元数据，异步
	 */
	private class MetaFetchTask extends AsyncTask<MetaInfo, Void, MetaInfo> {
		@Override
		protected MetaInfo doInBackground(MetaInfo... params) {
			// Runs off the main thread because it opens a network connection.
			return fetchInfo(params);
		}

		@Override
		protected void onPostExecute(MetaInfo info) {
			// Runs back on the main thread, so the dialog can be shown here.
			handleResult(info);
		}

		/**
		 * Fills in type, name, length and final URL in place on params[0] and returns that same
		 * object. A URL recognised as m3u8 while the type is 0 becomes HLS without any request;
		 * otherwise a connection is made even when the type is already known, so that the name and
		 * length can still be learned.
		 */
		protected MetaInfo fetchInfo(MetaInfo[] params) {
			MetaInfo info = params[0];
			String url = info.getUrl();
			int downloadType = info.getType();

			if (downloadType == 0 && FileUtils.isM3u8(url)) {
				downloadType = 2;

			} else {
				HttpURLConnection conn = null;
				try {
					URL urlCon = new URL(url);
					conn = (HttpURLConnection) urlCon.openConnection();
					// Identity encoding keeps the server from compressing the body, so
					// Content-Length is the real file size rather than a compressed size or -1.
					conn.setRequestProperty("Accept-Encoding", "identity");
					conn.connect();
					// A missing content type becomes the string "null" through String.valueOf,
					// which detectType classifies as a plain file (1).
					String type = String.valueOf(conn.getContentType()).toLowerCase();//获取MIME类型
					int len = conn.getContentLength();//获取长度
					if (downloadType == 0) downloadType = detectType(type);
					String disposition = conn.getHeaderField("Content-Disposition");
					// A name supplied by the caller wins over the Content-Disposition header.
					if (info.getName() == null) info.setName(extractFileName(disposition));
					info.setLength(len);
					// Read after connect, so it is the address reached after any followed
					// redirects; the download later uses this final URL.
					url = conn.getURL().toString();
					info.setUrl(url);
				} catch (Exception e) {
					// On any failure the fields stay as they were, so the length may remain -1 and
					// the type may remain 0, which the dialog treats as FILE.
					e.printStackTrace();
				} finally {
					if (conn != null) conn.disconnect();
				}
			}

			info.setType(downloadType);
			return info;
		}

		protected void handleResult(MetaInfo info) {
			showDownloadDialog(info);
		}
	}

	/**
	 * Takes everything after the first "filename=", URL-decodes it and strips double quotes, e.g.
	 * attachment; filename="report.pdf" gives report.pdf. Returns null when the header is empty or
	 * lacks that key.
	 */
	private String extractFileName(String disposition) {
		// "attachment" alone names no file: the name then comes from the URL
		if (!TextUtils.isEmpty(disposition) && disposition.contains("filename="))
			return UrlUtils.decodeUrl(disposition.substring(disposition.indexOf("filename=") + "filename=".length())).replaceAll("\"", "");
		return null;
	}

	/**
	 * The suggested name comes from resolveFileName. The listener ignores its own arguments, reads
	 * the edited name back from the dialog, and does nothing on an empty name.
	 */
	private void showDownloadDialog(final MetaInfo info) {
		final String url = info.getUrl();
		final String downloadName = resolveFileName(url, info.getName());

		final InputDialog dialog = new InputDialog(context);
		dialog.setFileSize(info.getLength());
		dialog.setMessage(info.getUa());
		dialog.setName(downloadName);

		if (AppFlags.isAuditMode()) {
			dialog.setPlainText();
		}
		dialog.setListener(new InputDialogListener() {
			@Override
			public void onInput(int code, String input) {
				input = dialog.getName();
				if (TextUtils.isEmpty(input)) return;

				if (AppFlags.isAuditMode()) {
					info.setName(input);
					openReader(info);
					return;
				}

				// Only a null downloader setting uses the in-app queue; a non-null package that
				// startDownload could not hand off to, for example one not installed, ends up in
				// the system DownloadManager.
				if (DisplaySettings.getInstance().getDownloader() == null) {
					// Type 2 maps to HLS; both 0 and 1 map to FILE.
					String type = info.getType() == 2 ? "HLS" : "FILE";
					saveToLocal(url, input, type, null);
				} else {
					enqueueDownloadManager(url, input);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Any MIME type containing "mpegurl", such as audio/x-mpegurl, is an HLS playlist (2);
	 * everything else, including an empty string, is a plain file (1). A null argument cannot be
	 * lower-cased.
	 */
	private int detectType(String type) {
		return type.toLowerCase().contains("mpegurl") ? 2 : 1;
	}

	private void openReader(MetaInfo info) {
		// The task is saved first so the reader activity, started by class name with the task id,
		// can find it.
		TaskDao.getInstance().saveTask(info);
		// 阅读首页 cn.zalnevik.reader.activity.ReaderActivity，按类名启动
		Intent intent = new Intent();
		intent.setClassName(context, "cn.zalnevik.reader.activity.ReaderActivity");
		intent.putExtra("id", info.getId());
		context.startActivity(intent);
	}

	/**
	 * The second argument is the caller's file name, not a header. With no name, a name starting
	 * with http, or a URL without an extension, the URL's own file name is used. Otherwise the
	 * URL's extension is appended unless already present, e.g. name report and extension pdf give
	 * report.pdf. The result always passes through baseName.
	 */
	private String resolveFileName(String url, String disposition) {
		String fileName = null;
		if(!TextUtils.isEmpty(disposition) && disposition.contains("filename=")) {
			fileName = disposition.substring(disposition.indexOf("filename=") + 9);
			fileName = UrlUtils.decodeUrl(fileName).replace("\"", "");
		} else {
			String extension = FileUtils.getFileExtension(url);
			if (TextUtils.isEmpty(disposition) || disposition.startsWith("http") || TextUtils.isEmpty(extension)) {
				fileName = UrlUtils.getFileName(url);
			} else if (disposition.endsWith("." + extension)) {
				// 已是带扩展名的文件名
				fileName = disposition;
			} else {
				fileName = disposition + "." + extension;
			}
		}
		return baseName(fileName);
	}

	/**
	 * Keeps only the text after the last / or \, so the file lands directly in the download
	 * directory: ../x/y.mp4 becomes y.mp4, and a bare . or .. becomes an empty suggested name.
	 */
	private String baseName(String name) {
		if (name == null) return null;
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(sep + 1);
		return ".".equals(base) || "..".equals(base) ? "" : base;
	}
	// endregion

	public void setDownloadListener(DownloadStartListener listener) {
		this.listener = listener;
	}

	public void setPermissions(PermissionHelper permissions) {
		this.permissions = permissions;
	}

	/**
	 * 保存网络文件到本地
	 */

	public void download(String url, String title) {
		// Length -1 and type 0 force the metadata probe before the dialog appears.
		startDownload(url, title, -1, 0, null);
	}

	/**
	 * The in-app flow continues only when no downloader is configured, it is not installed, or
	 * openInApp returns false. The id is url.hashCode(), the same id saveToLocal reports.
	 */
	public void startDownload(String url, String fileName, long contentLength, int type, String userAgent) {
		String downloaderPackage = DisplaySettings.getInstance().getDownloader();
		if (!TextUtils.isEmpty(downloaderPackage) && IntentUtil.isAppInstalled(downloaderPackage))
			if (IntentUtil.openInApp(context, fileName, downloaderPackage, url))
				return;

		MetaInfo info = new MetaInfo();
		info.setId(url.hashCode());
		info.setUrl(url);
		info.setUa(userAgent == null ?
				AppSettings.getInstance().getUserAgent(url) : userAgent);//UA
		info.setDir(StoragePaths.downloadDir);//储存目录
		info.setName(fileName);//文件名(文本框内容)
		info.setType(type);
		info.setLength(contentLength);

		// Only exactly -1 triggers the probe; any other length, even 0, goes straight to the
		// dialog.
		if (contentLength == -1) {
			new MetaFetchTask().execute(info);
		} else {
			showDownloadDialog(info);
		}
	}

	/**
	 * Converts a Content-Disposition header and a MIME type into a name and a type code before
	 * delegating; mimeType must be non-null.
	 */
	public void startDownloadWithType(String url, String contentDisposition, long contentLength, String mimeType, String userAgent) {
		String fileName = extractFileName(contentDisposition);
		int downloadType = detectType(mimeType);
		this.startDownload(url, fileName, contentLength, downloadType, userAgent);
	}

	public void saveToLocal(String url, String fileName, String type, String suffix) {
		DownloadManager2.getInstance().addTask(url, type, fileName, null);
		// Reports url.hashCode() as the id, matching the MetaInfo id, with the download directory
		// plus the chosen name as the path.
		if(listener != null) listener.onDownloadStarted(url.hashCode(), StoragePaths.downloadDir + "/" + fileName);
		ToastUtils.show(context, R.string.prompt_download_started);
	}

	/**
	 * Nothing happens unless all three checks pass; checkStoragePermission may start a permission
	 * request and return false, so the user must confirm again after granting.
	 */
	public void enqueueDownloadManager(String url, String filename) {
		if (permissions.checkStoragePermission()
				&& StoragePaths.ensureDirectory(StoragePaths.downloadDir)
				&& UrlSchemes.isHttpUrl(url)) {
			try {
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setTitle(filename);
				request.addRequestHeader("User-Agent", AppSettings.getInstance().getUserAgent(url));

				Uri destUri = Uri.fromFile(new File(StoragePaths.downloadDir + "/" + filename));
				request.setDestinationUri(destUri);
				DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				if(manager != null) {
					// Here the listener receives the system download id, not a URL hash as in
					// saveToLocal.
					long downloadId = manager.enqueue(request);
					if(listener != null) listener.onDownloadStarted(downloadId, destUri.toString());
					ToastUtils.show(context, R.string.prompt_download_started);
				} else {
					ToastUtils.show(context, R.string.prompt_download_failed);
				}
			} catch (Exception e) {
				// Any exception while building or enqueueing the request, such as an unparsable
				// URL, is shown as an invalid URL.
				ToastUtils.show(context, R.string.prompt_url_invalid_2);
			}
		}
	}

	public interface DownloadStartListener {
		void onDownloadStarted(long id, String filePath);
	}

}
