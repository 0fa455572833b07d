/*
 * Shows a one-time dialog that points to an outside download page, only on official builds and
 * when neither of two packages is installed. The shown flag is saved before the dialog opens, so
 * it is offered at most once even if dismissed.
 */
package cn.zalnevik.browser.adblock;

import android.content.Context;

import cn.zalnevik.settings.AppConfig;
import cn.zalnevik.storage.StorageDao;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.view.dialog.AlertBuilder;

public class ReaderGuide {
	
	private static ReaderGuide instance;
	
	public static ReaderGuide getInstance() {
		if (instance == null) {
			synchronized (ReaderGuide.class) {
				if (instance == null) {
					instance = new ReaderGuide();
				}
			}
		}
		return instance;
	}
	
	private ReaderGuide() {
		
	}
	
	/**
	 * Returns false when the dialog was shown and true otherwise, so a caller can tell whether it
	 * appeared.
	 */
	public boolean showReaderGuide(final Context context) {
		if (AppConfig.getInstance().isOfficial() && 
			!StorageDao.getInstance().contains(null, "guide_reader") &&
			!IntentUtil.isAppInstalled("cn.zalnevik.reader") &&
			!IntentUtil.isAppInstalled("cn.zalnevik.bookdownloader")) {
			StorageDao.getInstance().putBoolean(null, "guide_reader", true);
			AlertBuilder builder = new AlertBuilder(context);
			builder.setTitle(2131755205);
			builder.setMessage(2131755251);
			builder.setOnConfirmListener(new AlertBuilder.OnConfirmListener() {

				@Override
				public void onConfirm() {
					// Confirming opens a fixed web page through IntentUtil.
					IntentUtil.openUrl(context, "http://books.example/bookdownloader/index.html");
				}
				
			});
			builder.show();
			return false;
		}
		return true;
	}

}
