/*
 * Classifies WebView load failures into user-facing error text, shows it as a toast, loads an
 * error page and can schedule automatic reloads. fromResourceError and showError both pass their
 * inputs to buildError, and the ErrorInfo it returns goes to showErrorPage. The static
 * retryHandler, retryCount and retrying fields are shared by every call, so only one retry cycle
 * can be pending in the whole process. Handler callbacks run on the main looper, which is where
 * the WebView is touched again.
 */
package app.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Objects;

import app.scan.AppContext;

/** @noinspection all*/
public class WebErrorHandler {

    /**
     * Main-looper Handler created lazily on the first retry request and set back to null when a
     * cycle reloads the page or gives up, so the next cycle gets a fresh one.
     */
    public static Handler retryHandler;

    /**
     * Runs made in the current retry cycle; reset to 0 when a cycle starts and again when it ends.
     */
    public static int retryCount;

    /**
     * True from the moment a cycle is scheduled until it reloads, gives up or finds its page gone;
     * while true, showErrorPage starts no new cycle.
     */
    public static boolean retrying;

    /**
     * 构建错误信息（不依赖Activity，仅作数据封装）
     */
    public static ErrorInfo buildError(int errorCode, String errorDescription, String url) {
        // The stored ServerUrl is used only to decide whether the failing address is hidden from
        // the text built below.
        Context context = AppContext.instance.getContext();
        String serverUrl = PrefsHelper.getPreference("data", "ServerUrl", "", context);
        url = url != null ? url : "";
        serverUrl = serverUrl != null ? serverUrl : "";
        // 错误描述中不显示内部服务器地址
        String displayUrl = url;
        if (url.toLowerCase().contains(serverUrl.toLowerCase())) {
            displayUrl = "【我的示例内部地址】";
        }
        String errorMessage = String.format("错误码：%d，\r\n错误描述：%s，\r\n请求地址：%s", errorCode, errorDescription, displayUrl);
        // Checks run top to bottom and the first match returns. Description tests come before most
        // code tests, so a description containing ERR_NAME_NOT_RESOLVED gets the DNS text even
        // when the code is ERROR_HOST_LOOKUP.
        if (errorDescription.contains("net::ERR_NAME_NOT_RESOLVED")) {
            return new ErrorInfo(errorCode, "域名解析失败",
                    "无法解析服务器域名（可尝试连接VPN后重试）：" + errorMessage,
                    "无法解析服务器地址，请检查网络DNS设置或连接VPN重试", true, url);
        } if (errorDescription.contains("net::ERR_UNKNOWN_HOST")) {
            return new ErrorInfo(errorCode, "未知主机",
                    "无法识别的主机名：" + errorMessage,
                    "无法识别的服务器地址，请检查网址是否正确", true, url);
        } if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) { // 不支持的URL协议
            return new ErrorInfo(errorCode, "不支持的协议",
                    "URL协议不支持：" + errorMessage,
                    "无法识别的链接类型", false, url);
        } if (errorDescription.contains("net::ERR_CONNECTION_ABORTED")) { // 连接被终止
            return new ErrorInfo(errorCode, "连接被终止",
                    "连接过程中被中断（可能是网络切换、服务器关闭连接）：" + errorMessage,
                    "网络连接被中断，请检查网络稳定性后重试", true, url);
        } if (errorDescription.contains("net::ERR_CONNECTION_REFUSED")) { // 连接被拒绝
            return new ErrorInfo(errorCode, "连接被拒绝",
                    "服务器主动拒绝连接：" + errorMessage,
                    "服务器暂时无法连接，请稍后再试", true, url);
        } if (errorDescription.contains("net::ERR_NETWORK_UNREACHABLE")) { // 网络不可达
            return new ErrorInfo(errorCode, "网络不可达",
                    "无法连接到互联网：" + errorMessage,
                    "当前无网络连接，请检查Wi-Fi或移动数据", true, url);
        } if (errorDescription.contains("net::ERR_INTERNET_DISCONNECTED")) { // 互联网已断开
            return new ErrorInfo(errorCode, "网络不可达",
                    "无法连接到互联网：" + errorMessage,
                    "当前无网络连接，请检查Wi-Fi或移动数据", true, url);
        } if (errorDescription.contains("net::ERR_CONNECTION_RESET")) { // 连接被重置
            return new ErrorInfo(errorCode, "连接被重置",
                    "服务器重置了当前连接：" + errorMessage,
                    "连接已被重置，请重新加载页面", true, url);
        } if (errorDescription.contains("net::ERR_ADDRESS_UNREACHABLE")) { // 地址不可达
            return new ErrorInfo(errorCode, "地址不可达",
                    "目标服务器地址无法访问：" + errorMessage,
                    "无法访问此地址，请检查网址是否正确", true, url);
        } if (errorDescription.contains("net::ERR_CONNECTION_TIMED_OUT")) { // 连接超时
            return new ErrorInfo(errorCode, "连接超时",
                    "建立连接超时：" + errorMessage,
                    "连接服务器超时，请检查网络状况", true, url);
        } if (errorDescription.contains("net::ERR_EMPTY_RESPONSE")) { // 服务器空响应
            return new ErrorInfo(errorCode, "服务器空响应",
                    "服务器建立连接后未返回任何数据：" + errorMessage,
                    "服务器无响应，请稍后重试", true, url);
        } if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) { // 网络连接失败
            return new ErrorInfo(errorCode, "网络连接失败",
                    "无法与服务器建立连接：" + errorMessage,
                    "无法连接到服务器，请检查网络", true, url);
        } if (errorCode == -121) { // 重定向次数过多
            return new ErrorInfo(errorCode, "重定向次数过多",
                    "页面重定向超过限制：" + errorMessage,
                    "页面跳转异常，请稍后重试", false, url);
        } if (errorCode == -109) { // 请求过于频繁
            return new ErrorInfo(errorCode, "请求过于频繁",
                    "服务器拒绝过多请求：" + errorMessage,
                    "操作过于频繁，请稍后再试", false, url);
        } if (errorCode == -29) { // 服务器返回无效响应
            return new ErrorInfo(errorCode, "服务器响应异常",
                    "服务器返回无效响应：" + errorMessage,
                    "服务器暂时无法处理请求，请稍后重试", false, url);
        } if (errorCode == -23) { // 内容编码错误
            return new ErrorInfo(errorCode, "内容编码错误",
                    "服务器返回内容编码异常：" + errorMessage,
                    "页面内容解析错误", false, url);
        } if (errorCode == -21) { // SSL证书或协议错误
            return new ErrorInfo(errorCode, "SSL协议错误",
                    "HTTPS证书或协议不兼容：" + errorMessage,
                    "页面安全证书有误，无法加载", false, url);
        } if (errorCode == WebViewClient.ERROR_TOO_MANY_REQUESTS) { // 请求过于频繁
            return new ErrorInfo(errorCode, "请求过于频繁",
                    "服务器拒绝过多请求：" + errorMessage,
                    "操作过于频繁，请稍后再试", false, url);
        } if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) { // SSL握手失败
            return new ErrorInfo(errorCode, "SSL握手失败",
                    "HTTPS安全连接建立失败：" + errorMessage,
                    "页面安全证书有误，无法加载", false, url);
        } if (errorCode == WebViewClient.ERROR_TIMEOUT) { // 连接服务器超时
            return new ErrorInfo(errorCode, "网络超时",
                    "连接服务器超时：" + errorMessage,
                    "网络连接超时，请检查网络后重试", true, url);
        } if (errorCode == 401) { // 服务器要求HTTP认证
            return new ErrorInfo(errorCode, "需要身份验证",
                    "服务器要求HTTP认证：" + errorMessage,
                    "访问此资源需要身份验证", false, url);
        } if (errorCode == 407) { // 代理认证失败
            return new ErrorInfo(errorCode, "代理认证失败",
                    "代理服务器要求认证：" + errorMessage,
                    "代理服务器认证失败，请检查代理设置", true, url);
        } if (errorCode == -104) { // 不支持的认证方式
            return new ErrorInfo(errorCode, "认证方式不支持",
                    "服务器要求的认证方式不被支持：" + errorMessage,
                    "无法验证身份，加载失败", false, url);
        } if (errorCode == -103) { // 不支持的URL协议
            // The scheme is quoted in the detail text; a url without a scheme puts "null" there
            // through string concatenation.
            String scheme = Uri.parse(url).getScheme(); // 实际协议
            return new ErrorInfo(errorCode, "不支持的协议",
                    "URL协议不支持（当前协议：" + scheme + "）：" + errorMessage,
                    "无法识别的链接类型", false, url);
        }
        // Reached by any code and description not matched above; the original url is kept so a
        // caller can still reload it.
        return new ErrorInfo(errorCode, "未知错误",
                "未分类错误：" + errorMessage,
                "加载失败，请稍后重试", false, url);
    }

    /**
     * 显示错误页面
     */
    public static void showErrorPage(
            final Context context,
            final WebView webView,
            final ErrorInfo error,
            boolean retry,
            String errorType
    ) {
        // The toast shows the short user message; loading about:blank clears the failed page
        // before the error page is loaded.
        Toast.makeText(context, error.message, Toast.LENGTH_LONG).show();
        webView.loadUrl("about:blank");
        String errorUrl = error.url;
        final String errorMsg = error.detail;
        
        String errorPageUrl = "";
        // Each known errorType names the preference key that holds a configured error page URL; a
        // null or unrecognised type leaves the string empty and takes the bundled asset page
        // instead.
        if (Objects.equals(errorType, "NetworkNot")) {
            errorPageUrl = "NetworkNotUrl";
        } else if (Objects.equals(errorType, "WebPageError")) {
            errorPageUrl = "WebPageErrorUrl";
        } else if (Objects.equals(errorType, "Page404")) {
            errorPageUrl = "Page404Url";
        } else if (Objects.equals(errorType, "OtherPageError")) {
            errorPageUrl = "OtherPageErrorUrl";
        }
        
        if (!errorPageUrl.isEmpty()) {
            errorPageUrl = PrefsHelper.getPreference("data", errorPageUrl, "", AppContext.instance.getContext());

            if (!errorPageUrl.isEmpty()) {
                int queryIndex = errorPageUrl.indexOf('?');
                errorPageUrl = new StringBuilder(errorPageUrl).append(queryIndex > -1 ? "&" : "?").append("pageType=appOtherActivity&Source=").append(URLEncoder.encode(errorUrl)).toString();
            }
        } else {
            errorPageUrl = "file:////android_asset/web/noNetwork.html";
        }

        webView.loadUrl(errorPageUrl);

        // The failed url and its detail text are saved under the "data" preferences so they can be
        // read after the error page has replaced them on screen.
        PrefsHelper.putPreference("data", "requesturl", errorUrl, AppContext.instance.getContext());
        PrefsHelper.putPreference("data", "requestmsg", errorMsg, AppContext.instance.getContext());

        if (retry) {

            if (retryHandler == null) {
                retryHandler = new Handler(Looper.getMainLooper());
            }

            // A second failure while a cycle is pending only shows its page; the pending runnable
            // still reloads the url of the error that started the cycle.
            if (!retrying) {
                retryCount = 0;
                retrying = true;

                // Weak references let the context and WebView be collected while a retry is
                // pending; the cycle then ends without retrying.
                final WeakReference<Context> contextRef = new WeakReference<>(context);
                final WeakReference<WebView> webViewRef = new WeakReference<>(webView);

                // Timing when the network stays down: runs at 3 s, 8 s and 13 s show tips for
                // counts 1 to 3, and the run at 18 s reaches count 4 and gives up.
                Runnable retryRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Context safeContext = contextRef.get();
                        WebView safeWebView = webViewRef.get();
                        // A context or WebView already collected means the page is gone, so the
                        // cycle ends without touching the UI.
                        if (safeContext == null || safeWebView == null) {
                            // 页面已关闭，结束本轮重试
                            retrying = false;
                            retryCount = 0;
                            return;
                        }

                        // The count rises on every run, including runs reposted while offline, so
                        // offline waits use up the three attempts.
                        retryCount++;
                        if (retryCount <= 3) {

                            String tip;
                            if (retryCount == 1) {
                                tip = "尝试重新加载，请稍等~";
                            } else if (retryCount == 2) {
                                tip = "再次尝试重新加载，请稍等~";
                            } else {
                                tip = "第" + retryCount + "次尝试重新加载，请稍等~";
                            }

                            Toast.makeText(safeContext, tip, Toast.LENGTH_LONG).show();

                            // Returning here skips the reset below, so retrying stays true and the
                            // count is kept for the next run.
                            if (!NetworkUtils.checkConnectivity(safeContext, true)) {
                                // 网络仍不可用，稍后再次尝试，保留当前重试计数
                                retryHandler.postDelayed(this, 5000);
                                return;
                            } else {
                                // The reload happens only once connectivity is confirmed. Clearing
                                // the handler drops any other queued retry, and nulling it lets
                                // the next failure create a new one.
                                safeWebView.loadUrl(error.url);
                                if (retryHandler != null) {
                                    retryHandler.removeCallbacksAndMessages(null);
                                    retryHandler = null;
                                }
                            }
                        } else {
                            // After three attempts the cycle stops for good; the user must reload
                            // by hand.
                            Toast.makeText(safeContext, "重试次数已结束，可手动刷新重试", Toast.LENGTH_LONG).show();
                            if (retryHandler != null) {
                                retryHandler.removeCallbacksAndMessages(null);
                                retryHandler = null;
                            }
                        }
                        // Both reload and give-up paths end the cycle here, so the next failure
                        // with retry set can start a new one.
                        retrying = false;
                        retryCount = 0;
                    }
                };
                // The first run is delayed 3000 ms; later offline runs are reposted at 5000 ms.
                retryHandler.postDelayed(retryRunnable, 3000);
            }
        }
    }

    /**
     * 从Web资源错误创建ErrorInfo
     */
    public static ErrorInfo fromResourceError(WebResourceRequest request, WebResourceError error) {
        // A null Uri gives the "未知URL" placeholder, so url is never null further down.
        String url = request.getUrl() != null ? request.getUrl().toString() : "未知URL";
        if (error == null) {
            return new ErrorInfo(-1, "未知错误", "错误对象为空", "加载失败，请稍后重试", false, url);
        }
        int errorCode = error.getErrorCode();
        // A null description is replaced before buildError, whose contains checks need a non-null
        // string.
        String errorDesc = error.getDescription() != null ? error.getDescription().toString() : "无描述";
        return buildError(errorCode, errorDesc, url);
    }

    /**
     * 显示错误（外部调用入口）
     */
    public static void showError(
            final Context context,
            final WebView webView,
            int errorCode,
            String errorDescription,
            String url,
            boolean isMainFrame,
            boolean retry,
            String errorType
    ) {
        // Classification and display happen in that order; the ErrorInfo carries the url that a
        // retry reloads.
        ErrorInfo errorInfo = buildError(errorCode, errorDescription, url);
        showErrorPage(context, webView, errorInfo, retry, errorType);
    }

    /**
     * 错误信息封装（不依赖Activity）
     */
    public static class ErrorInfo {
        /**
         * detail is saved as requestmsg, message is the toast text and url is both the Source
         * parameter and the retry target.
         */
        public String detail;    // 错误详情
        public String message;   // 用户提示
        public String url;       // 请求地址

        /**
         * Only detail, message and url are stored; showErrorPage reads nothing else from this
         * object.
         */
        public ErrorInfo(int code, String title, String detail, String message, boolean retryable, String url) {
            this.detail = detail;
            this.message = message;
            this.url = url;
        }
    }
}
