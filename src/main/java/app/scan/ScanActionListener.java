package app.scan;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.example.wlbsdt.R;
import com.example.wlbsdt.ScanQrCodeActivity;

import java.util.Objects;

/**
 * One listener class serves three buttons, chosen by the action code given at construction.
 */
public final class ScanActionListener implements View.OnClickListener {
    public final int action;
    public final ScanQrCodeActivity activity;

    public ScanActionListener(ScanQrCodeActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Action 0 picks an image from the gallery, 1 toggles the torch, and any other value
        // closes the activity.
        switch (this.action) {
            case 0:
                ScanQrCodeActivity activity = this.activity;
                int i = ScanQrCodeActivity.DEFAULT_FLAGS;
                Objects.requireNonNull(activity);
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                // Request code 101 is passed as a literal rather than taken from scanRequestCode,
                // so the result handler has to match 101.
                activity.startActivityForResult(intent, 101);
                break;
            case 1:
                ScanQrCodeActivity activity2 = this.activity;
                int i2 = ScanQrCodeActivity.DEFAULT_FLAGS;
                Objects.requireNonNull(activity2);
                try {
                    // flashEnabled holds the state before the toggle, so it decides which way the torch
                    // is switched.
                    if (activity2.flashEnabled) {
                        activity2.barcodeView.setTorchOff();
                    } else {
                        activity2.barcodeView.setTorchOn();
                    }
                    // The flag flips only after the torch call returns; if that call throws, the
                    // flag keeps its old value.
                    activity2.flashEnabled = !activity2.flashEnabled;
                    activity2.flashButton.setImageResource(activity2.flashEnabled ? R.mipmap.flash_on : R.mipmap.flash_off);
                    Toast.makeText(activity2, activity2.flashEnabled ? "手电筒已开启" : "手电筒已关闭", Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception e) {
                    e.getMessage();
                    Toast.makeText(activity2, "手电筒操作失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                ScanQrCodeActivity activity3 = this.activity;
                int i3 = ScanQrCodeActivity.DEFAULT_FLAGS;
                activity3.finish();
                break;
        }
    }
}
