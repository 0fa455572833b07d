/*
 * Saves a home-screen shortcut: it picks an icon, downloads or decodes it and scales it to a
 * 120×120 thumbnail, then records the shortcut in ShortcutSync and BookmarkManager under one tag.
 * saveShortcutAsync packs the arguments into a SuggestItem and runs saveShortcut on an AsyncTask,
 * after which the controller reloads the home page on the main thread. saveShortcut does network
 * and file work and blocks its caller.
 */
package cn.zalnevik.browser.action;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.zalnevik.browser.adblock.BookmarkManager;
import cn.zalnevik.browser.listener.BrowserCallback;
import cn.zalnevik.data.ShortcutSync;
import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.UrlSchemes;
import cn.zalnevik.io.UrlUtils;
import cn.zalnevik.bean.SuggestItem;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HomeShortcutSaver
{
    private BrowserCallback controller;

    public HomeShortcutSaver(BrowserCallback controller)
    {
        this.controller = controller;
    }

    /**
     * Fetches the image at path, crops it to 120×120 and hands it to FileUtils2.saveBitmap under
     * that same path. Returns false on any exception or when the image cannot be decoded, and
     * disconnects in finally too.
     */
    private boolean downloadThumbnail(String path)
    {
        HttpURLConnection urlConnection = null;
        try
        {
            URL url = new URL(path);
            InputStream in;
            urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream());

            Bitmap bitmap = BitmapFactory.decodeStream(in);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 120, 120, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

            urlConnection.disconnect();
            in.close();
            if (bitmap != null)
            {
                FileUtils2.saveBitmap(path, bitmap);
                return true;
            }
        }
        catch (Exception ignored)
        { }
        finally
        {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return false;
    }

    /**
     * Same cropping for a file icon, read from the path that FileUtils2.getLocalPath resolves; the
     * bitmap is saved under the original icon string.
     */
    private boolean loadLocalThumbnail(String path)
    {
        try
        {
            String realPath = FileUtils2.getLocalPath(path);
            Bitmap bitmap = BitmapFactory.decodeFile(realPath);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 120, 120, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            if (bitmap != null)
            {
                FileUtils2.saveBitmap(path, bitmap);
                return true;
            }
        }
        catch (Exception ignored)
        { }
        return false;
    }

    public void saveShortcutAsync(String url, String title, String icon, long tag)
    {
        SuggestItem item = new SuggestItem();
        item.setUrl(url);
        item.setTitle(title);
        item.setIcon(icon);
        item.setId(tag);

        new ThumbnailTask().execute(item);
    }

    /**
     * With no icon, tries an icon URL built from the full host, then one from the root domain,
     * both from a template that the home.icon.url system property can replace; if both fail the
     * empty icon is kept. HTTP and file icons are thumbnailed, but the icon string is stored
     * whether or not that works.
     */
    public void saveShortcut(String url, String title, String icon, long tag)
    {
        String localIcon;
        if (TextUtils.isEmpty(icon))
        {
            String hostName = UrlUtils.getHost(url);
            String shortName = UrlUtils.getRootDomain(hostName);
            String iconName = String.format(System.getProperty("home.icon.url", "http://icons.example/meta/home/%s.png"), hostName);
            String extraName = String.format(System.getProperty("home.icon.url", "http://icons.example/meta/home/%s.png"), shortName);
            if (downloadThumbnail(iconName))
            {
                localIcon = iconName;
            }
            else if (downloadThumbnail(extraName))
            {
                localIcon = extraName;
            }
            else
            {
                localIcon = icon;
            }
        }
        else if (UrlSchemes.isHttpUrl(icon))
        {
            downloadThumbnail(icon);
            localIcon = icon;
        }
        else if (UrlSchemes.isFileUrl(icon))
        {
            loadLocalThumbnail(icon);
            localIcon = icon;
        }
        else
        {
            localIcon = icon;
        }

        ShortcutSync.getInstance().addRecord(4, url, title, localIcon, tag, true);
        BookmarkManager.getInstance().insertShortcut(url, title, localIcon, tag);
    }

    /**
     * doInBackground handles only the first item; onPostExecute reloads the home page when a
     * controller was given.
     */
    private class ThumbnailTask extends AsyncTask<SuggestItem, Void, Void>
    {
        @Override
        protected void onPostExecute(Void result)
        {
            if (controller != null)
                controller.reloadHome();
        }

        @Override
        protected Void doInBackground(SuggestItem... args)
        {
            SuggestItem item = args[0];
            saveShortcut(item.getUrl(), item.getTitle(), item.getIcon(), item.getId());
            return null;
        }
    }
}
