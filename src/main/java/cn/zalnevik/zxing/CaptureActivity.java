/*
 * A scan screen that gets one frame from a FrameSource and decodes it with ZXing. onCreate starts
 * the source, and a picked image comes back through onActivityResult and is handed to the source.
 * The source then calls onFrame, which decodes the bitmap, sets a RESULT_OK result carrying the
 * text or shows a not-found toast, and always finishes. decode is static and can also be used on
 * its own for any bitmap.
 */
package cn.zalnevik.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import cn.zalnevik.R;
import cn.zalnevik.io.ToastUtils;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * 扫码页：从 {@link FrameSource} 取画面，用 zxing 识别；识别到时以 RESULT_OK 返回，
 * String extra "data" 为识别出的文本（BrowserActivity 打开它），否则提示后返回
 */
public class CaptureActivity extends Activity implements FrameSource.FrameListener {
    private FrameSource frameSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The source receives this activity as its frame listener, which is how onFrame is
        // reached.
        frameSource = new FrameSource(this, this);
        if (savedInstanceState == null) {
            // On recreation the saved state is non-null, so the source is not started a second
            // time and a pending result still arrives through onActivityResult.
            frameSource.start(getIntent());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 只启动过图片选择；取消时结束
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            frameSource.onPicked(data.getData());
        } else {
            finish();
        }
    }

    @Override
    public void onFrame(Bitmap frame) {
        // A null frame takes the same not-found path as a frame with no readable code.
        String text = frame == null ? null : decode(frame);
        if (text == null) {
            ToastUtils.show(this, R.string.qr_not_found);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("data", text));
        }
        // The activity finishes in both branches, so the caller gets either RESULT_OK with "data"
        // or the default cancelled result.
        finish();
    }

    /**
     * 识别一帧中的二维码（及 zxing 支持的其他码），没有时为 null
     */
    public static String decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        // One int per pixel in ARGB form, so a 640x480 frame needs 307200 ints.
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER trades decode speed for better recognition, which suits a single still image.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(bitmap, hints).getText();
        } catch (ReaderException e) {
            // ReaderException covers a missing code, a checksum failure and a format failure, and
            // each of them is reported as null.
            return null;
        }
    }
}
