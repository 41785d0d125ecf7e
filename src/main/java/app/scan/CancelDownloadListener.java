/*
 * Dialog button handler that dismisses the download progress dialog and sets the activity's
 * cancelled flag, which stops the download loop after its current chunk.
 */
package app.scan;

import android.content.DialogInterface;

public class CancelDownloadListener implements DialogInterface.OnClickListener {
    public final UpgradeActivity activity;

    public CancelDownloadListener(UpgradeActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.activity.cancelled = true;
    }
}
