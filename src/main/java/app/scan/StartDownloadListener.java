/*
 * Positive-button handler of the upgrade prompt that opens a progress dialog and starts the
 * activity's download task on a new thread. The dialog and its progress bar are stored on the
 * activity before the thread starts, because the download's handler messages update and dismiss
 * exactly those fields.
 */
package app.scan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.example.wlbsdt.R;

public class StartDownloadListener implements DialogInterface.OnClickListener {
    public final UpgradeActivity activity;

    public StartDownloadListener(UpgradeActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        AlertDialog.Builder customBuilder = new AlertDialog.Builder(activity.context);
        customBuilder.setTitle("软件版本更新");
        View loadView  = LayoutInflater.from(activity.context).inflate(R.layout.upgrade_progress, null);
        activity.progressBar = loadView.findViewById(R.id.progressBar_Upgrade);
        customBuilder.setView(loadView);
        // The cancel button sets the activity's cancelled flag, which the download loop checks
        // after each written chunk.
        customBuilder.setNegativeButton("取消", new CancelDownloadListener(activity));
        activity.dialog = customBuilder.create();
        activity.dialog.show();
        Thread downLoadThread = new Thread(activity.downloadTask);
        downLoadThread.start();
    }
}
