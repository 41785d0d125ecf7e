/*
 * Hosts the app's main web page in a WebView whose scripts reach a bridge named "android", and
 * carries out native work that the page or other components ask for: QR scanning, photo and file
 * picking, location, dialling, downloads and shake-to-open. Results come back through
 * onActivityResult and onRequestPermissionsResult, keyed by request codes, and reach the page by
 * calling a JavaScript function whose name is stored in preferences and cleared after one use.
 * Four broadcast receivers, registered in onCreate and removed in onDestroy, accept requests from
 * inside the app. The authEnabled string comes from the consent preference and is changed by
 * PushSwitchReceiver; it gates push, the accelerometer and downloads.
 */
package com.example.wlbsdt;

import app.core.Downloader;
import app.core.NetworkUtils;
import app.core.PrefsHelper;
import app.core.WebErrorHandler;

import app.scan.AllowAllFilter;
import app.scan.AppContext;
import app.scan.FileChooserChromeClient;
import app.scan.JsBridge;
import app.scan.MainWebViewClient;
import app.scan.SimpleWebViewClient;

import androidx.core.content.PermissionChecker;
import androidx.core.app.ActivityCompat;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;

import java.io.File;

public class MainActivity extends Activity implements SensorEventListener {
    public WebView mainWebView;
    public WebView hiddenWebView;
    public Downloader downloadManager;
    public JsBridge jsBridge;
    /**
     * Time of the last back press that showed the exit tip; a second press within 1200 ms of it
     * exits.
     */
    public long lastBackPressTime = 0;

    public SensorManager sensorManager;
    public Vibrator vibrator;

    /**
     * Read once in onCreate; it picks the cache mode and whether the first load shows an error
     * page.
     */
    public boolean networkAvailable = false;
    /**
     * Default used only when the "ServerUrl" preference is empty.
     */
    public String serverUrl = "https://portal.campus.example:8080";

    /**
     * photoPath holds the camera's output file between launchCamera and the code 1 result;
     * dialNumber starts null and is parsed as the dial URI under permission code 115.
     */
    public String dialNumber, photoPath = "";
    /**
     * Pending WebView file-chooser result; the code 1 result, a refused camera or storage
     * permission, or any unhandled result delivers a value to it and clears it.
     */
    public ValueCallback<Uri[]> filePathCallback;

    public ImageView imageView;

    /**
     * Kept as a string; only the exact value "true" counts as consent, and anything else, empty
     * included, counts as refusal.
     */
    public String authEnabled = "false";

    public BroadcastReceiver pushSwitchReceiver, jsonCallbackReceiver, hiddenViewReceiver, downloaderTaskReceiver;

    public static String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // 透明状态栏和导航栏，内容延伸到系统栏下方
        int color = AppContext.instance.getContext().getColor(android.R.color.transparent);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        networkAvailable = NetworkUtils.isOnline(this);

