/*
 * Shows an image given by an address string. An empty address clears the image, and a leading #
 * paints a solid colour at once. Any other address is decoded to a Bitmap on a shared two-thread
 * pool and handed back through a main-looper Handler. The imageUrl field links these steps: each
 * request keeps its own address, and its result is used only if that is still the latest address,
 * so a slow load never overwrites a newer image or a resource set with setImageResource.
 */
package cn.zalnevik.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.zalnevik.io.FileUtils2;
import cn.zalnevik.io.HttpClient;
import cn.zalnevik.io.UrlSchemes;
import cn.zalnevik.io.UrlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 可按地址显示图片的 ImageView：图片在后台线程读取、解码，回到主线程显示
 */
public class MetaImageView extends ImageView {

    /**
     * Static, so all instances share these two threads; extra requests wait in the pool's queue.
     */
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);

    /** 正在等待的地址；读完时已换成别的地址（或设了资源图片）则丢弃结果 */
    private String imageUrl;

    public MetaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * file:///meta_asset/ 为 assets，file:///meta_res/ 为应用资源，http(s) 从网络取，
     * 其余（file:// 或路径）为本地文件，#RRGGBB 为纯色。地址为空或读不出图片时清空图片
     */
    public void setImageUrl(String url) {
        // Recorded before any early return, so a load still in flight for an older address is
        // dropped even when the new address is empty or a colour.
        imageUrl = url;
        if (TextUtils.isEmpty(url)) {
            setImageDrawable(null);
            return;
        }
        if (url.startsWith("#")) {
            // 没有图标的快捷方式存的是颜色（如 #22B14C）：画成该颜色
            setImageDrawable(new ColorDrawable(Color.parseColor(url)));
            return;
        }
        final String requested = url;
        final Handler main = new Handler(Looper.getMainLooper());
        LOADER.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(requested);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: setImageUrl("a") then setImageUrl("b"); when the bitmap for "a"
                        // arrives, "a" no longer equals imageUrl "b", so it is discarded.
                        // Requesting the same address twice applies both results.
                        if (!requested.equals(imageUrl)) {
                            return;
                        }
                        if (bitmap == null) {
                            setImageDrawable(null);
                        } else {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void setImageResource(int resId) {
        // Clearing the address makes any pending load fail the check in setImageUrl.
        imageUrl = null;
        super.setImageResource(resId);
    }

    private static Bitmap decode(String url) {
        InputStream in;
        if (UrlUtils.isAssetUrl(url)) {
            in = FileUtils2.openAssetStream(url);
        } else if (UrlUtils.isMetaUrl(url)) {
            in = FileUtils2.openMetaResource(url);
        } else if (UrlSchemes.isHttpUrl(url)) {
            in = HttpClient.fetch(url, null);
        } else {
            in = FileUtils2.openFileStream(FileUtils2.getLocalPath(url));
        }
        if (in == null) {
            return null;
        }
        // BitmapFactory returns null for data it can't decode, which the caller shows as no image;
        // the stream is closed either way.
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
