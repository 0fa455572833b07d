/*
 * Supplies scan frames from a still image instead of a live preview. start reads an image path or
 * URI from the launching intent, or opens an image picker when there is none. onPicked decodes the
 * chosen URI and hands exactly one Bitmap to the FrameListener. After the picker is opened, start
 * returns without a frame, so the activity must pass the picker's result to onPicked.
 */
package cn.zalnevik.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import cn.zalnevik.io.IntentUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 代替相机的画面来源（stand-in for the camera）：扫码页不接相机，画面是一张图片，来自 Intent extra
 * {@link #EXTRA_IMAGE}（文件路径或 file:/content: 地址），没有时让用户选一张图片（如二维码截图）。
 * 每张图片作为一帧交给 FrameListener，就像相机的预览帧
 */
public class FrameSource {
    public static final String EXTRA_IMAGE = "image";

    public interface FrameListener {
        /** frame 为 null：图片读不出 */
        void onFrame(Bitmap frame);
    }

    private final Activity activity;
    private final FrameListener listener;

    public FrameSource(Activity activity, FrameListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * 开始取画面：有图片 extra 时读它，否则打开图片选择，选好后由 activity 交给 {@link #onPicked}
     */
    public void start(Intent intent) {
        // A null intent is treated like one without the extra, so the picker opens.
        String image = intent == null ? null : intent.getStringExtra(EXTRA_IMAGE);
        if (TextUtils.isEmpty(image)) {
            IntentUtil.pickFile(activity, "image/*");
            return;
        }
        // A bare path such as dir/qr.png parses with no scheme and is wrapped as a file URI;
        // strings that already carry file: or content: are used as they are.
        Uri uri = Uri.parse(image);
        onPicked(uri.getScheme() == null ? Uri.fromFile(new File(image)) : uri);
    }

    public void onPicked(Uri uri) {
        Bitmap frame = null;
        // Any IO or runtime failure, such as an unopenable URI or a decode error, leaves frame
        // null, and the listener is still called once with null.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            frame = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        listener.onFrame(frame);
    }
}
