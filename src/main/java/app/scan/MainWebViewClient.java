/*
 * Handles the main WebView's load events. It hides the welcome image when a page finishes, records
 * when a load starts, and sends main-page load failures to WebErrorHandler. Each navigation is
 * checked for connectivity first. tel: links go to the dialer after the authEnabled and CALL_PHONE
 * checks, and qrcode: links open the scanner for a result after the authEnabled and CAMERA checks.
 * Any other URL loads in this view or opens through mainActivity.openPage. The choice depends on
 * whether its host appears in the ignoreLinkPopupHost preference list, with the server's own host
 * added to that list.
 */
package app.scan;

import app.core.NetworkUtils;
import app.core.PrefsHelper;
import app.core.WebErrorHandler;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.wlbsdt.MainActivity;
import com.example.wlbsdt.R;
import com.example.wlbsdt.ScanQrCodeActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import androidx.core.content.PermissionChecker;
import android.net.http.SslError;
import androidx.core.app.ActivityCompat;

public class MainWebViewClient extends WebViewClient {

    public final MainActivity mainActivity;
    public long pageStartTime;

    public MainWebViewClient(MainActivity activity){
        mainActivity = activity;
    }

    /**
     * Cancels the load on every SSL certificate error, so pages with such errors are not shown.
     */
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    // 页面加载完成事件监听
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        //隐藏欢迎图片
        mainActivity.imageView = mainActivity.findViewById(R.id.welcomeImageView);
        mainActivity.imageView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        pageStartTime = System.currentTimeMillis();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        // This callback shows an error only when the failing URL equals serverUrl exactly;
        // failures of any other URL are ignored here.
        if (failingUrl.equals(mainActivity.serverUrl)) {
            WebErrorHandler.showError(
                    mainActivity,
                    view,
                    errorCode,
                    description,
                    failingUrl,
                    true,
                    true,
                    null
            );
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        // Only main-frame failures replace the page; errors for images, scripts and other
        // subresources are not shown.
        if (request.isForMainFrame()) {
            WebErrorHandler.ErrorInfo errorInfo = WebErrorHandler.fromResourceError(request, error);
            WebErrorHandler.showErrorPage(mainActivity, view, errorInfo, true, null);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);

        if (request.isForMainFrame()) {
            int statusCode = errorResponse.getStatusCode();
            String reason = errorResponse.getReasonPhrase();
            String url = request.getUrl().toString();

            // 对服务器错误进行特别处理
            if (statusCode == 500) {
                WebErrorHandler.showError(
                        mainActivity,
                        view,
                        statusCode,
                        reason,
                        url,
                        true,
                        true,
                        null
                );
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Connectivity is checked again on every navigation and the result is stored on the
        // activity; when offline, the error is shown on mainWebView and the URL is not loaded.
        mainActivity.networkAvailable = NetworkUtils.isOnline(mainActivity);
        if (!mainActivity.networkAvailable) {
            WebErrorHandler.showError(
                    mainActivity,
                    mainActivity.mainWebView,
                    ERROR_HOST_LOOKUP,
                    "【加载新URL】网络连接异常，请检查网络！",
                    url,
                    true, false, null);

            return true;
        }

        if (url.startsWith("tel:")) {
            //验证权限
            if (!mainActivity.authEnabled.equals("true")) {
                //弹授权页面
                AppContext.instance.showTip(mainActivity.getResources().getString(R.string.privacyAgreement_title));
                //停止加载此URL。
                return true;
            }
            //调用系统拨号页
            mainActivity.dialNumber = url;
            // The tel: URL is stored in dialNumber before the permission check. With CALL_PHONE
            // granted, ACTION_DIAL opens the dialer prefilled rather than placing the call;
            // otherwise the permission is requested with code 115.
            if (PermissionChecker.checkSelfPermission(mainActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                Intent intentDial = new Intent(Intent.ACTION_DIAL);
                intentDial.setData(Uri.parse(url));
                mainActivity.startActivity(intentDial);
            } else {
                ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.CALL_PHONE}, 115);
            }

            return true;
        } else if (TextUtils.equals("qrcode", Uri.parse(url).getScheme())) {
            //验证权限
            if (!mainActivity.authEnabled.equals("true")) {
                //弹授权页面
                AppContext.instance.showTip(mainActivity.getResources().getString(R.string.privacyAgreement_title));
                //停止加载此URL。
                return true;
            }

            // A callback query parameter, if present, replaces the saved KEY_CallBackName; without
            // one the previously saved name stays.
            String callBackName = AppContext.getQueryParam(url, "callback");
            if (callBackName != null) {
                PrefsHelper.putPreference("data", "KEY_CallBackName", callBackName, AppContext.instance.getContext());
            }


            // With camera permission the scanner opens for result code 11002; without it,
            // permission is requested with code 110 and the scanner is not opened on this
            // navigation.
            if (PermissionChecker.checkSelfPermission(mainActivity.getApplication(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                //打开扫码页面
                Intent intent = new Intent(mainActivity, ScanQrCodeActivity.class);
                mainActivity.startActivityForResult(intent, 11002);
            } else {
                ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.CAMERA}, 110);
            }

            return true;
        } else {
            //检查网址的主机是否在排除列表中，如不在，则在新窗口中打开。
            String ignoreLinkPopupHost = PrefsHelper.getPreference("data", "ignoreLinkPopupHost", "", AppContext.instance.getContext());
            try {
                URL u = new URL(mainActivity.serverUrl);
                // Both sides are wrapped in ";" so "a.com" does not match inside "ba.com". For
                // example, an empty list and server host "app.net" give ";app.net", and "x.com"
                // gives "x.com;app.net".
                if (!(";" + ignoreLinkPopupHost + ";").contains(";" + u.getHost() + ";")) {
                    ignoreLinkPopupHost += ";" + u.getHost();
                }
            } catch (MalformedURLException e) {
            }
            if (!ignoreLinkPopupHost.isEmpty() && !url.contains("noNetwork.html")) {
                List<String> hostList = Arrays.asList(ignoreLinkPopupHost.toLowerCase().split(";"));
                String host = Uri.parse(url).getHost();
                if (host == null || !hostList.contains(host.toLowerCase())) {
                    //新窗口中打开
                    mainActivity.openPage(url, "");
                    return true;
                }
            }

            //在主页面中打开
            view.loadUrl(url);
            // The URL is loaded explicitly and the method returns true, so WebView does not load
            // it a second time.
            return true;
        }
    }
}
