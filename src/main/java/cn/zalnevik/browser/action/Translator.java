/*
 * Translates a short piece of text through a web translation API and shows the result in a dialog.
 * translate() starts a TranslateTask, which signs and sends a GET request off the main thread,
 * reads the JSON reply and returns the first translated string. onPostExecute then shows that
 * string on the UI thread. The context and text given to the constructor are shared with the task:
 * the text is used for the request and again as the dialog title.
 */
package cn.zalnevik.browser.action;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import cn.zalnevik.R;
import cn.zalnevik.io.HashUtils;
import cn.zalnevik.io.IntentUtil;
import cn.zalnevik.view.dialog.AlertBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Translator {

    private Context context;
    private String text;

    public Translator(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    public void translate() {

        // Text of 500 characters or more is dropped silently, so no task runs and no dialog
        // appears.
        if (text.length() < 500) {
            TranslateTask task = new TranslateTask();
            task.execute();
        }

    }

    private class TranslateTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String from = "auto";
            String to = "auto";
            String appid = "YOUR_APP_ID";
            // The salt is the current time in milliseconds, so requests made at different times
            // carry different salts and signatures.
            String salt = String.valueOf(System.currentTimeMillis());
            String token = "YOUR_SECRET_KEY";

            // The signature is computed over the raw text, the query carries it encoded
            String hash = HashUtils.md5(appid + text + salt + token);

            // The endpoint can be replaced through the translate.url system property. Only the
            // text is URL-encoded; the other query values are inserted as they are.
            String url = String.format(System.getProperty("translate.url", "http://api.fanyi.baidu.com/api/trans/vip/translate") + "?q=%s&from=%s&to=%s&appid=%s&salt=%s&sign=%s",
                    Uri.encode(text), from, to, appid, salt, hash);

            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                InputStreamReader isr = new InputStreamReader(conn.getInputStream(), "utf-8");
                BufferedReader reader = new BufferedReader(isr);
                String line;
                StringBuilder result = new StringBuilder();
                // Lines are joined without separators, which does not change how the reply parses
                // as JSON.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                try {
                    JSONObject object = new JSONObject(result.toString());
                    JSONArray array = object.getJSONArray("trans_result");
                    // Only the first entry of trans_result is used: for
                    // {"trans_result":[{"dst":"hello"}]} the task returns "hello".
                    if (array.length() != 0) {
                        return array.getJSONObject(0).getString("dst");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Null covers every failure path, including network errors, a missing key and an empty
            // array, and makes showResult show nothing.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        protected void showResult(final String result) {
            if (result != null) {
                AlertBuilder builder = new AlertBuilder(context);
                builder.setTitle(text);
                builder.setMessage(result);
                builder.setPositiveButton(R.string.dialog_ok);
                builder.setNegativeButton(R.string.dialog_cancel);
                builder.setCallback(new AlertBuilder.DialogCallback() {
                    @Override
                    public void onNeutral() {

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        // Only the confirm button acts, copying the translation; cancel and
                        // neutral do nothing.
                        IntentUtil.copyText(result);
                    }
                });
                builder.show();
            }
        }
    }
}
