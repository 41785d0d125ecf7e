/*
 * Click handler for the scanner screen whose behaviour is fixed by the action code given at
 * construction. Code 0 opens the system image picker, 1 toggles the camera torch, its button icon
 * and a status toast, and any other value closes the activity.
 */
package app.scan;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.example.wlbsdt.R;
import com.example.wlbsdt.ScanQrCodeActivity;

public final class ScanActionListener implements View.OnClickListener {
    public final int action;
    public final ScanQrCodeActivity activity;

    public ScanActionListener(ScanQrCodeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                // Picks from shared external images, and setType limits the picker to image MIME
                // types.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                // The scanner's onActivityResult decodes the picked image under request code 101.
                activity.startActivityForResult(intent, 101);
                break;
            case 1:
                try {
                    // flashEnabled holds the state before the toggle, so it decides which way the torch
                    // is switched.
                    if (activity.flashEnabled) {
                        activity.barcodeView.setTorchOff();
                    } else {
                        activity.barcodeView.setTorchOn();
                    }
                    // The flag is flipped only after the torch call returns, so a torch call that
                    // throws leaves flashEnabled and the icon unchanged.
                    activity.flashEnabled = !activity.flashEnabled;
                    activity.flashButton.setImageResource(activity.flashEnabled ? R.mipmap.flash_on : R.mipmap.flash_off);
                    Toast.makeText(activity, activity.flashEnabled ? "手电筒已开启" : "手电筒已关闭", Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception e) {
                    // A failed torch call only shows the exception message; the activity stays
                    // open.
                    Toast.makeText(activity, "手电筒操作失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                // Any action other than 0 or 1 closes the scanner without returning a result.
                activity.finish();
                break;
        }
    }
}
