/*
 * Drives page loading in OtherActivity's WebView. When a page reaches full progress, it closes the
 * shared loading dialog and clears the activity handler's pending messages, always on the main
 * thread. Main-frame load errors, HTTP 500 responses, and 404 responses for the activity's own url
 * go to WebErrorHandler pages. SSL errors cancel the load. Each clicked link is first checked for
 * connectivity. tel: and qrcode: links go to the dialer or the scanner after consent and
 * permission checks, and any other link is decoded and loaded in the same WebView.
 */
package app.scan;

import app.core.NetworkUtils;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.wlbsdt.OtherActivity;
import com.example.wlbsdt.R;
import com.example.wlbsdt.ScanQrCodeActivity;

import androidx.core.content.PermissionChecker;
import android.net.http.SslError;
import app.core.PrefsHelper;
import app.core.WebErrorHandler;
import androidx.core.app.ActivityCompat;

public class OtherWebViewClient extends WebViewClient {
    public final OtherActivity activity;
    /**
     * Wall-clock time, in milliseconds, when the latest page started loading.
     */
    public long pageStartTime;

    public OtherWebViewClient(OtherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // Cleanup runs only at progress 100. A finish reported at lower progress leaves the
        // loading dialog showing.
        if (webView.getProgress() == 100) {
            // The dialog and the handler are touched only on the main thread. Off it,
            // DeferredRunnable kind 0 performs this same cleanup through runOnUiThread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                this.activity.runOnUiThread(new DeferredRunnable(this));
            } else {
                Dialog dialog = LoadingDialog.dialog;
                if (dialog != null) {
                    dialog.dismiss();
                    LoadingDialog.dialog = null;
                }
                // Passing null removes every pending callback and message on the activity handler.
                if (this.activity.handler != null)
                    this.activity.handler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        pageStartTime = System.currentTimeMillis();
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        // Failures of subresources such as images are ignored. Only a failing main document
        // switches to an error page.
        if (webResourceRequest.isForMainFrame()) {
            WebErrorHandler.ErrorInfo errorInfo = WebErrorHandler.fromResourceError(webResourceRequest, webResourceError);
            WebErrorHandler.showErrorPage(this.activity, webView, errorInfo, false, "NetworkNot");
        }
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
        int statusCode = webResourceResponse.getStatusCode();
        // A 500 from any request, main frame or not, shows an error. isForMainFrame is passed
        // through.
        if (500 == statusCode) {
            WebErrorHandler.showError(this.activity, webView, statusCode, webResourceResponse.getReasonPhrase(), webResourceRequest.getUrl().toString(), webResourceRequest.isForMainFrame(), false, "WebPageError");
        } else if (404 == statusCode && this.activity.url.equals(webResourceRequest.getUrl().toString())) {
            WebErrorHandler.showError(this.activity, webView, statusCode, webResourceResponse.getReasonPhrase(), webResourceRequest.getUrl().toString(), webResourceRequest.isForMainFrame(), false, "Page404");
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError error) {
        // Every SSL error cancels the load, so the page never continues past a certificate
        // problem.
        sslErrorHandler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // The URL is decoded up front, but only the plain-link branch uses the result. The tel:
        // and qrcode: branches use the raw url.
        String decodeUrl = this.activity.decodeUrl(url);
        // Connectivity is rechecked on every navigation and stored on the activity. When offline,
        // the click is consumed and a host-lookup error page is shown.
        this.activity.networkAvailable = NetworkUtils.isOnline(this.activity);
        if (!this.activity.networkAvailable) {
            WebErrorHandler.showError(this.activity, this.activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "【加载新URL】网络连接异常，请检查网络！", url, true, false, "NetworkNot");
            return true;
        }
        if (url.startsWith("tel:")) {
            if (!this.activity.collectionAuth.equals("true")) {
                AppContext.instance.showTip(this.activity.getResources().getString(R.string.privacyAgreement_title));
                return true;
            }
            // The tel: URL is kept on the activity while CALL_PHONE permission is requested with
            // code 116.
            this.activity.dialNumber = url;
            if (PermissionChecker.checkSelfPermission(this.activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.CALL_PHONE}, 116);
            } else {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                this.activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            }
            return true;
        } else if (TextUtils.equals("qrcode", Uri.parse(url).getScheme())) {
            if (!this.activity.collectionAuth.equals("true")) {
                AppContext.instance.showTip(this.activity.getResources().getString(R.string.privacyAgreement_title));
                return true;
            }
			String callBackName = AppContext.getQueryParam(url, "callback");
            if (callBackName != null) {
                PrefsHelper.putPreference("data", "KEY_CallBackName", callBackName, AppContext.instance.getContext());
            }
            // With camera permission, the scanner starts for result code 11002. Without it, camera
            // permission is requested with code 110.
            if (PermissionChecker.checkSelfPermission(activity.getApplication(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this.activity, ScanQrCodeActivity.class);
                this.activity.startActivityForResult(intent, 11002);
            } else {
                ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.CAMERA}, 110);
            }
            return true;
        } else {
            // Returning true after loadUrl keeps the navigation in this WebView and loads the
            // decoded URL instead of the original one.
            webView.loadUrl(decodeUrl);
            return true;
        }
    }
}
