/*
 * Builds small tip popups anchored to a given view, each with an action view that runs one task
 * and then closes the popup, and an icon view that only closes it. The tasks are opening TTS
 * settings, launching an installed app store, opening the donate page or a fixed engine page in
 * the current browser tab, and sharing the app. The two "Later" methods post popup creation to the
 * UI thread through the Activity, so they may be called from worker threads. The market prompt
 * appears only when one of a fixed list of store packages is installed.
 */
package cn.zalnevik.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.zalnevik.R;
import cn.zalnevik.browser.action.BrowserActions;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.browser.widget.CountdownPopup;
import cn.zalnevik.constant.AppUrls;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.io.ToastUtils;
import cn.zalnevik.view.TipPopup;

public class DialogPrompts {
    /**
     * Used to build popups and to start activities; the "Later" methods cast it to Activity, so it
     * must be an Activity whenever those are called.
     */
    private Context context;

    public DialogPrompts(Context context) {
        this.context = context;
    }

    /**
     * Private and reached only through showTtsSettingsDialogLater, which guarantees it runs on the
     * UI thread.
     */
    private void showTtsSettingsDialog(final BrowserActions actions, View view) {
        final TipPopup popup = new TipPopup(context, R.string.ask_tts_set, view);
        popup.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actions.openTtsSettings();
                popup.dismiss();
            }
        });
        popup.getIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
    }

    public void showMarketDialog(final View view) {
        String defaultMarket = null;    //默认的应用市场
        // Order is priority: the first package for which IntentUtil.isAppInstalled returns true
        // wins. For example, if only the third and fifth are installed, the third is chosen and
        // the break stops the scan.
        String[] marketArray = {"com.xiaomi.market", "com.huawei.appmarket", "com.pp.assistant", "com.coolapk.market",
                "com.android.vending"};
        for (String pack : marketArray) {
            if (IntentUtil.isAppInstalled(pack)) {
                defaultMarket = pack;
                break;
            }
        }

        // With no listed store installed, no popup is built and the method returns without any
        // feedback.
        if (defaultMarket != null) {
            // Copied into a final local so the anonymous click listener can capture it.
            final String pack = defaultMarket;
            final TipPopup popup = new TipPopup(context, R.string.ask_market, view);
            popup.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before leaving the app, a toast and a countdown popup are shown; the
                    // countdown is anchored to the original view, not to the tip popup.
                    ToastUtils.show(context, R.string.support_language);
                    CountdownPopup countdown = new CountdownPopup(context);
                    countdown.setTextRes(R.string.countdown_text);
                    countdown.show(view);
                    // A launch intent opens the store's main screen rather than a specific
                    // listing. The package was confirmed installed above.
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(pack);
                    context.startActivity(intent);
                    popup.dismiss();
                }
            });
            popup.getIconView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });
        }
    }

    /**
     * Posts the popup creation through runOnUiThread, so callers on background threads are
     * allowed; on the UI thread it runs at once.
     */
    public void showTtsSettingsDialogLater(final BrowserActions actions, final View view) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTtsSettingsDialog(actions, view);
            }
        });
    }

    public void showDonateDialog(final BrowserCallback callback, View view) {
        final TipPopup popup = new TipPopup(context, R.string.donate_tip, view);
        popup.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The donate page opens through the browser callback in the current tab, not in an
                // external app.
                callback.openUrlInCurrent(AppUrls.donateUrl);
                popup.dismiss();
            }
        });
        popup.getIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
    }

    public void showShareAppDialog(View view) {
        final TipPopup popup = new TipPopup(context, R.string.rate_share, view);
        popup.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new ShareHelper is created on every tap, and it does the sharing.
                new ShareHelper(context).shareApp();
                popup.dismiss();
            }
        });
        popup.getIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
    }

    /**
     * Same UI-thread hand-off as showTtsSettingsDialogLater, here for the engine popup.
     */
    public void showEngineDialogLater(final BrowserCallback callback, final View anchor) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showEngineDialog(callback, anchor);
            }
        });
    }

    public void showEngineDialog(final BrowserCallback callback, final View view) {
        final TipPopup popup = new TipPopup(context, R.string.create_engine, view);
        popup.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fixed page address, opened in the current tab through the callback.
                callback.openUrlInCurrent("http://webhost.example/browser/engine.html");
                popup.dismiss();
            }
        });
        popup.getIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
    }

}
