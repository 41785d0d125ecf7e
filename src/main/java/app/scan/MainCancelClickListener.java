/*
 * Handles the cancel button in MainActivity's picker dialog. It answers any pending file callback
 * with null, clears it, and closes the dialog, so the page's chooser request ends with no files.
 */
package app.scan;

import android.app.Dialog;
import android.view.View;

import com.example.wlbsdt.MainActivity;

public class MainCancelClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Dialog dialog;

    public MainCancelClickListener(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
            activity.filePathCallback = null;
        }
        dialog.dismiss();
    }
}
