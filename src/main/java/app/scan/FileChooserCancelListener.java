/*
 * When the dialog is cancelled, answers any pending WebView file-chooser request stored on the
 * activity with null, then clears the stored callback so it cannot be answered again.
 */
package app.scan;

import android.content.DialogInterface;

import com.example.wlbsdt.MainActivity;

public class FileChooserCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity mainActivity;

    public FileChooserCancelListener(MainActivity activity){
        mainActivity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (mainActivity.filePathCallback != null) {
            mainActivity.filePathCallback.onReceiveValue(null);
            mainActivity.filePathCallback = null;
        }
    }
}
