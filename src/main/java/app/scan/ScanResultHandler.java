/*
 * Camera-scan callback that, on a decoded barcode, stops further decoding, plays the default
 * notification sound, vibrates for 200 ms and finishes the scanner activity with the barcode text.
 */
package app.scan;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.provider.Settings;

import com.example.wlbsdt.ScanQrCodeActivity;

import java.util.List;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

public class ScanResultHandler implements BarcodeCallback {
    public final ScanQrCodeActivity activity;

    public ScanResultHandler(ScanQrCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void possibleResultPoints(List list) {
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // Decoding is stopped first so later camera frames are not decoded while the activity
        // finishes.
        activity.barcodeView.getBarcodeView().stopDecoding();
        try {
            // Sound and vibration each have their own try block, so a failure in either is only
            // logged and never keeps the result from being returned.
            MediaPlayer mediaPlayer = MediaPlayer.create(activity, Settings.System.DEFAULT_NOTIFICATION_URI);
            if (mediaPlayer != null) {
                mediaPlayer.start();
                // No reference to the player is kept, so it releases itself once playback
                // completes.
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(200L);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        ScanQrCodeActivity.finishWithResult(activity, result.getText());
    }
}
