package app.scan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.wlbsdt.R;

import java.util.Objects;

/**
 * Positive-button handler of the upgrade prompt: shows a progress dialog and starts the download.
 */
public class StartDownloadListener implements DialogInterface.OnClickListener {
    public final UpgradeActivity activity;

    public StartDownloadListener(UpgradeActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        UpgradeActivity activity2 = this.activity;
        Objects.requireNonNull(activity2);
        AlertDialog.Builder customBuilder = new AlertDialog.Builder(activity2.context);
        customBuilder.setTitle("软件版本更新");
        View loadView  = LayoutInflater.from(activity2.context).inflate(R.layout.upgrade_progress, (ViewGroup)null);
        // progressBar must be set before the download thread starts, because the handler updates
        // it.
        activity2.progressBar = loadView.findViewById(R.id.progressBar_Upgrade);
        customBuilder.setView(loadView);
        // Cancel only sets a flag; the download thread stops at its next loop check.
        customBuilder.setNegativeButton("取消", new CancelDownloadListener(activity2));
        activity2.dialog = customBuilder.create();
        activity2.dialog.show();
        String packageName = activity2.context.getPackageName();
        // Downloading runs off the main thread; progress comes back through the handler.
        Thread downLoadThread = new Thread(activity2.downloadTask);
        downLoadThread.start();
    }
}