        authEnabled = PrefsHelper.getPreference("data","JCollectionAuth", "", AppContext.instance.getContext());
        // The sensor and vibrator services are fetched only with consent, so sensorManager stays
        // null otherwise and each later use checks consent or null first.
        if(authEnabled.equals("true")) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }

        // 保存当前Activity实例
        AppContext.currentActivity = this;
        AppContext.currentPage = "main";

        String url = PrefsHelper.getPreference("data","ServerUrl", "", AppContext.instance.getContext());
        // Writing the effective URL back means that, after the first launch, the preference always
        // holds it, default included.
        if(!url.isEmpty()) this.serverUrl = url;

        PrefsHelper.putPreference("data", "ServerUrl", this.serverUrl, AppContext.instance.getContext());

        // 处理 Deep Link 和普通 Intent
        Intent intent = getIntent();
        String other_url = intent.getStringExtra("url");
        String other_title = intent.getStringExtra("title");
        // Extras from an explicit intent win over a deep link; either way the page opens in
        // OtherActivity, and this method still goes on to set up its own WebView.
        if(other_url != null) { openPage(other_url, other_title); }
        else {
            Uri deep_url = intent.getData();
            if(deep_url != null) {
                // A deep link without a "url" query parameter is ignored; a missing title arrives
                // as null.
                String other_url_string = deep_url.getQueryParameter("url");
                String other_title_string = deep_url.getQueryParameter("title");
                if(other_url_string != null)
                    openPage(other_url_string, other_title_string);
            }
        }

        mainWebView = findViewById(R.id.webView1);
        WebSettings webSettings = mainWebView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Offline, cached pages are used even when stale, so something can still be shown without
        // a network.
        if (networkAvailable) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webSettings.setAllowFileAccess(true);
        mainWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        jsBridge = new JsBridge(this);
        // Page scripts reach jsBridge through the global name "android".
        mainWebView.addJavascriptInterface(jsBridge, "android");
        mainWebView.setWebViewClient(new MainWebViewClient(this));
        mainWebView.setWebChromeClient(new FileChooserChromeClient(this));
        mainWebView.setDownloadListener(new FileDownloadListener());

        if(!networkAvailable) {
            // 统一使用WebErrorHandler显示错误页面
            String errorMsg = new StringBuilder("【首次加载】").append(getString(R.string.error_network)).toString();
            // With no network at start, serverUrl is not loaded and the error page is shown in its
            // place.
            WebErrorHandler.showError(this, mainWebView, WebViewClient.ERROR_HOST_LOOKUP, errorMsg, serverUrl, true, true, null);
        } else {
            mainWebView.loadUrl(serverUrl);
        }

        hiddenWebView = findViewById(R.id.webView2);
        hiddenWebView.setWebViewClient(new SimpleWebViewClient(this));
        AppContext.configureWebSettings(webSettings, jsBridge);

        // 初始化推送前关闭自动唤醒
        JCollectionAuth.enableAutoWakeup(this, false);
        JPushInterface.init(this);

        IntentFilter pushSwitchFilter = new IntentFilter();
        pushSwitchFilter.addAction("android.net.conn.loadPrivacyAgreement");
        pushSwitchReceiver = new PushSwitchReceiver();
        // Registered as not exported, so none of the four receivers gets broadcasts from other
        // apps.
        ContextCompat.registerReceiver(this, pushSwitchReceiver, pushSwitchFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter jsonCallbackFilter = new IntentFilter();
        jsonCallbackFilter.addAction("android.wlbsdt.mainLocation");
        jsonCallbackReceiver = new JsonCallbackReceiver();
        ContextCompat.registerReceiver(this, jsonCallbackReceiver, jsonCallbackFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter hiddenViewFilter = new IntentFilter();
        hiddenViewFilter.addAction("android.net.conn.loadHiddenView");
        hiddenViewReceiver = new HiddenViewReceiver();
        ContextCompat.registerReceiver(this, hiddenViewReceiver, hiddenViewFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter downloaderTaskFilter = new IntentFilter();
        downloaderTaskFilter.addAction("android.wlbsdt.downloaderTask");
        downloaderTaskReceiver = new DownloaderTaskReceiver();
        ContextCompat.registerReceiver(this, downloaderTaskReceiver, downloaderTaskFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // 初始化下载管理器
        downloadManager = new Downloader(this);
        downloadManager.listener = new AllowAllFilter(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Another activity can take over these static fields, so each resume points them back at
        // this one.
        AppContext.currentActivity = this;
        AppContext.currentPage = "main";
        // Registering here pairs with the unregister in onPause and with the one-shot unregister
        // in onSensorChanged.
        registerSensors();
    }

    @Override
    public void onPause() {
        if (sensorManager != null) {
            // The null check covers the no-consent case, where no sensor manager was fetched.
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        super.onStop();
    }

    public final void registerSensors() {
        // sensorManager is non-null whenever authEnabled is "true", because onCreate and
        // PushSwitchReceiver set the two together.
        if (authEnabled.equals("true")) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each receiver was registered in onCreate; unregisterReceiver throws for one that is not
        // registered, so these calls rely on onCreate having completed.
        unregisterReceiver(pushSwitchReceiver);
        unregisterReceiver(jsonCallbackReceiver);
        unregisterReceiver(hiddenViewReceiver);
        unregisterReceiver(downloaderTaskReceiver);
        // 清理WebView资源，防止内存泄漏
        mainWebView.setWebChromeClient(null);
        mainWebView.setWebViewClient(null);
        // Clients are detached and JavaScript is turned off before destroy, so the page can no
        // longer call back into the finished activity.
        mainWebView.getSettings().setJavaScriptEnabled(false);
        mainWebView.destroy();
        hiddenWebView.destroy();
        // 关闭下载管理器
        if (downloadManager != null) {
            // Stops the downloader's executor and drops every pending handler callback and
            // message, so nothing queued posts after destroy.
            downloadManager.executor.shutdownNow();
            downloadManager.handler.removeCallbacksAndMessages(null);
            downloadManager.dismissProgress();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A scan result with no stored JS callback name is opened as a page when it is a valid
            // URL and rejected with a toast otherwise; with a name, it goes to the page through
            // invokeJsCallback, which then clears the name.
            if(requestCode == 11002 && resultCode == RESULT_OK) {
                // 从 ScanQrCodeActivity 返回
                Bundle extras = data.getExtras();
                String result = extras.getString("qr_scan_result");
                String callBackName = PrefsHelper.getPreference("data","KEY_CallBackName", "", AppContext.instance.getContext());
                if (callBackName.equals("")) {
                     if (AppContext.isValidUrl(result)) {
                         openPage(result, "");
                     } else {
                         Toast.makeText(this, "扫描失败！", Toast.LENGTH_LONG).show();
                     }
                } else { invokeJsCallback(result); }
                // Returning here skips clearing filePathCallback, which belongs to the file
                // chooser and must survive scan and location results.
                return;
            } else if (requestCode == 1 && resultCode == RESULT_OK) {
                // 文件选择 (拍照/相册)
                Uri result = data != null && resultCode == RESULT_OK ? data.getData() : null;
                // When data carries no URI but launchCamera left a photoPath, the camera's file is
                // returned instead.
                Uri[] results = null;

                // Clearing photoPath stops a later pick from returning the same photo, and the
                // broadcast asks the media scanner to index the new file.
                if (result == null  && !TextUtils.isEmpty(photoPath)) {
                    Uri photoUri = Uri.fromFile(new File(photoPath));
                    results = new Uri[]{photoUri};
                    photoPath = "";
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri);
                    sendBroadcast(intent);
                }
                if (result != null) {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();

                    // Multi-select picks arrive in ClipData; if a single data string is also
                    // present, it replaces that list with one URI.
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];

                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }

                    if (dataString != null)
                        results = new Uri[]{Uri.parse(dataString)};
                }
                // Delivers the URIs, or null when nothing was chosen, so the WebView releases the
                // chooser.
                filePathCallback.onReceiveValue(results);
            } else if (requestCode == 3) {
                // 有位置权限时开始定位，否则先申请权限
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Code 1133 leads to onRequestPermissionsResult, which starts location whether
                    // or not the user granted it.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1133);
                } else {
                    AppContext.instance.startLocation();
                }
                return;
            } else if (requestCode == 2) {
                // 读取位置校验参数，有位置权限时开始定位，否则先申请权限
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1132);
                } else {
                    // Code 2 does the same work as code 3; only the permission request code, 1132,
                    // differs.
                    AppContext.instance.startLocation();
                }
                return;
            } else {
                // Any other request code, or code 1 or 11002 with a non-OK result, ends here: a
                // pending chooser gets null and is then cleared below.
                if (filePathCallback == null)
                    return;
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = null;
        } catch (Exception e) {
            // Exceptions from any branch are logged and swallowed; filePathCallback then keeps its
            // value, because the clear above is skipped.
            e.printStackTrace();
        }
    }

    public void openPage(String url, String title) {
        // The title may be null or empty and is passed on unchanged.
        Intent intent = new Intent(this, OtherActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The checks are separate ifs, each matching one request code; only the first grant result
        // decides, and an empty array counts as refusal.
        if (requestCode == 115) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                // 用户同意权限，执行拨打电话的操作
                intent.setData(Uri.parse(dialNumber));
                // ACTION_DIAL with dialNumber parsed as a URI only opens the dialler filled in; it
                // does not place the call.
                startActivity(intent);
            } else {
                Toast.makeText(this, "拨打电话权限已被禁止，请在应用管理中开启权限。", Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == 110) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, ScanQrCodeActivity.class);
                // The scanner's result comes back as request code 11002 in onActivityResult.
                startActivityForResult(intent, 11002);
            } else {
                Toast.makeText(this, "相机权限已被禁止，请在应用管理中开启权限。", Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == 112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                Toast.makeText(this, "相机权限已被禁止，请在应用管理中开启权限。", Toast.LENGTH_LONG).show();
                // On refusal the pending chooser gets null, so the WebView does not keep waiting
                // on it.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        }
        if (requestCode == 111) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Gallery picks use request code 1, the same result branch as the camera.
                startActivityForResult(intent, 1);
            } else {
                Toast.makeText(this, "文件权限已被禁止，请在应用管理中开启权限。", Toast.LENGTH_LONG).show();
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        }
        // Location starts whatever the grant result; codes 1132 and 1133 come from the code 2 and
        // code 3 results in onActivityResult.
        if (requestCode == 1132) {
            AppContext.instance.startLocation();
        }
        if (requestCode == 1133) {
            AppContext.instance.startLocation();
        }
        if (requestCode == 114) {
            // Code 114 checks location again and, when it is still missing, asks for it under code
            // 113.
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 113);
            }
        }
    }

    /**
     * 启动相机捕获照片
     */
    public final void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file is named by the current epoch milliseconds plus ".jpg" in the external cache
        // directory.
        File tempFile = new File(AppContext.instance.getContext().getExternalCacheDir().getPath(), System.currentTimeMillis() + ".jpg");
        photoPath = tempFile.getPath();
        // The authority must match the app's declared FileProvider; the camera writes through this
        // content URI while photoPath keeps the plain path for the result.
        Uri imageUri = FileProvider.getUriForFile(AppContext.instance.getContext(), "com.example.wlbsdt.fileprovider", tempFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        float[] value = event.values;
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // 19 m/s² on any single axis is about twice gravity (9.81), so normal handling does
            // not trigger it: values (20.5, 3, 1) open the page, while (12, 9, 4) do not.
            int speeds = 19;
            if ((Math.abs(value[0]) > speeds || Math.abs(value[1]) > speeds || Math.abs(value[2]) > speeds)) {
                String url = PrefsHelper.getPreference("data","yyyurl", "", AppContext.instance.getContext());
                // With no stored URL nothing happens and the listener stays registered.
                if (!url.isEmpty()) {
                    // vibrator is non-null here, since the listener is only registered with
                    // consent.
                    vibrator.vibrate(200);
                    openPage(url, "");
                    // 只打开一次，回到本页面时 onResume 重新注册
                    sensorManager.unregisterListener(this);
                }

            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    public final void invokeJsCallback(String json) {
        String callBackName = PrefsHelper.getPreference("data","KEY_CallBackName", "", AppContext.instance.getContext());
        if(!callBackName.equals("")) {
            // 参数作为转义后的JS字符串传入
            String sJs = "javascript:" + callBackName + "(" + JSONObject.quote(String.valueOf(json)) + ")";
            // For json {"a":1} and name cb this loads javascript:cb("{\"a\":1}"); a null json
            // becomes the quoted text "null".
            mainWebView.loadUrl(sJs);
            // Clearing the name makes each stored callback fire at most once.
            PrefsHelper.putPreference("data", "KEY_CallBackName", "", AppContext.instance.getContext());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from OtherActivity; it calls the stored function
        // with no arguments and then clears it, so it fires once.
        String callBackName = PrefsHelper.getPreference("data","KEY_openPageCallBackName", "", AppContext.instance.getContext());
        if(!callBackName.isEmpty()) {
            mainWebView.loadUrl("javascript:" + callBackName + "()");
            PrefsHelper.putPreference("data", "KEY_openPageCallBackName", "", AppContext.instance.getContext());
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // WebView history is used only while the bridge reports curIsMainPage as exactly
            // "false"; otherwise back acts as exit.
            if(mainWebView.canGoBack() && jsBridge.curIsMainPage.equals("false")) {
                mainWebView.goBack();
            } else {
                long currentTime = System.currentTimeMillis();
                // The first press shows the tip and a second within 1200 ms ends the process:
                // presses 800 ms apart exit, while presses 1500 ms apart show the tip again and
                // restart the window.
                if (currentTime - lastBackPressTime > 1200) {
                    Toast.makeText(this, getString(R.string.main_press_again_exit_tip), Toast.LENGTH_LONG).show();
                    lastBackPressTime = currentTime;
                } else {
                    System.exit(0);
                }
            }
            // Returning true consumes every back key-up, so the default back handling never runs.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public class FileDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {

            // Without consent, downloads are refused and only the privacy tip is shown.
            if(!authEnabled.equals("true")) {
                AppContext.instance.showTip(getResources().getString(R.string.privacyAgreement_title));
                return;
            }

            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Toast toast = Toast.makeText(MainActivity.this, "需要SD卡。", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            // The WebView cookie for the URL and the page's user agent are set on the downloader
            // before startDownload is called.
            String cookie = CookieManager.getInstance().getCookie(url);
            // 开始下载
            downloadManager.cookie = cookie;
            downloadManager.userAgent = userAgent;
            downloadManager.startDownload(url);
        }
    }

    // 接收隐私协议授权状态广播
    public class PushSwitchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "true", or "false" while consent is on, changes state; any other value, or
            // "false" when consent is already off, is ignored.
            String flag = intent.getStringExtra("value");
            // authEnabled and sensorManager are both set before registerSensors, which checks the
            // first and uses the second.
            if(flag.equals("true")) {
                authEnabled = flag;
                JCollectionAuth.setAuth(MainActivity.this, true);
                JCollectionAuth.enableAutoWakeup(MainActivity.this, false);
                JPushInterface.init(MainActivity.this);
                JPushInterface.resumePush(MainActivity.this);
                // 注册 Sensor
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                registerSensors();
            } else if(flag.equals("false") && authEnabled.equals("true")) {
                // The authEnabled check on this branch guarantees sensorManager is non-null when
                // it is unregistered below.
                authEnabled = flag;
                JPushInterface.stopPush(MainActivity.this);
                // 取消 Sensor
                sensorManager.unregisterListener(MainActivity.this);
                sensorManager = null;
                vibrator = null;
            }
        }
    }

    // 接收位置信息
    public class JsonCallbackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String json = intent.getStringExtra("json");
            // Does nothing when no JS callback name is stored.
            invokeJsCallback(json);
        }
    }

    // 加载隐藏页面
    public class HiddenViewReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("url");
            // The URL goes to the second WebView, not to the main page.
            hiddenWebView.loadUrl(url);
        }
    }

    // 设置下载任务
    public class DownloaderTaskReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("url");
            // Unlike FileDownloadListener, this path skips the consent and storage checks and
            // assigns no cookie or user agent.
            downloadManager.startDownload(url);
        }
    }

}
