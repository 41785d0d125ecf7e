/*
 * When run, checks whether the activity's WebView is still loading. If progress is below 100, it
 * stops the load and shows a timeout error page that names the reminder seconds and the URL.
 */
package app.scan;

import android.webkit.WebViewClient;

import com.example.wlbsdt.OtherActivity;

import app.core.WebErrorHandler;

public class LoadTimeoutTask implements Runnable {
    public final OtherActivity activity;
    public final String url;
    public LoadTimeoutTask(OtherActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }
    @Override
    public void run() {
        if (activity.webView.getProgress() < 100) {
            activity.webView.stopLoading();
            WebErrorHandler.showError(activity, activity.webView, WebViewClient.ERROR_TIMEOUT, "连接超过" + activity.reminderSeconds + "秒自动超时", url, true, false, "NetworkNot");
        }
    }
}
