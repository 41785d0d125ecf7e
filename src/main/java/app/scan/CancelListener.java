/*
 * Handles a cancelled file-chooser dialog for OtherActivity by giving any pending page file
 * callback null and then clearing it. The page's request ends with no files, and the next chooser
 * starts with no callback left over.
 */
package app.scan;

import android.content.DialogInterface;

import com.example.wlbsdt.OtherActivity;

public class CancelListener implements DialogInterface.OnCancelListener {
    public final OtherActivity activity;

    public CancelListener(OtherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // 如果用户取消选择，重置 filePathCallback
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
            activity.filePathCallback = null;
        }
    }
}
