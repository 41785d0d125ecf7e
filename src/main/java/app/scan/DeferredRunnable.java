package app.scan;

import android.app.Dialog;

import com.journeyapps.barcodescanner.a_2;

import app.core.Downloader;
import scanner.ScanSession.ScanSessionCallback;

public final class DeferredRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredRunnable(Downloader downloader) {
        kind = 3;
        target = downloader;
    }

    public DeferredRunnable(a_2.c callback) {
        kind = 1;
        target = callback;
    }

    public DeferredRunnable(OtherWebViewClient client) {
        kind = 0;
        target = client;
    }

    public DeferredRunnable(ScanSessionCallback callback) {
        kind = 2;
        target = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                OtherWebViewClient client = (OtherWebViewClient) target;

                Dialog dialog = LoadingDialog.dialog;
                if (dialog != null) {
                    dialog.dismiss();
                    LoadingDialog.dialog = null;
                }

                if (client.activity.handler != null)
                    client.activity.handler.removeCallbacksAndMessages(null);
                break;
            }
            case 1: {
                a_2.a(((a_2.c) target).this$0);
                break;
            }
            case 2: {
                ScanSessionCallback callback = (ScanSessionCallback) target;
                callback.session.paused = false;
                callback.session.resume();
                break;
            }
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
