/*
 * Handles the cancel button in OtherActivity's picker dialog. It answers any pending file callback
 * with null, clears it, and dismisses the dialog, so the page receives no files.
 */
package app.scan;

import android.app.Dialog;
import android.view.View;

import com.example.wlbsdt.OtherActivity;

public class OtherCancelClickListener implements View.OnClickListener {
    public final OtherActivity activity;
    public final Dialog dialog;

    public OtherCancelClickListener(OtherActivity activity, Dialog dialog) {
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
