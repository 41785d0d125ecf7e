package app.scan;

import android.graphics.Bitmap;
import android.widget.Toast;

import androidx.appcompat.widget.q_2;

import binarize.Binarizer;

import com.example.wlbsdt.ScanQrCodeActivity;

import decode.CodeFormat;
import decode.CodeNotFoundException;
import decode.CodeReader;
import decode.DecodeResult;
import decode.HintType;
import decode.PixelSource;

import imaging.ImageTarget;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import transition.ImageTransition;

/**
 * Decodes a QR code from a picked image, trying each right-angle rotation until one decodes.
 */
public class QrDecodeTask extends ImageTarget<Bitmap>
{
    public final ScanQrCodeActivity activity;

    public QrDecodeTask(ScanQrCodeActivity activity)
    {
        // The argument 0 is passed straight to ImageTarget.
        super(0);
        this.activity = activity;
    }

    @Override
    public void onImageReady(Bitmap bitmap, ImageTransition transition)
    {
        Bitmap bitmap2 = bitmap;
        CodeReader qrCodeReader = new CodeReader();
        try {
            Map<HintType, Object> hints = Collections.singletonMap(HintType.POSSIBLE_FORMATS, Collections.singletonList(CodeFormat.QR_CODE));
            // The four angles cover images that were photographed sideways or upside down.
            int[] angles = {0, 90, 180, 270};
            DecodeResult result = null;
            for (int angle : angles) {
                try {
                    Bitmap rotatedBitmap = ScanQrCodeActivity.rotateBitmap(this.activity, bitmap2, angle);
                    int width = rotatedBitmap.getWidth();
                    int height = rotatedBitmap.getHeight();

                    ScanQrCodeActivity activity = this.activity;
                    int i = ScanQrCodeActivity.scanRequestCode;
                    Objects.requireNonNull(activity);

                    int width2 = rotatedBitmap.getWidth();
                    int height2 = rotatedBitmap.getHeight();
                    // The buffer holds width2 × height2 pixels, e.g. 1000 × 800 gives 800 000
                    // ints, so very large images use a lot of memory.
                    int[] pixels = new int[width2 * height2];
                    rotatedBitmap.getPixels(pixels, 0, width2, 0, 0, width2, height2);

                    PixelSource source = new PixelSource(width, height, pixels);
                    Binarizer binaryBitmap = new Binarizer(source);
                    q_2 qd = new q_2(binaryBitmap);

                    qrCodeReader.setHints(hints);
                    result = qrCodeReader.decode(qd);
                    if (result != null) {
                        break;
                    }
                } catch (CodeNotFoundException e) {
                }
            }
            // A null result means all four angles failed to find a code.
            if (result == null) {
                Toast.makeText(this.activity, "图片中未识别到二维码", Toast.LENGTH_SHORT).show();
            } else {
                ScanQrCodeActivity.handleResult(this.activity, result.text);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            Toast.makeText(this.activity, "二维码解析失败", Toast.LENGTH_SHORT).show();
        }

    }
}
