/*
 * Runs one of two tasks, chosen by the constructor. Kind 0 closes the shared loading dialog and
 * drops the pending handler messages of a web client's activity. Kind 3 resets a downloader's
 * progress to -1.
 */
package app.scan;

import android.app.Dialog;

import app.core.Downloader;

public final class DeferredRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredRunnable(Downloader downloader) {
        kind = 3;
        target = downloader;
    }

    public DeferredRunnable(OtherWebViewClient client) {
        kind = 0;
        target = client;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                OtherWebViewClient client = (OtherWebViewClient) target;

                Dialog dialog = LoadingDialog.dialog;
                if (dialog != null) {
                    dialog.dismiss();
                    // Clearing the static field stops LoadingDialog.showLoading from dismissing
                    // this dialog a second time.
                    LoadingDialog.dialog = null;
                }

                if (client.activity.handler != null)
                    client.activity.handler.removeCallbacksAndMessages(null);
                break;
            }
            // Every kind other than 0 lands here, so the target must be a Downloader. Only the
            // Downloader constructor sets such a kind.
            default: {
                Downloader downloader = (Downloader) target;
                // 重置进度条状态
                if (downloader.listener != null) {
                    downloader.listener.onProgressChanged(-1);
                }
                // 如果当前正在显示进度对话框，重置其进度
                if (downloader.progressDialog != null && downloader.progressDialog.isShowing()) {
                    downloader.progressDialog.setProgress(-1);
                }
                break;
            }
        }
    }
}
