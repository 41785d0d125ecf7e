/*
 * Glide bitmap target that decodes a QR code from a loaded image with ZXing and passes the text to
 * the scanner activity. It tries the image at 0, 90, 180 and 270 degrees, turning each rotation
 * into pixels, a luminance source and a binarized bitmap, and stops at the first rotation that
 * decodes. A found code finishes the activity with its text, and no code shows a toast. Any other
 * exception logs its trace and shows a different toast.
 */
package app.scan;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.example.wlbsdt.ScanQrCodeActivity;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.Map;

public class QrDecodeTask extends SimpleTarget<Bitmap>
{
    public final ScanQrCodeActivity activity;

    public QrDecodeTask(ScanQrCodeActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition)
    {
        MultiFormatReader qrCodeReader = new MultiFormatReader();
        try {
            // Limiting the possible formats to QR_CODE keeps the reader from trying other barcode
            // types on each rotation.
            Map<DecodeHintType, Object> hints = Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
            int[] angles = {0, 90, 180, 270};
            Result result = null;
            // Angles are tried in order; a NotFoundException for one angle is swallowed so the
            // next angle is tried, and result stays null if all four fail.
            for (int angle : angles) {
                try {
                    Bitmap rotatedBitmap = ScanQrCodeActivity.rotateBitmap(this.activity, bitmap, angle);
                    int width = rotatedBitmap.getWidth();
                    int height = rotatedBitmap.getHeight();
                    // The buffer holds width × height pixels, e.g. 1000 × 800 gives 800 000
                    // ints, so very large images use a lot of memory.
                    int[] pixels = new int[width * height];
                    rotatedBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

                    RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
                    HybridBinarizer binarizer = new HybridBinarizer(source);
                    BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);

                    qrCodeReader.setHints(hints);
                    // decode either returns a result or throws, so the null check only guards the
                    // break.
                    result = qrCodeReader.decode(binaryBitmap);
                    if (result != null) {
                        break;
                    }
                } catch (NotFoundException e) {
                }
            }
            // result is null only when every rotation threw NotFoundException; any other exception
            // has already jumped to the outer catch.
            if (result == null) {
                Toast.makeText(this.activity, "图片中未识别到二维码", Toast.LENGTH_SHORT).show();
            } else {
                ScanQrCodeActivity.finishWithResult(this.activity, result.getText());
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            Toast.makeText(this.activity, "二维码解析失败", Toast.LENGTH_SHORT).show();
        }

    }
}
